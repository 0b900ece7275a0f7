package com.naver.kaleido;

import java.util.List;

import com.google.gson.JsonObject;

/**
 * Iterates a data type's states, one after each of its operations.
 */
public interface Replayer<T extends KaleidoDataType> extends Iterable<T> {
    // the number of operations
    int size();

    /**
     * The operations as JSON, one for each that size counts.
     */
    List<JsonObject> getOperations();
}
