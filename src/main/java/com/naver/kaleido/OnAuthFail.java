/*
 * The event handed to an Authentication's onAuthFail handler. It names the client whose
 * credentials were refused and one of three codes, each of which is an error.
 */
package com.naver.kaleido;

/**
 * Tells that the server refused the authentication of a client.
 *
 * @see Authentication#setOnAuthFail
 */
public final class OnAuthFail {

    public enum Code implements ResultCode {
        ERR_INVALID_ACCESS_TOKEN("[ERROR] the access token is invalid."),
        ERR_INVALID_SERVICE_ID_OR_KEY("[ERROR] the service id or key is invalid."),
        ERR_NO_AUTHORIZATION("[ERROR] the user has no authorization.");

        private final String message;

        Code(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /**
         * All three codes are failures, so isError is always true and isOk is always false.
         */
        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public boolean isOk() {
            return false;
        }
    }

    /**
     * This is the client that PrivAuthentication was given through setClient, or null if none was
     * set.
     */
    private final KaleidoClient client;
    private final Code code;

    OnAuthFail(KaleidoClient client, Code code) {
        this.client = client;
        this.code = code;
    }

    public KaleidoClient getClient() {
        return client;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return code.getMessage();
    }
}
