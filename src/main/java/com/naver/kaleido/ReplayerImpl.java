/*
 * Replays a stored datatype one operation at a time. The first constructor (check-out mode) loads
 * the operations that follow the stored record. The second (past replay) takes a caller's list and
 * marks that base operations must first fill the gap between the record and that list. Each
 * iterator rebuilds the datatype from the record's snapshot on its first next call and then
 * applies one operation per call.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.PrivDataFactory.DataFactory;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperations.Operation;

class ReplayerImpl<T extends KaleidoDataType> implements Replayer<T> {
	static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    /**
     * Cleared once the first iterator has loaded the base operations, so only that first iterator
     * receives them.
     */
    private boolean shouldLoadBaseOpList = false;
    private StorageQueries4DataType storage;
    private ClientId cid;
    private Integer dataIntKey;
    final RecordKaleidoData record;
    final List<PrivOperations.Operation> opList;

    class ReplayerIterator implements Iterator<T> {
        int i = 0;
        List<Operation> baseOpList;
        KaleidoDataTypeImpl data;

        ReplayerIterator() throws KaleidoStorageException {
            if (shouldLoadBaseOpList) {
                // Loads the operations between the snapshot's lamport and the first operation to
                // replay, e.g. between 10 and 15, so the data reaches the point where opList
                // starts.
                baseOpList = storage.getOperationsBetweenLocalLamports(cid, dataIntKey, record.opId.getLamport(), opList.get(0).getLocalLamport());
                shouldLoadBaseOpList = false;
            }
            data = null;
        }

        @Override
        public boolean hasNext() {
            // Counts only opList; base operations are not steps of the iteration.
            return i < opList.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next() {
            T result = null;

            try {
                if (data == null) {
                    // Built on the first call only; later calls mutate the same object, so every
                    // element returned is one instance seen at successive states.
                    data = DataFactory.create(record.dtuid, record.key, record.type.type, Integer.MIN_VALUE, record.typeSpec, null, record.snapshot);
                    data.setFullState(FullDataState.MEMORY_ONLY);
                    if (baseOpList != null) {
                        data.restore(baseOpList, false);
                    }
                }

                // i advances before restoreOperation runs, so an operation whose restore throws is
                // not retried on the next call.
                data.restoreOperation(opList.get(i++));

            } catch (KaleidoStorageException e) {
                // Storage errors go to the data's handler, and this call returns null instead of
                // throwing.
                data.invokeDataHandlerForStorageException(e);
                return result;
            }

            result = (T) data;

            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /*
     * Checks out mode.
     * Initialize iterator with only operation list.
     */
    ReplayerImpl(StorageQueries4DataType storage, ClientId cid, Integer dataIntKey) throws KaleidoStorageException {
        this.storage = storage;
        this.cid = cid;
        this.dataIntKey = dataIntKey;
        shouldLoadBaseOpList = false;
        record = storage.getRawDataType(cid, dataIntKey);
        // operations from the lamport of the stored record
        opList = storage.getOperationsFromLocalLamport(cid, dataIntKey, record.opId.getLamport());

        log.info("{}replayer", new LogHeader(this.cid, record.dtuid.toString()).get());
    }

    /*
     * Past replay mode.
     */
    ReplayerImpl(StorageQueries4DataType storage, ClientId cid, Integer dataIntKey, List<PrivOperations.Operation> opList) throws KaleidoStorageException {
        this.storage = storage;
        this.cid = cid;
        this.dataIntKey = dataIntKey;
        shouldLoadBaseOpList = true;
        record = storage.getRawDataType(cid, dataIntKey);
        this.opList = opList;
        // The base count is a lamport difference, e.g. record 10 and first operation 15 log 5;
        // opList must be non-empty or get(0) throws.
        log.info("{}Replayer base operations:{} + new operations:{}",
                new LogHeader(this.cid, record.dtuid.toString()).get(),
                this.opList.get(0).getLocalLamport() - record.opId.getLamport(),
                opList.size());
    }

    /*
     * Returns an iterator over the replayed data, or null if it cannot be created.
     */
    @Override
    public Iterator<T> iterator() {
        ReplayerIterator iterator = null;
        try {
            iterator = new ReplayerIterator();
        } catch (KaleidoStorageException e) {
        }
        return iterator;
    }

    @Override
    public int size() {
        return opList.size();
    }

    @Override
    public List<JsonObject> getOperations() {
        List<JsonObject> operations = new ArrayList<JsonObject>();
        for (Operation op : opList) {
            // Each operation becomes one JsonObject, in replay order.
            operations.add(op.getAsJsonObject());
        }
        return operations;
    }
}
