package com.naver.kaleido;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;

/**
 * What the data types of one client read and write in storage. dataIntKey is the DATATYPES row
 * key; the history of a client lives in HISTORY_&lt;ClientId.getKey()&gt;.
 */
interface StorageQueries4DataType {

    /**
     * Stores the data type and its snapshot; returns its dataIntKey.
     */
    int insertDatatype(ClientId cid, KaleidoDataTypeImpl data) throws KaleidoStorageException;

    /**
     * Stores the data type's header and its snapshot together.
     */
    void updateDatatype(int dataIntKey, KaleidoDataTypeImpl data) throws KaleidoStorageException;

    /**
     * Removes the data type, its snapshot and its history.
     */
    void deleteDatatype(ClientId cid, int dataIntKey, String key) throws KaleidoStorageException;

    /**
     * Sets the client's owner in the data type's property and in its CREATE operations.
     */
    void updateDatatypeOwner(ClientId cid, int dataIntKey) throws KaleidoStorageException;

    /**
     * Stores remote operations (after clearing the history when reset) and the new check point.
     */
    void insertOpQueuePack(ClientId cid, int dataIntKey, CheckPoint cp, List<Operation> operations, boolean reset)
            throws KaleidoStorageException;

    /**
     * Replaces the history by the operations in saveQ and stores the data type and its snapshot.
     */
    void resetToSnapshot(ClientId cid, int dataIntKey, KaleidoDataTypeImpl data, OpQueue saveQ)
            throws KaleidoStorageException;

    /**
     * Appends one local operation to the client's history table. The implementation writes it
     * without a transaction of its own.
     */
    void insertLocalOperation(ClientId cid, int dataIntKey, Operation op) throws KaleidoStorageException;

    /**
     * Headers of all data types of the client by dataIntKey, without snapshots; never null.
     */
    Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(ClientId cid) throws KaleidoStorageException;

    KaleidoDataTypeImpl prefetchDatatype(ClientId cid, int dataIntKey) throws KaleidoStorageException;

    /**
     * The data type's stored row as read, where prefetchDatatype returns it as a
     * KaleidoDataTypeImpl.
     */
    RecordKaleidoData getRawDataType(ClientId cid, int dataIntKey) throws KaleidoStorageException;

    /**
     * Operations stored after the given local lamport, in local lamport order.
     */
    List<Operation> getOperationsFromLocalLamport(ClientId cid, int dataIntKey, long lamport)
            throws KaleidoStorageException;

    /**
     * Operations whose local lamport lies strictly between from and to, in local lamport order.
     */
    List<Operation> getOperationsBetweenLocalLamports(ClientId cid, int dataIntKey, long from, long to)
            throws KaleidoStorageException;

    /**
     * The stored OpQueuePack operations of the data type; the query has no lamport bound, so lamport
     * is not used.
     */
    List<Operation> getOpQueuePackOpFromLocalLamport(ClientId cid, int dataIntKey, long lamport)
            throws KaleidoStorageException;

    /**
     * Drops only the OpQueuePack operations from the history, unlike deleteDatatype, which removes
     * all of the data type's operations.
     */
    void deleteOpQueuePackOperations(ClientId cid, int dataIntKey) throws KaleidoStorageException;

    String getAllSeqOfLocalOperations(ClientId cid, int dataIntKey) throws KaleidoStorageException;

    LinkedList<Operation> getLocalOperationsFromSeq(ClientId cid, int dataIntKey, int seq)
            throws KaleidoStorageException;
}
