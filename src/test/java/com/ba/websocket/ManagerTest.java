/*
 * Robolectric tests that drive Manager's JavaScript methods against a local WebSocket server.
 * setUp starts Server on a free port and builds a Host. Each test calls Manager with Host
 * callbacks, reads each answer through call, and checks what the server saw through its queues.
 * tearDown stops the service and disposes the subscription because RxBus is one object for the
 * whole process.
 */
package com.ba.websocket;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;

import echo.EchoServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    /** The echo server from stubs/ on a free port, keeping what it sees. */
    static class Server extends EchoServer {
        /**
         * Counted down in onStart; setUp waits on it so the port is bound before input reads
         * getPort.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final BlockingQueue<String> opened = new LinkedBlockingQueue<>();
        final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Written on the server's thread and read by the test thread, hence volatile; it is the
         * latest connection, which tests use to push texts to the client or close it.
         */
        volatile WebSocket last;

        Server() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            last = conn;
            // The path of the client's URL; tests expect "/" followed by the device id.
            opened.add(handshake.getResourceDescriptor());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed.add(conn.getResourceDescriptor());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // Keeps the text without sending it back, unlike EchoServer, so the client receives
            // only what a test pushes through last.
            received.add(message);
        }
    }

    private Server server;
    private Host host;
    private Manager manager;

    @Before
    public void setUp() throws InterruptedException {
        server = new Server();
        server.start();
        assertTrue(server.started.await(10, SECONDS));
        host = Host.create();
        manager = host.manager;
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stops the service whatever state the test left it in, so no socket or pending reconnect
        // outlives the test.
        manager.stop(null);
        manager.onActivityDestroy(); // RxBus outlives the test
        server.stop(1000);
    }

    private JSONObject input(String deviceId) {
        JSONObject input = new JSONObject();
        // No path here: the device id is passed separately and shows up as the path the server
        // sees.
        input.put("wsUrl", "ws://127.0.0.1:" + server.getPort());
        input.put("deviceId", deviceId);
        return input;
    }

    private static String poll(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null after 10 s, so a missing event fails the following assertEquals instead of
        // hanging the test.
        return queue.poll(10, SECONDS);
    }

    private JSONObject call(String method) throws InterruptedException {
        JSONObject result = host.next(method);
        assertNotNull(method + " answered", result);
        return result;
    }

    /** Starts with the device id and waits until the client's socket is open. */
    private void startOpen(String deviceId) throws InterruptedException {
        // Subscribes before starting, since the bus is a PublishSubject and a status posted before
        // the subscription would be lost.
        manager.subStatus(host.callback("subStatus"));
        manager.start(input(deviceId), null);
        assertEquals("/" + deviceId, poll(server.opened));
        // Takes the open status event off the queue so later subStatus reads see the next change.
        call("subStatus");
    }

    @Test
    public void start() throws InterruptedException {
        manager.start(new JSONObject(), host.callback("start"));
        JSONObject noUrl = call("start");
        assertFalse(noUrl.getBooleanValue("ok"));
        assertEquals("wsUrl is null", noUrl.getString("msg"));

        manager.start(input("dev1"), host.callback("start"));
        assertTrue(call("start").getBooleanValue("ok"));
        assertEquals("/dev1", poll(server.opened));
        // After the process dies, Android restarts the service with this same intent.
        assertEquals(Service.START_REDELIVER_INTENT, host.startMode);

        manager.start(input("dev2"), host.callback("start"));
        assertTrue(call("start").getBooleanValue("ok"));
        // Starting again while connected closes the dev1 socket before dev2 opens.
        assertEquals("/dev1", poll(server.closed));
        assertEquals("/dev2", poll(server.opened));
    }

    @Test
    public void receiveMsg() throws InterruptedException {
        manager.receiveMsg(host.callback("receiveMsg"));
        startOpen("dev1");
        // A server push travels from the client socket through RxBus to the receiveMsg callback.
        server.last.send("push");
        JSONObject received = call("receiveMsg");
        assertTrue(received.getBooleanValue("ok"));
        assertEquals("push", received.getString("msg"));

        manager.onActivityDestroy(); // as uni-app does when the page's Activity is destroyed
        // onActivityDestroy disposes the bus subscription, so a destroyed page gets no more
        // messages.
        assertTrue(manager.rxSubscription.isDisposed());
    }

    @Test
    public void sendMsg() throws InterruptedException {
        startOpen("dev1");
        JSONObject msg = new JSONObject();
        msg.put("msg", "hello");
        manager.sendMsg(msg, host.callback("sendMsg"));
        assertTrue(call("sendMsg").getBooleanValue("ok"));
        assertEquals("hello", poll(server.received));

        manager.sendMsg(new JSONObject(), host.callback("sendMsg"));
        JSONObject noMsg = call("sendMsg");
        assertFalse(noMsg.getBooleanValue("ok"));
        assertEquals("msg is null", noMsg.getString("msg"));
    }

    @Test
    public void getStatus() throws InterruptedException {
        startOpen("dev1");
        manager.getStatus(host.callback("getStatus"));
        // Both flags sit under data: serviceStatus for the service, websocketStatus for the
        // socket.
        JSONObject connected = call("getStatus").getJSONObject("data");
        assertTrue(connected.getBooleanValue("serviceStatus"));
        assertTrue(connected.getBooleanValue("websocketStatus"));

        manager.stop(null);
        manager.getStatus(host.callback("getStatus"));
        JSONObject stopped = call("getStatus").getJSONObject("data");
        assertFalse(stopped.getBooleanValue("serviceStatus"));
        assertFalse(stopped.getBooleanValue("websocketStatus"));
    }

    @Test
    public void subStatus() throws InterruptedException {
        manager.subStatus(host.callback("subStatus"));
        manager.start(input("dev1"), null);
        JSONObject open = call("subStatus");
        assertEquals("ws状态变化", open.getString("msg"));
        // Only the key is checked, since the first change may report an open or an error.
        assertTrue(open.containsKey("websocketStatus"));

        manager.stop(null);
        JSONObject close = call("subStatus");
        assertEquals("ws状态变化", close.getString("msg"));
        assertFalse(close.getBooleanValue("websocketStatus"));
    }

    @Test
    public void stop() throws InterruptedException {
        startOpen("dev1");
        manager.stop(host.callback("stop"));
        assertEquals("success", call("stop").getString("msg"));
        assertEquals("/dev1", poll(server.closed));
        assertNull(WebSocketService.getWebSocketService());

        manager.stop(host.callback("stop"));
        // A second stop finds no running service and answers with this message.
        assertEquals("service not running", call("stop").getString("msg"));
    }

    @Test
    public void serviceReconnectsThirtySecondsAfterClose() throws InterruptedException {
        startOpen("dev1");
        ShadowLooper looper = closeAndAwaitReconnect();
        // Advancing the paused clock 30 s runs the reconnect, and the server sees dev1 open again.
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals("/dev1", poll(server.opened));

        // A reconnect still pending when the service stops does not run.
        closeAndAwaitReconnect();
        // Stopping before the reconnect is due must cancel it; the 2 s poll then expects no new
        // connection.
        manager.stop(null);
        looper.idleFor(Duration.ofSeconds(30));
        assertNull(server.opened.poll(2, SECONDS));
    }

    /** Closes the socket from the server and waits until the reconnect is scheduled. */
    private ShadowLooper closeAndAwaitReconnect() throws InterruptedException {
        // Closing from the server end makes the client's onClose run and schedule the reconnect.
        server.last.close();
        assertEquals("/dev1", poll(server.closed));

        // The client's onClose schedules the reconnect 30 s ahead on the main looper.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Robolectric's clock stands still while the test thread sleeps, so a reconnect posted
        // 30000 ms ahead is due exactly at this time; on the second call the clock is already 30 s
        // further on.
        long due = SystemClock.uptimeMillis() + 30000;
        // onClose runs on the client's own thread, so this waits up to 100 rounds of idle plus 100
        // ms, about 10 s, for the post to reach the main looper.
        for (int i = 0; i < 100 && looper.getNextScheduledTaskTime().toMillis() != due; i++) {
            looper.idle();
            Thread.sleep(100);
        }
        assertEquals(due, looper.getNextScheduledTaskTime().toMillis());
        return looper;
    }

    @Test
    public void serviceNotification() throws InterruptedException {
        NotificationManager notifications = host.getSystemService(NotificationManager.class);
        JSONObject input = input("dev1");
        input.put("isNotification", true);
        input.put("channelId", "c1");
        input.put("channelName", "Channel 1");
        manager.start(input, null);
        // With isNotification true the service creates the channel with the given name and runs in
        // the foreground; Host fails startForegroundService if startForeground was not called.
        assertEquals("Channel 1", notifications.getNotificationChannel("c1").getName());
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification().getSmallIcon());

        input.put("isNotification", false);
        input.put("channelId", "c2");
        manager.start(input, host.callback("start"));
        assertTrue(call("start").getBooleanValue("ok"));
        assertNull(notifications.getNotificationChannel("c2"));
        // Host built a new service for the second start, and with isNotification false it created
        // no channel and never went to the foreground.
        assertNull(shadowOf(host.service.get()).getLastForegroundNotification());
    }
}
