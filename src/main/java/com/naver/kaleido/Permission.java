package com.naver.kaleido;

/**
 * What a permitted user may do with a data type.
 */
public enum Permission {
    READ,
    READ_WRITE
}
