package com.naver.kaleido;

/**
 * The state of a KaleidoDataType as a user sees it.
 */
public enum DataTypeState {
    ATTACHING,
    LOCALLY_STORED,
    ATTACHED,
    MEMORY_ONLY,
    UNLOADED
}
