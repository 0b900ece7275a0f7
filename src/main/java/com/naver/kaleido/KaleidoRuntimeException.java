/*
 * An unchecked exception that carries either a message or a wrapped cause.
 */
package com.naver.kaleido;

public class KaleidoRuntimeException extends RuntimeException {
    public KaleidoRuntimeException(String message) {
        super(message);
    }

    public KaleidoRuntimeException(Throwable cause) {
        super(cause);
    }
}
