package com.naver.kaleido;

/**
 * The outcome of sending a request: the decoded reply, null on an error or an empty body, and the
 * sync code.
 */
final class RequestSendResult {
    /**
     * Check for null before use: an error or an empty body leaves it null.
     */
    final PrivProtocol.Request reply;
    final OnSync code;

    RequestSendResult(PrivProtocol.Request reply, OnSync code) {
        this.reply = reply;
        this.code = code;
    }
}
