package com.naver.kaleido;

/**
 * The connection state of a client; the code is what storage keeps.
 */
enum ClientState {
    /**
     * These codes are what storage keeps, so existing ones must not change.
     */
    OFFLINE(0),
    ONLINE(1);

    private final int code;

    ClientState(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
