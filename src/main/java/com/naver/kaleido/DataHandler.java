package com.naver.kaleido;

/**
 * Receives the state changes of a data type and the operations other clients made on it.
 */
public interface DataHandler<T extends KaleidoDataType> {
    /**
     * Called when the data type moves to another DataTypeState.
     */
    void onStateChanged(OnState<T> state);

    void onRemoteOperations(OnRemote<T> remote);
}
