/*
 * Static wrappers over android.util.Log; the one-argument d logs under the fixed tag WebSocket,
 * the others under the caller's tag.
 */
package com.ba.websocket;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "WebSocket";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
