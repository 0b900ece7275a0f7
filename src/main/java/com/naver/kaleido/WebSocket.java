/*
 * Shared handling for a push connection whose upgrade failed, keyed on the HTTP status code that
 * the platform-specific subclasses extract.
 */
package com.naver.kaleido;

/**
 * WebSocket Abstract Class
 */

abstract class WebSocket extends PushService {

    protected WebSocket(PrivAuthentication auth) {
        super(auth);
    }

    protected void handleAuthenticationFailure(int statusCode)
    {
        switch (statusCode) {
            case 401:
                log.info("{}Authentication fail: invalid access token", headL);
                // The callback runs before setAuthentication(null), while the current
                // authentication is still available; it is skipped if none is set.
                if (authentication != null) {
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                }
                setAuthentication(null);
                // A rejected token or service key stops keep-connect, so the same credentials are
                // not used again.
                setKeepConnect(false);
                break;

            case 499: //invalid service id or key.
                log.info("{}Authentication fail: invalid service id or key.", headL);
                if (authentication != null) {
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                }
                setAuthentication(null);
                setKeepConnect(false);
                break;

            // For 500 and any other status the failure is only logged, and the authentication and
            // keep-connect are left unchanged.
            case 500: //internal server error.
                log.info("{}Authentication fail: internal server errors.", headL);
                break;

            default:
                log.info("{}WebSocket upgrade error occurs. (status:{})", headL, statusCode);
                break;
        }
    }
}
