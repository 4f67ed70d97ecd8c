/*
 * Android service that owns one WebSocket client, keeps it connected and reports through RxBus.
 * onStartCommand copies settings from intent extras, builds the client and connects on an io
 * thread, schedules a repeating heartbeat check on a main-thread handler, and optionally enters
 * the foreground with a notification. Client callbacks post RxEvents (1 for a message, 3 for open,
 * close or error) that Manager relays to JS; close and error tear the client down and schedule a
 * rebuild 30 seconds later. onBind publishes the static instance and sets isRunning, onUnbind
 * clears isRunning, and onDestroy sets isDestroyed, closes the client and clears the instance.
 */
package com.ba.websocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.ba.websocket.rxbus.RxBus;
import com.ba.websocket.rxbus.RxEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;

import org.java_websocket.handshake.ServerHandshake;

public class WebSocketService extends Service {
    private static final String TAG = WebSocketService.class.getSimpleName();
    /**
     * Set by onBind, cleared by onDestroy and read by Manager without binding.
     */
    private static WebSocketService mWebSocketService;
    private static final int GRAY_SERVICE_ID = 1001;
    private static final long CLOSE_RECON_TIME = 100; // 重连时间间隔
    public JWebSocketClient client;
    private JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    /**
     * True while bound; only onClose reads it to decide whether to schedule a reconnect.
     */
    boolean isRunning = false;
    private boolean isDestroyed = false; // set by onDestroy; no reconnect runs after it

    String deviceId = ""; // 设备唯一标识码
    String wsUrl = ""; //websocket地址
    /**
     * Milliseconds; onStartCommand replaces it with the extra's seconds times 1000, e.g. 180
     * becomes 180000.
     */
    long heartBeatEate = 3 * 60 * 1000; // 心跳间隔（毫秒）
    boolean isNotification = true; // 是否需要前台
    String channelId = "com.ba.ws.N1"; // 通知频道ID
    String channelName = "WS"; // 通知频道名称

    public static WebSocketService getWebSocketService() {
        return mWebSocketService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i(TAG, "WebSocketService onBind");
        isRunning = true;
        mWebSocketService = this;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.e(TAG, "Service onUnbind");
        isRunning = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Set before closing so that a reRunnable still queued on mReHandler does nothing.
        isDestroyed = true;
        closeConnect();
        mWebSocketService = null;
        super.onDestroy();
    }

    public class JWebSocketClientBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Only extras that are present overwrite fields, so values from an earlier start
            // command persist.
            if (intent.hasExtra("deviceId")) {
                deviceId = intent.getStringExtra("deviceId");
            }

            if (intent.hasExtra("wsUrl")) {
                wsUrl = intent.getStringExtra("wsUrl");
            }

            if (intent.hasExtra("heartBeatEate")) {
                // E.g. an extra of 180 seconds gives 180000 ms; the default 180 applies only when
                // the extra is not a long.
                heartBeatEate = intent.getLongExtra("heartBeatEate", 180) * 1000;
            }

            if (intent.hasExtra("channelId")) {
                channelId = intent.getStringExtra("channelId");
            }

            if (intent.hasExtra("channelName")) {
                channelName = intent.getStringExtra("channelName");
            }

            if (intent.hasExtra("isNotification")) {
                isNotification = intent.getBooleanExtra("isNotification", true);
            }

            // Builds a new client and begins connecting; the client field is replaced on every
            // start command.
            initSocketClient();

            // Removing first leaves a single pending heartbeat even after repeated start commands.
            mHandler.removeCallbacks(heartBeatRunnable);
            mHandler.postDelayed(heartBeatRunnable, heartBeatEate); //开启心跳检测

            if (isNotification) {
                //版本兼容
                // 8.0及以上消息弹窗
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Below Android O: starts GrayInnerService and enters the foreground with an
                    // empty Notification under the same id.
                    startService(new Intent(this, GrayInnerService.class));
                    startForeground(GRAY_SERVICE_ID, new Notification());
                } else {
                    // From Android O a notification needs a channel, so the channel is created
                    // before the notification is built with its id; the foreground call is skipped
                    // if the manager is null.
                    NotificationChannel channel = new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_HIGH);

                    NotificationManager manager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        manager.createNotificationChannel(channel);
                        Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                                .setSmallIcon(android.R.drawable.stat_notify_sync)
                                .build();
                        startForeground(GRAY_SERVICE_ID, notification);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The settings come only in the intent, so a restart after the process died needs it again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Enters the foreground under the shared id, leaves it while removing its notification, and
     * stops itself.
     */
    public static class GrayInnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * 初始化websocket连接
     */
    private void initSocketClient() {
        // With wsUrl W and deviceId D the URI is W + "/" + D; an empty deviceId leaves W
        // unchanged.
        URI uri = URI.create(wsUrl + (TextUtils.isEmpty(deviceId) ? "" : "/" + deviceId));
        LogUtils.i(TAG, "WG_URL：" + uri.getPath());
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                LogUtils.i(TAG, "WebSocketService收到的消息：" + message);
                // What 1 is routed by Manager.onRxBusCall to the receiveMsg callback.
                RxBus.getDefault().post(new RxEvent(1, message));
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                RxBus.getDefault().post(new RxEvent(3, "open", true));
                LogUtils.i(TAG, "WebSocket 连接成功");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The event is posted before closeConnect, which then cancels the heartbeat and
                // sets client to null.
                RxBus.getDefault().post(new RxEvent(3, "close", false));
                LogUtils.e(TAG, "onClose() 连接断开_reason：" + reason);
                closeConnect();
                // isRunning is false once unbound, so a close after stop does not schedule a
                // reconnect; onError reconnects until the service is destroyed.
                if (isRunning) {
                    reConnect();
                }
            }

            @Override
            public void onError(Exception ex) {
                RxBus.getDefault().post(new RxEvent(3, "error", false));
                LogUtils.e(TAG, "onError() 连接出错：" + ex.getMessage());
                closeConnect();
                // Unlike onClose, this reconnects whatever isRunning says; only isDestroyed in
                // reRunnable stops it.
                reConnect();
            }
        };
        connect();
    }

    // 重连系统
    private Handler mReHandler = new Handler();

    // 重连任务
    Runnable reRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isDestroyed) {
                initSocketClient();
            }
        }
    };

    //每隔一定的时间，对长连接进行一次心跳检测
    private Handler mHandler = new Handler();
    /**
     * Reschedules itself every heartBeatEate ms. A closed client is reconnected in place, a null
     * client is rebuilt, and any other state is only logged.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (client != null) {
                if (client.isClosed()) {
                    // reconnectWs removes pending heartbeats, but the postDelayed at the end of
                    // run adds this one back, so the cycle continues.
                    reconnectWs();
                    LogUtils.e(TAG, "心跳包检测WebSocket连接状态：已关闭");
                } else if (client.isOpen()) {
                    LogUtils.d(TAG, "心跳包检测WebSocket连接状态：已连接");
                } else {
                    // Neither open nor closed, i.e. still connecting or closing; no action is
                    // taken until the next tick.
                    LogUtils.e(TAG, "心跳包检测WebSocket连接状态：已断开");
                }
            } else {
                //如果client已为空，重新初始化连接
                initSocketClient();
                LogUtils.e(TAG, "心跳包检测WebSocket连接状态：client已为空，重新初始化连接");
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, heartBeatEate);
        }
    };

    /**
     * 开启重连
     */
    public void reConnect() {
        //不需要做超过重连次数失败的限制，因为会无限重连的
        mReHandler.removeCallbacks(reRunnable);
        // Removing first keeps one pending rebuild; repeated close or error events push it back to
        // 30 seconds after the latest one.
        mReHandler.postDelayed(reRunnable, 30000);
    }

    private void reconnectWs() {
        mHandler.removeCallbacks(heartBeatRunnable);
        // Reconnects the existing client object rather than building a new one.
        connect();
    }

    /**
     * connectBlocking runs on an io thread so the main thread is not held during the handshake;
     * the emitted true/false has no observer, so failures are only logged.
     */
    private void connect() {
        //connect()方法连接,connectBlocking多了个等待
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    LogUtils.d(TAG, "开始 connect");
                    client.connectBlocking();
                    emitter.onNext(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    emitter.onNext(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onNext(false);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * 发送消息
     *
     * @param msg 要发送的消息
     */
    public void sendMsg(String msg) {
        // With no client (after closeConnect, before a rebuild) the message is dropped silently.
        if (null != client) {
            LogUtils.i(TAG, "发送的消息：" + msg);
            try {
                client.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 断开连接
     */
    public void closeConnect() {
        // Cancels the heartbeat as well, so the heartbeat starts again only when onStartCommand
        // schedules it.
        mHandler.removeCallbacks(heartBeatRunnable);
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block nulls client even when close throws, so sendMsg and the status
            // checks see no client.
            client = null;
        }
    }
}
