/*
 * Defines an unchecked exception for storage failures, with an optional reason placed in front of
 * its usual string form.
 */
package com.naver.kaleido;

final class KaleidoStorageException extends RuntimeException {
    private String reason;

    public KaleidoStorageException() {
        super();
    }

    public KaleidoStorageException(Exception e) {
        super(e);
    }

    public KaleidoStorageException(Exception e, String reason) {
        super(e);
        this.reason = reason;
    }

    @Override
    public String toString() {
        // With reason "load", the result is "load:" followed by the standard Throwable text.
        return reason == null ? super.toString() : reason + ":" + super.toString();
    }
}
