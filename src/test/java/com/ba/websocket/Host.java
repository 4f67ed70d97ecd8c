package com.ba.websocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric, for the example and the tests. As the uni-app app, it is the Activity
 * of the module's instance and hands JavaScript callbacks that print each result as a JSON line. As Android,
 * it does what Robolectric does not: it creates, starts, binds, unbinds and destroys WebSocketService and
 * lists it among the running services.
 */
public class Host extends Activity {
    public final Manager manager = new Manager();
    public ServiceController<WebSocketService> service;
    /** What onStartCommand returned: whether Android restarts the service, and with which intent. */
    public int startMode;
    private ServiceConnection connection;
    private final Map<String, BlockingQueue<Object>> results = new ConcurrentHashMap<>();

    public static Host create() {
        // setup() takes the Activity through create, start and resume so it can serve as the
        // module's Context.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The manager's service calls reach the overrides below because the instance wraps this
        // Activity.
        host.manager.mUniSDKInstance = new UniSDKInstance(host);
        return host;
    }

    /** A JavaScript callback for the method; each result is printed and kept for next(method). */
    public UniJSCallback callback(final String method) {
        final BlockingQueue<Object> queue = queue(method);
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // invoke does not spend the callback here, so both kinds of answer behave alike.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(method + " " + data);
                queue.add(data);
            }
        };
    }

    /** The method's next result, waiting at most 10 s; null when none came. */
    @SuppressWarnings("unchecked")
    public <T> T next(String method) throws InterruptedException {
        // Results stay queued until read, so each next() gets the oldest unread one.
        return (T) queue(method).poll(10, TimeUnit.SECONDS);
    }

    private BlockingQueue<Object> queue(String method) {
        // computeIfAbsent gives callback() and next() the same queue, whichever of them comes
        // first.
        return results.computeIfAbsent(method, m -> new LinkedBlockingQueue<>());
    }

    /** As Android, fails when the service did not call startForeground. */
    @Override
    public ComponentName startForegroundService(Intent intent) {
        startService(intent);
        // Checked after onStartCommand has run, so startForeground must happen during create or
        // start. Robolectric itself does not enforce this.
        if (shadowOf(service.get()).getLastForegroundNotification() == null) {
            throw new IllegalStateException("startForegroundService() did not then call startForeground()");
        }
        return intent.getComponent();
    }

    @Override
    public ComponentName startService(Intent intent) {
        // Each start builds a fresh service and runs onCreate; an earlier instance is dropped
        // without onDestroy.
        service = Robolectric.buildService(WebSocketService.class, intent).create();
        listService(true);
        // Flags 0 and startId 1 are those of a first start that is not a redelivery.
        startMode = service.get().onStartCommand(intent, 0, 1);
        return intent.getComponent();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        connection = conn;
        // Needs a started service; service is null otherwise and this throws.
        conn.onServiceConnected(intent.getComponent(), service.get().onBind(intent));
        return true;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Matches Android, which rejects unbinding a connection that is not bound.
        if (conn != connection) {
            throw new IllegalArgumentException("Service not registered: " + conn);
        }
        connection = null;
        service.get().onUnbind(service.getIntent());
    }

    @Override
    public boolean stopService(Intent intent) {
        if (service == null) {
            return false;
        }
        listService(false); // as in Android, no longer listed when onDestroy runs
        // Runs onDestroy.
        service.destroy();
        service = null;
        return true;
    }

    private void listService(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(this, WebSocketService.class);
            services.add(info);
        }
        // Replaces the whole list, so at most this one service is ever listed.
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setServices(services);
    }
}
