package com.ba.websocket;

import android.content.Context;

// Manager calls this before each JS action; nothing in the module shows what it does, so it does nothing.
public class PCU {
    /**
     * The context is never read, so a null context is accepted.
     */
    public static void abc(Context context) {
    }
}
