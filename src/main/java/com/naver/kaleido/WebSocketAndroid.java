/*
 * Push connection for Android built on the AsyncHttpClient library. getConnectFuture builds an
 * HTTP GET upgrade request carrying the authentication and client identity headers, sets a TLS
 * context and registers this object as the connect callback. When the handshake completes, this
 * object is attached as the data, closed and end callback. Incoming bytes therefore reach the
 * listener, and closing lands in onCompleted(Exception). processConnectResult stores the library
 * socket that send and close use later. A failed handshake's message is parsed for a bracketed
 * status code, which goes to the shared authentication handler.
 */
package com.naver.kaleido;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * WebSocketAndroid
 */

class WebSocketAndroid extends WebSocket
        implements DataCallback,
                   CompletedCallback,
                   AsyncHttpClient.WebSocketConnectCallback {

    private com.koushikdutta.async.http.WebSocket socket = null;

    public WebSocketAndroid(PrivAuthentication authentication){
        super(authentication);
        // Sets a static flag of the library's Util class, which affects every user of that library
        // in the process.
        Util.SUPRESS_DEBUG_EXCEPTIONS = true;
    }

    @Override
    Future<com.koushikdutta.async.http.WebSocket> getConnectFuture() {
        // The ws and wss schemes are rewritten to http and https because the request is built as a
        // plain HTTP GET that the library upgrades. MessageFormat fills index 0 with the protocol
        // version and index 1 with the workspace key.
        String url = MessageFormat.format(Config.Kaleido.getPushURL()
                .replace("ws://", "http://")
                .replace("wss://", "https://")
                , Config.getProtocolVersion()
                , authentication.getWorkspaceKey());

        AsyncHttpRequest request = new AsyncHttpGet(url);
        // The idle timeout doubles as the request timeout for the handshake.
        request.setTimeout(getIdleTimeout());
        Map<String, String> headers = authentication.getHeaders();
        for (String key : headers.keySet()) {
            request.addHeader(key, headers.get(key));
        }
        // Added after the authentication headers: the auth type and the client identity taken from
        // cid.
        request.addHeader("X-KALEIDO-auth-type", authentication.getType().name());
        request.addHeader("X-KALEIDO-cuid", cid.getCuid().toString());
        request.addHeader("X-KALEIDO-client-num", Integer.toString(cid.getNum()));
        request.addHeader("X-KALEIDO-client-owner", cid.getOwner().toString());
        request.addHeader("X-KALEIDO-apigw-partner", Config.Kaleido.getApiGwConsumerId());

        AsyncHttpClient client = KaleidoAsyncHttpClient.getDefaultInstance();

        // ssl set: platform default trust managers and hostname verification
        try {
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            client.getSSLSocketMiddleware().setSSLContext(sslContext);
        } catch (NoSuchAlgorithmException e) {
            // If TLS setup fails, the exception is only printed and setSSLContext is not called,
            // so the client keeps whatever context it already had.
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // The null argument leaves the subprotocol unset; passing this makes
        // onCompleted(Exception, WebSocket) run when the handshake ends.
        return client.websocket(request, null, this);
    }

    @Override
    void processConnectResult(Object result){
        // The result is expected to be the library WebSocket produced by getConnectFuture.
        socket = (com.koushikdutta.async.http.WebSocket)result;

        // Logs the open, paused and buffering state of the socket just stored.
        log.info("AndroidSocket: {} {} {} {}", socket.toString(), socket.isOpen(), socket.isPaused(), socket.isBuffering());
    }

    @Override
    protected void onConnectException(Exception ex) {
        super.onConnectException(ex);

        // a failed handshake carries the HTTP status code in its message
        if(ex instanceof ExecutionException){
            // Only handshake failures are parsed for a status; other connect exceptions get only
            // the superclass handling.
            if(ex.getMessage().contains("Unable to complete websocket handshake")){
                handleAuthenticationFailure(ex.getMessage());
            }
        }
    }


    private void handleAuthenticationFailure(String message) {
        // Captures the digits inside the first pair of square brackets. For example, a message
        // ending "[401]" yields 401, which is handled as an invalid access token. "[]" yields an
        // empty group that parseInt rejects, so the method logs and returns.
        String regex = "\\[([0-9]*)\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(message);

        if (!matcher.find()) {
            log.error("Authentication failed but unable to parse status code");
        }
        else {
            int statusCode;
            try {
                statusCode = Integer.parseInt(matcher.group(1));
            } catch (Exception e) {
                log.error("Failed to parse authentication handshake failure code. " + e);
                return;
            }

            // Calls the int overload in WebSocket, which acts on the parsed status.
            handleAuthenticationFailure(statusCode);
        }
    }

    @Override
    public void close() {
        // socket stays null until processConnectResult has run; the connected flag is cleared
        // either way.
        if( socket != null) {
            log.info("|S#{}|| close WebSocketAndroid", Integer.toHexString(cid.getNum()));
            socket.close();
        }

        setConnected(false);
    }

    @Override
    public void send(byte[] message) {
        socket.send(message);
    }

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList bb) {
        // Hands the bytes of this callback to the listener as one array.
        listener.receive( bb.getAllByteArray());
    }

    private void logConnected(){
        log.info("|S#{}|| WebSocket connection has succeeded", Integer.toHexString(cid.getNum()));
    }

    @Override
    public void onCompleted(Exception ex) {
        // Registered as both the closed and the end callback, so this can run more than once for
        // one connection.
        log.info("|S#{}|| WebSocket is disconnected", Integer.toHexString(cid.getNum()));
        setConnected(false);

        if(ex != null) {
            log.error(ex.getMessage());
        }
    }

    @Override
    public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
        // A failed connection here only clears the connected flag; the status code is read from
        // the exception in onConnectException.
        if (ex != null) {
            log.error("|S#{}|| WebSocket connection has failed. {}", Integer.toHexString(cid.getNum()), ex.toString());
            setConnected(false);
            return;
        }

        // Attached on the library's thread before it reads the first message, which the server may
        // push at once; a message with no data callback waits until the next one arrives.
        webSocket.setDataCallback(this);
        webSocket.setClosedCallback(this);
        webSocket.setEndCallback(this);
        logConnected();
    }
}
