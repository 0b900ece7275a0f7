package com.naver.kaleido;

/**
 * Base of each data type's handler of remote operations.
 */
public interface OperationHandler {
}
