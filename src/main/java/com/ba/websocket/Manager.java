/*
 * Exposes WebSocket service control to uni-app JavaScript. start copies settings from JSON into
 * fields, stops any running instance, then starts and binds WebSocketService with those settings
 * as intent extras. stop, sendMsg and getStatus act through the service's static instance and the
 * running-service list, and each answers once with an {ok, msg[, data]} object. receiveMsg and
 * subStatus store callbacks that are kept alive and share one lazily created RxBus subscription,
 * which onRxBusCall routes to one callback or the other. The subscription is disposed when the
 * Activity is destroyed.
 */
package com.ba.websocket;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ba.websocket.rxbus.RxBus;
import com.ba.websocket.rxbus.RxEvent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class Manager extends UniModule {
    private static final String TAG = Manager.class.getSimpleName();
    /**
     * Set by serviceConnection once binding completes and cleared on disconnect; the other methods
     * here read WebSocketService.getWebSocketService() instead.
     */
    public WebSocketService mWebSocketService;


    /**
     * Invoked with invokeAndKeepAlive, so one JS callback receives every incoming message until a
     * later receiveMsg call replaces it.
     */
    UniJSCallback receiveCallback; // 接收消息回调
    UniJSCallback subStatusCallback; // 订阅连接状态回调
    /**
     * Single subscription shared by receiveMsg and subStatus; onSubscribeRxBus recreates it only
     * when it is null or disposed.
     */
    Disposable rxSubscription; // 接收RxBus

    // -----------------------
    // 给WebSocketService的参数
    String wsUrl = ""; // webscoket地址
    String deviceId = ""; // 设备唯一标识码
    /**
     * In seconds here; the service multiplies it by 1000 to get milliseconds.
     */
    long heartBeatEate = 180; // 心跳间隔（单位：秒）
    boolean isNotification = true; // 是否需要前台
    String channelId = "com.ba.ws.N1"; // 通知频道ID
    String channelName = "WS"; // 通知频道名称
    // -----------------------

    // 初始化并启动服务
    // 入参
    //        {
    //            "wsUrl":"", // 必传参数 webscoket地址
    //            "deviceId":"", // 可传参数 设备唯一标识码
    //            "heartBeatEate":180, // 可传参数 心跳间隔（单位：秒）
    //            "isNotification":true, // 可传参数 是否需要前台
    //            "channelId":"com.ba.ws.N1", // 可传参数 通知频道ID
    //            "channelName":"WS" // 可传参数 通知频道名称
    //        }
    // 会发生回调
    @UniJSMethod(uiThread = true)
    public void start(JSONObject jsonObject, UniJSCallback callback) {
        // The cast requires the uni-app instance context to be an Activity, because unbindService
        // and the service calls below use it.
        Activity context = (Activity) mUniSDKInstance.getContext();
        // A null jsonObject returns without invoking the callback at all.
        if (jsonObject != null) {
            try {
                // Absent keys leave the values from an earlier start in place, so a second start
                // without wsUrl reuses the previous address.
                if (jsonObject.containsKey("wsUrl")) {
                    wsUrl = jsonObject.getString("wsUrl");
                }

                // An empty or null wsUrl fails here, before any other field is changed.
                if (TextUtils.isEmpty(wsUrl)) {
                    onResult(callback, false, "wsUrl is null");
                    return;
                }

                if (jsonObject.containsKey("deviceId")) {
                    deviceId = jsonObject.getString("deviceId");
                }
                if (jsonObject.containsKey("heartBeatEate")) {
                    heartBeatEate = jsonObject.getLongValue("heartBeatEate");
                }
                if (jsonObject.containsKey("isNotification")) {
                    isNotification = jsonObject.getBooleanValue("isNotification");
                }
                if (jsonObject.containsKey("channelId")) {
                    channelId = jsonObject.getString("channelId");
                }
                if (jsonObject.containsKey("channelName")) {
                    channelName = jsonObject.getString("channelName");
                }

                try {
                    // On a restart the running instance is unbound and stopped first, so the new
                    // one is created with the fresh extras; a failure here is only logged and
                    // start continues.
                    if (isServiceWork(context, WebSocketService.class.getName())) {
                        stopService(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PCU.abc(context);

                // Success is reported as soon as the start and bind requests are issued, not when
                // the socket opens; connection state arrives later through subStatus.
                startWebSocketService(context);
                onResult(callback, true, "success");
            } catch (Exception e) {
                e.printStackTrace();
                onResult(callback, false, "start error");
            }
        }
    }

    // 停止服务
    // 会发生回调
    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback callback) {
        try {
            Activity context = (Activity) mUniSDKInstance.getContext();
            // Running means listed by ActivityManager, which is independent of whether this module
            // is bound.
            boolean isRunning = isServiceWork(context, WebSocketService.class.getName());
            LogUtils.d("WebSocketService is running " + isRunning);

            PCU.abc(context);

            // Both branches report ok=true; only an exception yields ok=false.
            if (isRunning) {
                stopService(context);
                onResult(callback, true, "success");
            } else {
                onResult(callback, true, "service not running");
            }
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "stop error");
        }
    }

    // 接受消息
    // 可多次回调
    @UniJSMethod(uiThread = true)
    public void receiveMsg(UniJSCallback callback) {
        // Replaces any earlier callback; only the newest one receives messages.
        receiveCallback = callback;

        Activity context = (Activity) mUniSDKInstance.getContext();
        PCU.abc(context);

        onSubscribeRxBus();
    }

    // 发送数据
    // 入参
    //        {
    //            "msg":"字符串"
    //        }
    // 会发生回调
    @UniJSMethod(uiThread = true)
    public void sendMsg(JSONObject jsonObject, UniJSCallback callback) {
        try {
            Activity context = (Activity) mUniSDKInstance.getContext();
            PCU.abc(context);

            // A present msg is reported as success even though sendMsg(String) drops it silently
            // when the socket is not open.
            if (jsonObject != null && jsonObject.containsKey("msg")) {
                String msg = jsonObject.getString("msg");
                sendMsg(msg);
                onResult(callback, true, "success");
            } else {
                onResult(callback, false, "msg is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "sendMsg error");
        }
    }

    // 获取状态
    // 返回
    //        {
    //            "serviceStatus": bool // 获取服务是否启动
    //            "websocketStatus": bool // 获取websocket是否在线
    //        }
    @UniJSMethod(uiThread = true)
    public void getStatus(UniJSCallback callback) {
        try {
            Activity context = (Activity) mUniSDKInstance.getContext();

            PCU.abc(context);

            // The two flags can disagree, e.g. a running service whose socket is waiting to
            // reconnect gives serviceStatus true and websocketStatus false.
            boolean serviceStatus = isServiceWork(context, WebSocketService.class.getName());
            // The static instance is set in onBind and cleared in onDestroy.
            WebSocketService webSocketService = WebSocketService.getWebSocketService();
            boolean websocketStatus = false;
            if (webSocketService != null && webSocketService.client != null) {
                websocketStatus = webSocketService.client.isOpen();
            }
            JSONObject returnJson = new JSONObject();
            returnJson.put("serviceStatus", serviceStatus);
            returnJson.put("websocketStatus", websocketStatus);
            // Result shape: {ok: true, msg: "success", data: {serviceStatus, websocketStatus}}.
            onResult(callback, true, "success", returnJson);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "getStatus error");
        }
    }

    // 接受服务状态变化
    // 可多次回调
    @UniJSMethod(uiThread = true)
    public void subStatus(UniJSCallback callback) {
        // Replaces any earlier status callback; it shares the RxBus subscription with receiveMsg.
        subStatusCallback = callback;
        onSubscribeRxBus();
    }


    //--------------------------- 辅助方法 ---------------------------

    public void stopService(Activity context) {
        // The intent names the same class as startWebSocketService, so stopService matches that
        // service; unbinding first removes this module's binding before the stop request.
        Intent intent = new Intent(context, WebSocketService.class);
        context.unbindService(serviceConnection);
        context.stopService(intent);
    }

    /**
     * Goes through the static instance rather than mWebSocketService, and sends only when the
     * client exists and is open.
     */
    public void sendMsg(String msg) {
        //判断WebSocket是否开启
        WebSocketService webSocketService = WebSocketService.getWebSocketService();
        if (webSocketService != null && webSocketService.client != null && webSocketService.client.isOpen()) {
            webSocketService.sendMsg(msg);
        }
    }

    /**
     * Compares class names of at most 40 entries from getRunningServices; a null or empty list
     * result is treated as not running.
     */
    public boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    private void onResult(UniJSCallback callback, boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    /**
     * A null callback is ignored; invoke (not invokeAndKeepAlive) makes the JS callback fire once.
     */
    private void onResult(UniJSCallback callback, boolean ok, String msg, JSONObject data) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("ok", ok);
        result.put("msg", msg);
        if (data != null) {
            result.put("data", data);
        }
        callback.invoke(result);
    }

    /**
     * Extra keys match the ones WebSocketService.onStartCommand reads; heartBeatEate is passed in
     * seconds.
     */
    public void startWebSocketService(Context context) {
        Intent intent = new Intent(context, WebSocketService.class);
        intent.putExtra("wsUrl", wsUrl);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("heartBeatEate", heartBeatEate);
        intent.putExtra("isNotification", isNotification);
        intent.putExtra("channelId", channelId);
        intent.putExtra("channelName", channelName);

        //版本兼容
        if (isNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a service started this way must call startForeground within a few
            // seconds; the service does that only when isNotification is true.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // Binding after the start request triggers onBind, which publishes the static instance and
        // sets isRunning in the service; stopService undoes both the bind and the start.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // uni-app calls this when the page's Activity is destroyed; RxBus would otherwise keep the
    // module and its JS callbacks.
    @Override
    public void onActivityDestroy() {
        // After disposal isDisposed is true, so a later receiveMsg or subStatus subscribes again.
        if (rxSubscription != null) {
            rxSubscription.dispose();
        }
    }

    //--------------------------- 监听 RxBus ---------------------------
    private void onSubscribeRxBus() {
        if (rxSubscription == null || rxSubscription.isDisposed()) {
            rxSubscription = RxBus.getDefault().toObservable(RxEvent.class)
                    .subscribe(new Consumer<RxEvent>() {
                        @Override
                        public void accept(final RxEvent rxEvent) throws Exception {
                            onRxBusCall(rxEvent);
                        }
                    });
        }
    }

    protected void onRxBusCall(RxEvent rxEvent) {
        // What 1 carries an incoming text message from the service's onMessage; it is forwarded as
        // {ok: true, msg: text}.
        if (rxEvent.what == 1) {
            try {
                JSONObject result = new JSONObject();
                result.put("ok", true);
                result.put("msg", rxEvent.msg);
                if (receiveCallback != null) {
                    receiveCallback.invokeAndKeepAlive(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (rxEvent.what == 2 || rxEvent.what == 3) {
            try {
                JSONObject result = new JSONObject();
                result.put("ok", true);
                result.put("msg", "服务状态变化");
                // 定义 3 = websocket 状态
                if (rxEvent.what == 3) {
                    result.put("msg", "ws状态变化");
                }
                // Status is read again when the event is handled rather than taken from the event,
                // so the flags reflect the state at that moment.
                boolean serviceStatus = isServiceWork(mUniSDKInstance.getContext(), WebSocketService.class.getName());
                WebSocketService webSocketService = WebSocketService.getWebSocketService();
                boolean websocketStatus = false;
                if (webSocketService != null && webSocketService.client != null) {
                    websocketStatus = webSocketService.client.isOpen();
                }
                result.put("serviceStatus", serviceStatus);
                result.put("websocketStatus", websocketStatus);
                if (subStatusCallback != null) {
                    subStatusCallback.invokeAndKeepAlive(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //--------------------------- 监听服务连接 ---------------------------
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // 服务绑定成功回调
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the binder returned by WebSocketService.onBind.
            mWebSocketService = ((WebSocketService.JWebSocketClientBinder) service).getService();
            LogUtils.e(TAG, "WebSocket服务与Application成功绑定");
        }

        // 服务断开回调
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWebSocketService = null;
            LogUtils.e(TAG, "WebSocket服务与Application成功断开");
        }
    };
}
