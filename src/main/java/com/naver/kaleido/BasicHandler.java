package com.naver.kaleido;

/**
 * Receives the result of an asynchronous call.
 */
public interface BasicHandler<T> {
    /**
     * T is the call's result object, such as OnConnect or OnSync.
     */
    void handle(T result);
}
