package com.naver.kaleido;

/**
 * A result code, which is either ok or an error.
 */
public interface ResultCode {
    boolean isOk();

    boolean isError();
}
