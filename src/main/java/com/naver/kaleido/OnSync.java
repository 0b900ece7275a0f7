package com.naver.kaleido;

/**
 * Encapsulates the latest sync status of KaleidoContact
 *
 * @see KaleidoContact
 */
public enum OnSync implements ResultCode {

    /**
     * [OK] the sync is processed without any error situation.
     *
     * no arguments
     */
    OK("[OK]"
    , true),

    /**
     * [ERROR] the sync is failed due to invalid Authentication
     *
     * no arguments
     */
    ERR_AUTHENTICATION("[ERROR] the sync is failed due to invalid authentication"
    , false),

    /**
     * [ERROR] the sync is failed due to corrupted client information in the kaleido server.
     *
     * no arguments
     */
    ERR_CLIENT_CORRUPTED("[ERROR] the sync is failed due to corrupted client information in the kaleido server"
    , false),

    /**
     * [ERROR] the sync is failed due to invalid parameter.
     *
     * no arguments
     */
    ERR_INVALID_PARAMETER("[ERROR] the sync is failed due to invalid parameters."
    , false),

    /**
     * [ERROR] the sync is failed due to unreachable network state.
     *
     * no arguments
     */
    ERR_NETWORK_UNREACHABLE("[ERROR] the sync is failed due to unreachable network state"
    , false),

    /**
     * [ERROR] the sync is failed due to unknown error
     *
     * no arguments
     */
    ERR_UNKNOWN("[ERROR] the sync is failed due to unknown error."
    , false),

    /**
     * [ERROR] the sync is failed due to SyncAgent is unavailable.
     */
    ERR_SYNCAGENT_UNAVAILABLE("[ERROR] the sync is failed due to SyncAgent is unavailable"
    , false);

    private String message;

    private boolean isOk;

    OnSync(String message, boolean isOk) {
        this.message = message;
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
