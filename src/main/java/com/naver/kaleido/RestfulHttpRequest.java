/*
 * Sends one protocol request as an HTTP POST and turns the response into a RequestSendResult.
 * Invalid input and each failure status map to an OnSync error code. The three authentication
 * failure statuses also report a matching OnAuthFail code to the authentication object.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestfulHttpRequest extends KaleidoHttpRequest {
    final static Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    public static RequestSendResult post(PrivProtocol.Request req, PrivAuthentication authentication, long timeoutMillis) {

        // Invalid input is rejected before any network call.
        if (!validate(req, authentication)) {
            return new RequestSendResult(null, OnSync.ERR_INVALID_PARAMETER);
        }

        try {
            // The body is the request's serialized bytes, with content type application/kaleido
            // and the caller's timeout.
            OkHttpWrapper.Response response = OkHttpWrapper.post(makeUrl(req, authentication), makeHeaders(authentication), "application/kaleido", req.toBytes(), timeoutMillis);

            if (response == null) {
                return new RequestSendResult(null, OnSync.ERR_INVALID_PARAMETER);
            }

            switch (response.getCode()) {
                case 200:
                    // Only status 200 produces a translated payload; every other path returns a
                    // null result with an error code.
                    return translateResponse(response);

                case 499:
                    // Each authentication status reports its own OnAuthFail code before returning
                    // ERR_AUTHENTICATION.
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);

                case 401:
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);

                case 403:
                    authentication.callback(OnAuthFail.Code.ERR_NO_AUTHORIZATION);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);

                case 404:
                    // A 404 is mapped to ERR_CLIENT_CORRUPTED.
                    return new RequestSendResult(null, OnSync.ERR_CLIENT_CORRUPTED);

                default:
                    // The response body is decoded as UTF-8 only for this log line.
                    logger.error("{}[ERROR] HTTP response's status code is {} {}",headL(req.getClientNum()), response.getCode(), new String(response.getBody(),Config.UTF_8));
                    return new RequestSendResult(null, OnSync.ERR_UNKNOWN);
            }
        } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
            // The three connection-level failures map to ERR_NETWORK_UNREACHABLE and are logged at
            // info level without a stack trace.
            logger.info("{}[ERROR] HTTP request fails due to {}", headL(req.getClientNum()), e.getMessage());
            return new RequestSendResult(null, OnSync.ERR_NETWORK_UNREACHABLE);

        } catch (Exception e) {
            // Any other exception is logged with its stack trace and mapped to ERR_UNKNOWN.
            logger.error("{}[ERROR] HTTP request fails due to {}", headL(req.getClientNum()), e.getMessage(), e);
            return new RequestSendResult(null, OnSync.ERR_UNKNOWN);
        }
    }
}
