package com.naver.kaleido;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;

/**
 * The SDK's own client and server thread, apart from the app's default AsyncHttpClient.
 */
class KaleidoAsyncHttpClient extends AsyncHttpClient {
    private static KaleidoAsyncHttpClient instance;

    private KaleidoAsyncHttpClient(AsyncServer server) {
        super(server);
    }

    public static synchronized KaleidoAsyncHttpClient getDefaultInstance() {
        if (instance == null) {
            instance = new KaleidoAsyncHttpClient(new AsyncServer("KaleidoAsyncServer"));
        }
        return instance;
    }
}
