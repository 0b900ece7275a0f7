package com.naver.kaleido;

/**
 * Encapsulates the latest state of KaleidoDataType.
 *
 * @param <T>
 *            The data type for this class applied to the KaleidoDataType. Every classes derived from
 *            the KaleidoDataType interface must have a subtype defined the KaleidoDataType to be refered.
 *
 * @see KaleidoData
 * @see KaleidoList
 * @see KaleidoMap
 */

public final class OnState<T extends KaleidoDataType> {
    /**
     * Enumerates resultant event and status of each operation.
     */
    public enum Code implements ResultCode {

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         */
        OK_LOAD("[OK] \"%s\" (%s) is loaded from the local storage."
        , true),

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         */
        OK_ATTACH("[OK] \"%s\" (%s) is attached."
        , true),

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         */
        OK_DETACH("[OK] \"%s\" (%s) is detached."
        , true),

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         */
        OK_DELETE("[OK] \"%s\" (%s) is deleted."
        , true),

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         */
        ERR_CREATE_KEY_CONFLICT("[ERROR] Fail to create \"%s\" (%s); the key has been already used by another KaleidoDataType"
        , false),

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         */
        ERR_DELETED_UNTRACEABLY("[ERROR] \"%s\" (%s) is deleted untraceably; it might be deleted in the dashboard or long long time ago."
        , false),

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         * Arguments %3$s String message
         */
        ERR_ATTACH_FAIL("[ERROR] Fail to attach \"%s\" (%s); %s "
        , false),

        /**
         * Arguments %1$s key
         * Arguments %2$s KaleidoDataType type
         * Arguments %3$s String message
         */
        ERR_NO_PROPER_AUTHORITY("[ERROR] the user has no proper authority for \"%s\" (%s); %s "
        , false),

        /**
         * Arguments %1$d Integer limit
         * Arguments %2$s KaleidoDataType key
         */
        ERR_CAPACITY_OVERFLOW("[ERROR] the capacity limit (%d bytes) of \"%s\" "
        + "is overflowed"
        , false),

        /**
         * Arguments %1$s KaleidoDataType Key
         */
        ERR_OPERATION_SIZE_LIMIT_EXCEEDED("[ERROR] fail to apply an operation to \"%s\" because of the operation size limit"
        , false),

        /**
         * Arguments %1$s KaleidoDataType Key
         */
        ERR_DISK_EXCEPTION("[ERROR] Disk error on \"%s\""
        , false),

        /**
         * Arguments %1$s KaleidoDataType Key
         */
        ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION("[ERROR] \"%s\" becomes MEMORY_ONLY due to sync corruption."
        , false);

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
         * @return true if not okay
         */
        @Override
        public boolean isError() {
            return !this.isOk;
        }

        /**
         * Returns the positivity of this state code.
         * @return true if this state is ok
         */
        @Override
        public boolean isOk() {
            return this.isOk;
        }
    }

    private final T data;

    private final Code code;

    private final String message;

    /**
     * Constructs the state of kaleidoDataType.
     * @param data a specific KaleidoDataType type
     * @param code OnState.Code
     * @param message detail message
     */
    OnState(T data, final Code code, final String message) {
        this.data = data;
        this.code = code;
        // Always passes key, type name and message; codes whose messages have fewer placeholders
        // just ignore the extra arguments. data must not be null.
        this.message = String.format(code.getMessage(), data.getKey(), data.getType().name(), message);
    }

    /**
     * Construct state of the KaleidoDataType.
     * @param data a specific KaleidoDataType type
     * @param code OnState.Code
     */
    OnState(T data, final Code code) {
        this.data = data;
        this.code = code;
        // Used with codes that take only key and type; a code expecting a third %s would throw
        // MissingFormatArgumentException here.
        this.message = String.format(code.getMessage(), data.getKey(), data.getType().name());
    }

    /**
     * Construct state of the KaleidoDataType.
     * @param data a specific KaleidoDataType type
     * @param code OnState.Code
     * @param capacityLimit the limit shown in the message
     */
    OnState(T data, final Code code, final int capacityLimit) {
        this.data = data;
        this.code = code;
        // Only fits ERR_CAPACITY_OVERFLOW, whose %d must get the int limit before the key.
        this.message = String.format(code.getMessage(), capacityLimit, data.getKey());
    }

    /**
     * Makes the KaleidoDataType states.
     */
    static <W extends KaleidoDataType> OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, final Code code, final String message, Class<W> received) {
        // Unchecked cast: received is only used to fix W, and a wrong type fails later where the
        // data is used as W.
        return new OnState<W>((W)data, code, message);
    }

    /**
     * Makes the KaleidoDataType states.
     */
    static <W extends KaleidoDataType> OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, final Code code, Class<W> received) {
        return new OnState<W>((W)data, code);
    }

    /**
     * Makes the KaleidoDataType states.
     */
    static <W extends KaleidoDataType> OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, final Code code, final int capacityLimit, Class<W> received) {
        return new OnState<W>((W)data, code, capacityLimit);
    }

    // public APIs

    /**
     * Returns the KaleidoDataType which is responded by this state.
     * @return  the KaleidoDataType
     */
    public T getData() {
        return this.data;
    }

    /**
     * Returns the latest state code.
     * @return  the code
     */
    public Code getCode() {
        return this.code;
    }

    /**
     * Returns the latest state message, which is formatted with the state parameters.
     * @return  the message
     */
    public String getMessage() {
        return this.message;
    }
}
