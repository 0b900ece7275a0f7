package com.naver.kaleido;

/**
 * The kinds of KaleidoDataType.
 */
public enum DataType {
    /**
     * Counters are created without key or value classes, as KaleidoIntCnt is in the example.
     */
    INTCNT,
    REALCNT,
    VARIABLE,
    ARRAY,
    HASHMAP,
    LINKEDLIST
}
