/*
 * Sends HTTP POST requests through one shared OkHttpClient and wraps each reply as a status code,
 * a header multimap and the body bytes. Null url, headers or body, or media type and header
 * failures, are logged and produce a null result. Transport exceptions are logged and rethrown.
 * The client is rebuilt whenever a call asks for a timeout different from the last one applied.
 */
package com.naver.kaleido;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OkHttpWrapper {
    final static Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    private static OkHttpClient client = new OkHttpClient();
    /**
     * The -1 start value makes the first call with any other timeout rebuild the client. A call
     * passing -1 keeps the default client.
     */
    private static long timeout = -1;

    /**
     * To send POST message with the given url, headers, media type and body.
     * @param url The URL which POST message is sent
     * @param headersMap the headers in the form of Map
     * @param mediaTypeString the String of media type
     * @param body POST body
     * @param timeoutMillis connection timeout, in milliseconds
     * @return OkHttp.Response which is wrapped.
     */
    public static Response post(final String url, final Map<String, String> headersMap, String mediaTypeString, byte[] body, final long timeoutMillis) throws Exception {
        // Stays null on every early-return path below, so callers must check for null as well as
        // catch exceptions.
        Response response = null;

        if (url == null) {
            logger.error("url is null.");
            return response;
        } else if (headersMap == null) {
            logger.error("headers are null.");
            return response;
        } else if (body == null) {
            logger.error("body is null");
            return response;
        }

        final MediaType mediaType;
        try {
            mediaType = MediaType.parse(mediaTypeString);
        } catch (Exception e) {
            logger.error("media type parsing failed. (mediaType: {})", mediaTypeString, e);
            return response;
        }

        final Headers header;
        try {
            // Conversion failures, such as null header names or values, are logged and return
            // null.
            header = Headers.of(headersMap);
        } catch (Exception e) {
            logger.error("headers are null.", e);
            return response;
        }

        final Request request = new Request.Builder()
        .url(url)
        .headers(header)
        .post(RequestBody.create(mediaType, body))
        .build();

        // For example, if the last call used 5000 and this one asks for 10000, the read, connect
        // and write timeouts are all set to 10000 ms. OkHttp's newBuilder keeps the existing
        // connection pool.
        if (timeout != timeoutMillis) {
            client = client.newBuilder()
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
            timeout = timeoutMillis;
        }

        try {
            // A synchronous call that blocks the calling thread until the reply or a failure.
            final okhttp3.Response resp = client.newCall(request).execute();
            response = new Response(resp);
        } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
            logger.info("the network may be unreachable.", e);
            throw e;
        } catch (Exception e) {
            logger.error("the exception occurs when request sends", e);
            throw e;
        }

        return response;
    }

    /**
     * To close alive connections.
     */
    public static void closeConnections() {
        if (client != null) {
            // Closes idle pooled connections held by the current client.
            client.connectionPool().evictAll();
        }
    }

    /**
     * Wrapper class of okhttp Response.
     */
    public static class Response {
        private int code;
        private Map<String, List<String>> headers;
        private byte[] body;

        /**
         * A null response leaves code 0 and headers and body null.
         */
        Response (okhttp3.Response response) {
            if (response == null) {
                return;
            }

            this.code = response.code();
            this.headers = response.headers().toMultimap();

            try {
                // Reads the whole body into memory. If reading fails the body is null, and the
                // finally block closes the body either way.
                this.body = response.body().bytes();
            } catch (Exception e) {
                this.body = null;
            } finally {
                if (response.body() != null) {
                    response.body().close();
                }
            }
        }

        public int getCode() {
            return this.code;
        }

        public Map<String, List<String>> getHeaders() {
            return this.headers;
        }

        public byte[] getBody() {
            return this.body;
        }
    }
}
