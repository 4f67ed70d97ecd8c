package com.ba.websocket.rxbus;

// what 1: a received text in msg; 3: a socket status change, msg "open", "close" or "error".
public class RxEvent {
    public int what;
    public String msg;
    /**
     * Set only by the three-argument constructor; it stays false otherwise.
     */
    public boolean status;

    public RxEvent(int what, String msg) {
        this.what = what;
        this.msg = msg;
    }

    public RxEvent(int what, String msg, boolean status) {
        this(what, msg);
        this.status = status;
    }
}
