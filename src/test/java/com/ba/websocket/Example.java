package com.ba.websocket;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the module's six JS methods as the app's JavaScript would, with Robolectric as Android and Host as
 * the host. Input: system properties ws.url, ws.deviceId and ws.msgs (texts separated by commas).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Lets the example run without an IDE runner; the exit code is 1 when any check failed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Host host = Host.create();
        Manager manager = host.manager;
        // Subscribed before start so the first status change is not missed, since the bus does not
        // replay.
        manager.subStatus(host.callback("subStatus"));
        manager.receiveMsg(host.callback("receiveMsg"));

        JSONObject input = new JSONObject();
        input.put("wsUrl", System.getProperty("ws.url", ""));
        input.put("deviceId", System.getProperty("ws.deviceId", ""));
        manager.start(input, host.callback("start"));
        // next gives null after 10 s without an answer, and getBooleanValue then throws
        // NullPointerException.
        JSONObject started = host.next("start");
        if (!started.getBooleanValue("ok")) {
            return;
        }
        host.next("subStatus"); // the socket opened, or failed
        manager.getStatus(host.callback("getStatus"));

        // An empty ws.msgs still splits into one empty text, so one message is sent and one echo
        // is awaited.
        String[] msgs = System.getProperty("ws.msgs", "").split(",");
        for (String msg : msgs) {
            JSONObject send = new JSONObject();
            send.put("msg", msg);
            manager.sendMsg(send, host.callback("sendMsg"));
        }
        // Waits for one echo per sent text. The results are not used because the callback prints
        // them.
        for (String msg : msgs) {
            host.next("receiveMsg");
        }

        manager.stop(host.callback("stop"));
        host.next("subStatus"); // the socket closed
        manager.getStatus(host.callback("getStatus"));
    }
}
