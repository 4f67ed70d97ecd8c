// Stand-in for the app's own WebSocket backend: prints each connection's path and each text it gets, and
// sends each text back to its sender. Usage: EchoServer [port], 8887 when none.
package echo;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {

    public EchoServer(InetSocketAddress address) {
        super(address);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8887;
        new EchoServer(new InetSocketAddress(port)).run();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("open " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("close " + conn.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("message " + message);
        conn.send(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("listening on " + getPort());
    }
}
