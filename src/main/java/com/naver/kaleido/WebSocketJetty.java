/*
 * Push connection for a plain JVM built on Jetty's websocket client. One static WebSocketClient
 * serves every instance; the first constructor creates it, and a constructor starts it whenever it
 * is not running. getConnectFuture builds an upgrade request from this object's headers plus the
 * authentication's, then connects a new JettySocket. The annotated callbacks of that inner class
 * set and clear the session, pass binary messages to the listener and send an upgrade failure's
 * status code to the shared handler. send and close act on the session only while it exists.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.concurrent.Future;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

class WebSocketJetty extends WebSocket {
    /**
     * Static, so every instance and connection shares the same started client.
     */
    private static WebSocketClient webSocketClient;

    /**
     * Caps text messages at 64 * 1024 = 65536 bytes; binary messages go through onMessage(byte[],
     * int, int).
     */
    @org.eclipse.jetty.websocket.api.annotations.WebSocket(maxTextMessageSize = 64 * 1024)
    public class JettySocket {

        @OnWebSocketConnect
        public void onConnect(Session aSession) {
            log.info("||| Connection has been established : {}", aSession.getRemoteAddress());
            // Written on Jetty's callback thread and read by send and close.
            session = aSession;
            session.setIdleTimeout(getIdleTimeout());
        }

        @OnWebSocketMessage
        public void onMessage(byte buf[], int offset, int length) {
            listener.receive(buf);
        }

        @OnWebSocketError
        public void onError(Throwable error) {
            log.info("onError: {}", error.toString());
            session = null;

            // Only an UpgradeException carries an HTTP status; other errors just drop the session.
            if (error instanceof UpgradeException) {
                int statusCode = ((UpgradeException)error).getResponseStatusCode();

                handleAuthenticationFailure(statusCode);
            }
        }

        @OnWebSocketClose
        public void onClose(int statusCode, String reason) {
            log.info("|||Connection closed: {} - {}", statusCode, reason);
            session = null;
            setConnected(false);
        }
    }

    public WebSocketJetty(PrivAuthentication authentication) {
        super(authentication);

        if (webSocketClient == null) {
            webSocketClient = new WebSocketClient(new SslContextFactory());
        }

        if (!webSocketClient.isStarted()) {
            try {
                webSocketClient.start();
            } catch (Exception e) {
                // A failed start is only printed, so a later constructor tries to start the client
                // again.
                e.printStackTrace();
            }
        }
    }

    @Override
    void processConnectResult(Object result) {

    }

    @Override
    Future<Session> getConnectFuture() throws IOException {
        ClientUpgradeRequest request = new ClientUpgradeRequest();

        // The ws or wss URL is used unchanged, since Jetty connects with those schemes directly.
        String url = MessageFormat.format(Config.Kaleido.getPushURL(),Config.getProtocolVersion(), authentication.getWorkspaceKey());

        request.setHeaders(getHeaders());
        // The base headers are set first; the authentication then adds its own to the same
        // request.
        authentication.setAuthInfoToHeaders(request);

        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return webSocketClient.connect(new JettySocket(), uri, request);
    }

    private Session session;

    @Override
    public void send(byte[] bytes) {
        if (session != null) {
            // sendBytesByFuture returns without waiting, and its future is not kept; sends made
            // while there is no session are dropped.
            session.getRemote().sendBytesByFuture(ByteBuffer.wrap(bytes));
        }
    }

    @Override
    public void close() {
        // With a session, the connected flag is cleared later by onClose; without one it is
        // cleared here.
        if (session != null) {
            session.close();
        } else {
            setConnected(false);
        }
    }
}
