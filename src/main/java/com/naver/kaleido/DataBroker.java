/*
 * Declares what a data type object asks of its broker: the client id and owner, delivery and
 * storage of operations, state updates, rollback, reset, unload, replay, and reading stored
 * operation queues back by sequence. Most methods take the PrivKaleidoData.KaleidoDataTypeImpl
 * they act on, and nine of them declare KaleidoStorageException.
 */
package com.naver.kaleido;

import java.util.List;

interface DataBroker {

    ClientId getClientId();

    void deliverOperation(final PrivKaleidoData.KaleidoDataTypeImpl data, final PrivOperations.Operation op);

    void updateState(PrivKaleidoData.KaleidoDataTypeImpl data) throws KaleidoStorageException;

    void sync(PrivKaleidoData.KaleidoDataTypeImpl data);

    /**
     * Takes no data object, so the answer applies to the broker as a whole and not to one data
     * type.
     */
    boolean syncable();

    void rollBack(PrivKaleidoData.KaleidoDataTypeImpl data) throws KaleidoStorageException;

    <T extends KaleidoDataType> Replayer<T> getReplayer(PrivKaleidoData.KaleidoDataTypeImpl data, List<PrivOperations.Operation> opList);

    void unload(PrivKaleidoData.KaleidoDataTypeImpl data) throws KaleidoStorageException;

    void insertLocalOperation(PrivKaleidoData.KaleidoDataTypeImpl data, PrivOperations.Operation operation) throws KaleidoStorageException;

    void resetToSnapshot(PrivKaleidoData.KaleidoDataTypeImpl data, PrivOpQueue.OpQueue opQueue) throws KaleidoStorageException;

    /**
     * Reports the outcome as a boolean and declares no checked exception, unlike the storage calls
     * around it.
     */
    boolean changeDataKey(String oldKey, String newKey);

    PrivUid.Dtuid getOwner();

    void updateDatatypeOwner(ClientId clientId, PrivUid.Dtuid dtuid) throws KaleidoStorageException;

    void storeOpQueuePack(final PrivKaleidoData.KaleidoDataTypeImpl data,
                          final PrivOpQueuePack.OpQueuePack opQueuePack,
                          final boolean replaceOnSink)
            throws KaleidoStorageException ;

    String getAllSeqOfLocalOperations(PrivKaleidoData.KaleidoDataTypeImpl data) throws KaleidoStorageException;

    PrivOpQueue.OpQueue getOpQueueFromSeq(PrivKaleidoData.KaleidoDataTypeImpl data, int fromSeq) throws KaleidoStorageException;
}
