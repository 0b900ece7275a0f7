package com.naver.kaleido;

/**
 * Encapsulates the status of connecting KaleidoDataType to the KaleidoServer.
 *
 * @see KaleidoClient#attach KaleidoClient.attach()
 * @see KaleidoData#attach KaleidoData.attach()
 * @see KaleidoList#attach KaleidoList.attach()
 * @see KaleidoMap#attach KaleidoMap.attach()
 */

public final class OnConnect {
    /**
     * Enumerates result status of attach operation
     */
    public enum Code implements ResultCode{
        // Success
        /* No newline-char at the end of the message */
        OK("[OK] %s "
                , true),

        /* No newline-char at the end of the message */
        ERR_INTERNAL ("[ERROR] %s "
        ,false),

        /* No newline-char at the end of the message */
        ERR_INVALID_CUID("[ERROR] %s"
                ,false),

        /* No newline-char at the end of the message */
        ERR_NOT_MATCHED_OWNER("[ERROR] %s"
                ,false),

        /* No newline-char at the end of the message */
        ERR_AUTHENTICATION("[ERROR] %s | Invalid authentication. Check your ID, Key or Access token."
                ,false),

        /* No newline-char at the end of the message */
        ERR_INVALID_SYNCAGENT("[ERROR] %s | Check your type of sync agent."
                ,false),

        /* No newline-char at the end of the message */
        ERR_NOT_MATCHED_AUTHENTICATION("[ERROR] %s"
                ,false),

        /* No newline-char at the end of the message */
        ERR_NOT_MATCHED_CUID("[ERROR] %s | Encountered internal error.."
                ,false),

        /* No newline-char at the end of the message */
        ERR_DISK_EXCEPTION("[ERROR] %s "
                , false);


        /**
         * Format string; %s is replaced with the detail message.
         */
        private String message;

        private boolean isOk;

        Code(String msg, boolean isOk) {
            this.message = msg;
            this.isOk = isOk;
        }

        /**
         * Returns the message of the result code.
         * @return the message
         */
        public String getMessage() {
            return this.message;
        }

        /**
         * Returns true if not okay.
         * @return  true if not okay
         */
        @Override
        public boolean isError() {
            return !this.isOk;
        }

        /**
         * Returns the positivity of this attaching result.
         * @return true if this result is ok
         */
        @Override
        public boolean isOk() {
            return this.isOk;
        }
    }

    /**
     * The client this status belongs to.
     */
    private final KaleidoClient client;

    private final OnConnect.Code code;

    private final String message;

    /**
     * Constructs the attach status.
     * @param client attaching client.
     * @param code attaching result code.
     * @param msg detail message inserted into the code's message.
     */
    OnConnect(final KaleidoClient client, final Code code, final String msg) {
        this.client = client;
        this.code = code;
        // The code's message must have exactly one %s; code must not be null.
        this.message = String.format(code.getMessage(), msg);
    }

    /**
     * Returns the latest state code.
     *
     * @return  the code
     * @see  OnConnect.Code
     */
    public OnConnect.Code getCode() {
        return this.code;
    }

    /**
     * Returns the latest state message, which is formatted with the state parameters.
     *
     * @return  the message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Returns the client to which this attachstatus is responded.
     *
     * @return  the client
     */
    public KaleidoClient getClient() {
        return this.client;
    }

    /**
     * Returns true if the attaching was successful.
     * @return  true if ok
     */
    public boolean isOk() {
        return this.getCode().isOk();
    }

    /**
     * Returns true if the attaching has an error.
     * @return  true if error
     */
    public boolean isError() {
        return !this.getCode().isOk();
    }
}
