/*
 * A single AsyncHttpClient that runs on its own named AsyncServer thread. Its websocket override
 * adds the upgrade headers, executes the request and finishes the handshake from the response. It
 * then completes both the returned future and the callback, and puts the HTTP status into the
 * message when the upgrade fails.
 */
package com.naver.kaleido;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.WebSocketHandshakeException;
import com.koushikdutta.async.http.WebSocketImpl;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

/**
 * The SDK's own client and server thread, apart from the app's default AsyncHttpClient.
 */
class KaleidoAsyncHttpClient extends AsyncHttpClient {
    private static KaleidoAsyncHttpClient instance;

    private KaleidoAsyncHttpClient(AsyncServer server) {
        super(server);
    }

    /**
     * Synchronized lazy creation makes exactly one instance, so every caller shares one server
     * thread.
     */
    public static synchronized KaleidoAsyncHttpClient getDefaultInstance() {
        if (instance == null) {
            instance = new KaleidoAsyncHttpClient(new AsyncServer("KaleidoAsyncServer"));
        }
        return instance;
    }

    /**
     * A refused upgrade fails with the response's HTTP status in brackets, e.g.
     * "Unable to complete websocket handshake [499]", which WebSocketAndroid reads.
     */
    @Override
    public Future<WebSocket> websocket(final AsyncHttpRequest req, String protocol, final WebSocketConnectCallback callback) {
        WebSocketImpl.addWebSocketUpgradeHeaders(req, protocol);
        final SimpleFuture<WebSocket> ret = new SimpleFuture<WebSocket>();
        // setParent ties the returned future to the HTTP request, so cancelling it cancels the
        // request.
        ret.setParent(execute(req, new HttpConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
                // finishHandshake gives null when the response does not accept the upgrade. That
                // case is turned into the exception below.
                WebSocket ws = ex != null ? null : WebSocketImpl.finishHandshake(req.getHeaders(), response);
                if (ex == null && ws == null) {
                    ex = new WebSocketHandshakeException("Unable to complete websocket handshake [" + response.code() + "]");
                }
                // setComplete returns false if the future is already done, for example after a
                // cancel. The callback is then skipped, so it runs at most once.
                if (ret.setComplete(ex, ws) && callback != null) {
                    callback.onCompleted(ex, ws);
                }
            }
        }));
        return ret;
    }
}
