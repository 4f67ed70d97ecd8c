package com.ba.websocket;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;

// The socket callbacks (onOpen, onMessage, onClose, onError) are supplied by WebSocketService.
public abstract class JWebSocketClient extends WebSocketClient {
    /**
     * Abstract, so each client is a subclass that WebSocketService gives the four callbacks.
     */
    public JWebSocketClient(URI serverUri) {
        // The constructor does not connect; connect() must be called separately.
        super(serverUri);
    }
}
