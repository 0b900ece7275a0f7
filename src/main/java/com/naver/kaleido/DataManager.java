/*
 * Keeps the client's attached data types in two maps keyed by user key: loaded ones in datatypes,
 * and ones read from storage but not yet loaded in prefetch. keyMapper links each Dtuid to its
 * user key and integer storage key, and storage calls resolve that key through getStorageKey.
 * getDatatype promotes a prefetched entry by replaying its stored snapshot, local operations and
 * saved packs, then moving it into datatypes, while unload moves it back. Server packs are applied
 * under each data type's write lock; error packs go to handleError, and a storage failure rolls
 * the data type back from storage. Data types that need syncing are queued on pushPullTask, and
 * destroy must be the last call, since it nulls the maps.
 */
package com.naver.kaleido;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataFactory.DataFactory;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * When the operations are applied to a data type, a DataType coordinator performs :
 * <li> storing the operation to local
 * <li> invoking data handler
 * <li> communicating with server
 */
final class DataManager implements DataBroker {

    static final Logger log = LoggerFactory.getLogger(DataManager.class);

    /**
     * Passed to every storage call and to each loaded data type by updateClientId.
     */
    private ClientId clientId;
    private StorageQueries4DataType storage;
    /**
     * Loaded data types; loadDatatype moves entries here from prefetch and unload moves them back.
     */
    private Map<String, KaleidoDataTypeImpl> datatypes; // key-datatype mappings
    /**
     * Data types read by prefetchAllDatatypes or unload whose snapshot and operations have not
     * been replayed yet.
     */
    private Map<String, KaleidoDataTypeImpl> prefetch; // key-datatype mappings of prefetched data types
    /**
     * Dtuid to (user key, integer storage key); a missing entry makes getStorageKey return -1 and
     * getDatatypeKey return null.
     */
    private Map<Dtuid, SimpleEntry<String, Integer>> keyMapper;
    private PushPullTask pushPullTask; // to push  a modified data type to the updated queue

    /**
     * ConcurrentHashMap lets the loops over these maps run while entries are added or removed
     * without ConcurrentModificationException.
     */
    DataManager(ClientId clientId, StorageQueries4DataType storage, PushPullTask pushPullTask) {
        this.clientId = clientId;
        this.storage = storage;
        datatypes = new ConcurrentHashMap<String, KaleidoDataTypeImpl>();
        prefetch = new ConcurrentHashMap<String, KaleidoDataTypeImpl>();
        keyMapper = new ConcurrentHashMap<Dtuid, SimpleEntry<String, Integer>>();
        this.pushPullTask = pushPullTask;
    }

    /**
     * Disconnects only loaded data types; prefetched ones are just dropped. Any later call that
     * touches the nulled maps throws NullPointerException.
     */
    void destroy() {
        for (KaleidoDataTypeImpl datatype : datatypes.values()) {
            datatype.disconnect();
        }
        datatypes.clear();
        prefetch.clear();
        keyMapper.clear();
        datatypes = null;
        prefetch = null;
        keyMapper = null;
        pushPullTask = null;
    }

    /**
     * Counts loaded and prefetched data types together.
     */
    int sizeOfAttachedData() {
        return datatypes.size() + prefetch.size();
    }

    /**
     * Only loaded data types get the new id in memory and in storage; a storage exception stops
     * the loop with earlier entries already updated.
     */
    void updateClientId() throws KaleidoStorageException {

        for (KaleidoDataTypeImpl kaleidoData : datatypes.values()) {
            kaleidoData.updateClientId(clientId);
            storage.updateDatatypeOwner(clientId, getStorageKey(kaleidoData.getDtuid()));
        }
    }

    /**
     * create runs after registration, so the data type already has this manager as broker and a
     * storage key mapped for its Dtuid.
     */
    void createKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        registerKaleidoData(data);
        data.create();
    }

    /**
     * Same registration as createKaleidoData but without calling create on the data type.
     */
    void attachKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        registerKaleidoData(data);
    }

    /**
     * The storage insert runs first, so if it throws, none of the maps changes. put replaces any
     * data type already registered under the same key.
     */
    void registerKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {

        data.setDataBroker(this);
        int dataIntKey = storage.insertDatatype(clientId, data);

        keyMapper.put(data.getDtuid(), new SimpleEntry<String, Integer>(data.getKey(), dataIntKey));

        datatypes.put(data.getKey(), data);
    }

    /**
     * Throws when the key is in neither map; otherwise removes the Dtuid mapping and the key from
     * both maps.
     */
    void unregisterKaleidoData(KaleidoDataTypeImpl datatype) {
        String key = datatype.getKey();
        if (datatypes.get(key) == null && prefetch.get(key) == null)
            throw new KaleidoRuntimeException("There is no such data type '" + key + "'");

        // remove resources related with this KaleidoData
        keyMapper.remove(datatype.getDtuid());
        prefetch.remove(key);
        datatypes.remove(key);

        log.info("{}KaleidoDataType {} has been unregistered from DataManager", headL(null), key);
    }

    /**
     * Log prefix built from the client id and the Dtuid, or an empty Dtuid part when it is null.
     */
    String headL(Dtuid dtuid) {
        return new LogHeader(clientId, (dtuid != null) ? dtuid.toString() : "").toString();
    }

    /**
     * Lists only loaded keys; prefetched ones are not shown.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(datatypes.size()).append(" attached Datatypes : {");
        for (String key : datatypes.keySet()) {
            builder.append(key).append(" ");
        }
        builder.append("}]");
        return builder.toString();
    }

    /**
     * True for loaded and for prefetched keys.
     */
    boolean contains(String key) {
        return datatypes.containsKey(key) || prefetch.containsKey(key);
    }

    /**
     * Returns the attached data type of the key, loading it from the prefetched data types if
     * needed.
     * 
     * @param key Key
     * @param expectedType Expected DataType
     * @param expectedTypeSpec Expected FullDataTypeSpec
     * @param handler Handler to register on the KaleidoData
     */
    KaleidoDataTypeImpl getDatatype(String key, DataType expectedType,
            FullDataTypeSpec expectedTypeSpec, DataHandler<? extends KaleidoDataType> handler)
            throws KaleidoStorageException {

        // Returns null when the key is in neither map. For a prefetched entry it locks that
        // object, checks the spec and replays storage. It returns the object even if loadDatatype
        // left it in prefetch because its state ended MEMORY_ONLY.
        KaleidoDataTypeImpl data = datatypes.get(key);
        try {

            if (data == null) {
                // the data type has not been loaded into memory
                data = prefetch.get(key);

                if (data == null) {
                    // there is no such data type!
                    return null;
                }

                // After the data type is moved to datatypes, an attached KaleidoData can be accessed

                try {
                    data.writeLock();

                    // another caller may have loaded it while this one waited for the lock
                    if (datatypes.get(key) == data) {
                        checkTypeSpec(data, expectedType, expectedTypeSpec);
                        return data;
                    }

                    // check datatype and fullTypeSpec. A user can insert unchecked values.
                    checkAndSetTypeSpec(data, expectedType, expectedTypeSpec);

                    int dataIntKey = getStorageKey(data.getDtuid());
                    // -1 means keyMapper has no entry for the Dtuid; the finally blocks still
                    // unlock and log out.
                    if (dataIntKey < 0) {
                        return null; // no storage key is mapped to the Dtuid
                    } else {
                        loadDatatype(dataIntKey, data, handler);
                    }

                } finally {
                    data.writeUnlock();
                }

                return data;
            }

            // the KaleidoData was already loaded into memory, so check type and spec
            checkTypeSpec(data, expectedType, expectedTypeSpec);

        } finally {
            // Runs on every exit with a data type, including the null return for a missing storage
            // key and exceptions from the spec checks.
            if (data != null) {
                data.loggingOut();
            }
        }
        return data;
    }

    /**
     * Checks only when expectedType is non-null and equal to the data's type. An equal spec
     * passes, an equivalent spec replaces the stored one, and a null or non-equivalent spec
     * throws. For example, a matching type with a null spec throws.
     */
    private void checkAndSetTypeSpec(KaleidoDataTypeImpl data, DataType expectedType,
            FullDataTypeSpec expectedTypeSpec) {

        if (expectedType != null && data.getType() == expectedType) {
            // check the type and dimension of the data type
            if (expectedTypeSpec == null || !data.getFullTypeSpec().equals(expectedTypeSpec)) {
                // The null test is needed because the outer condition is also entered when
                // expectedTypeSpec is null.
                if (expectedTypeSpec != null && data.getFullTypeSpec().equivalent(expectedTypeSpec)) {
                    data.setFullTypeSpec(expectedTypeSpec);
                } else {
                    throw new KaleidoRuntimeException(expectedType.name() + expectedTypeSpec + " \""
                            + data.getKey() + "\"  has been already attached with a different type: "
                            + data.getType().name() + data.getFullTypeSpec().toString());
                }
            }
        }
    }

    // TODO : add unit test cases
    private void checkTypeSpec(KaleidoDataTypeImpl data, DataType expectedType,
            FullDataTypeSpec expectedTypeSpec) {

        if (expectedType != null && data.getType() == expectedType) {
            // check the type and dimension of the data type
            if (expectedTypeSpec == null || !data.getFullTypeSpec().equals(expectedTypeSpec)) {
                throw new KaleidoRuntimeException(expectedType.name() + expectedTypeSpec + " \""
                        + data.getKey() + "\"  has been already attached with a different type: "
                        + data.getType().name() + data.getFullTypeSpec().toString());
            }
        }
    }

    /**
     * For PulledFullData or KeyCreated, operations should not be applied.
     */
    void applyServerPushOnly(final List<OpQueuePack> packs) {
        for (OpQueuePack opqp : packs) {
            String key = null;
            // An empty key means the pack names its data type only by Dtuid, so the key comes from
            // keyMapper.
            if (opqp.getKey().equals("")) {
                // no key in the pack, so look it up by Dtuid
                key = getDatatypeKey(opqp.getDtuid());
            } else {
                key = opqp.getKey();
            }
            if (key == null) {
                log.info("{}There is no data type whose Dtuid is {} during applyServerPushOnly",
                        headL(opqp.getDtuid()), opqp.getDtuid());
                continue;
            }

            KaleidoDataTypeImpl datatype = datatypes.get(key);
            if (datatype != null) {

                CheckPoint localCp = datatype.getCheckPoint();
                CheckPoint remoteCp = opqp.getCheckPoint();

                // the server is ahead of the local check point, so the data type must be synced
                if (localCp.getSseq() < remoteCp.getSseq()) {
                    pushPullTask.addUpdatedDatatype(datatype);
                    datatype.getLogHelper()
                            .info("needs to update data type {} : {} < {}", key, localCp, remoteCp)
                            .loggingOut();
                }
            }
        }
    }

    /**
     * List<OpQueuePack> holds operations. After these operations are stored in StorageManager,
     * corresponding user handlers should be called.
     * 
     * @param packs
     */
    synchronized void applyOpQueuePackList(final List<OpQueuePack> packs) {

        for (OpQueuePack pack : packs) {
            boolean isLoaded = true;
            String key = pack.getKey();

            if (key.equals("")) {
                key = getDatatypeKey(pack.getDtuid());
            }
            if (key == null) {
                log.error("{}There is no data type whose Dtuid is {} during applyOpQueuePackList",
                        headL(pack.getDtuid()), pack.getDtuid());
                continue;
            }

            KaleidoDataTypeImpl datatype = datatypes.get(key);
            if (datatype == null) {
                datatype = prefetch.get(key);
                if (datatype == null) {
                    log.error("{}There is no data type whose name is {} during applyOpQueuePackList",
                            headL(pack.getDtuid()), pack.getKey());
                    continue;
                } else {
                    isLoaded = false;
                }
            }

            applyOpQueuePackWithLock(datatype, pack, isLoaded);
        }
    }

    /**
     * Applies the pack to the data type while holding its write lock.
     */
    boolean applyOpQueuePackWithLock(final KaleidoDataTypeImpl datatype, final OpQueuePack pack,
            boolean isLoaded) {
        try {
            datatype.writeLock();

            return applyOpQueuePack(datatype, pack, isLoaded);

        } finally {
            datatype.writeUnlock();
        }
    }

    /**
     * Returns true once the pack has been applied, and false after an error pack or a storage
     * failure. Runtime exceptions from handleError propagate, after loggingOut.
     */
    boolean applyOpQueuePack(final KaleidoDataTypeImpl datatype, final OpQueuePack pack,
            boolean isLoaded) {

        try {
            boolean applied = false;
            try {
                // If the data type has left prefetch since the caller looked it up, for example
                // because getDatatype loaded it, it is applied as loaded.
                if (isLoaded == false && !prefetch.containsKey(datatype.getKey())) {
                    isLoaded = true;
                }
                datatype.getLogHelper().info("applies {} with CP:{}", pack, datatype.getCheckPoint());
                // An error pack is only handled as an error; none of its operations is applied.
                if (pack.hasErrorBit()) {
                    handleError(datatype, pack);
                    return applied;
                }
                // The attach response carries the server's Dtuid, so the keyMapper entry is moved
                // to it before applying. storeOpQueuePack resolves the storage key from the pack's
                // Dtuid and would get -1 otherwise. The old Dtuid must be mapped, since
                // ConcurrentHashMap rejects a null value.
                if (pack.hasAttachBit()) {
                    // take over the Dtuid of the attach response
                    SimpleEntry<String, Integer> e = keyMapper.remove(datatype.getDtuid());
                    datatype.setDtuid(pack.getDtuid());
                    keyMapper.put(datatype.getDtuid(), e);
                }

                if (isLoaded) {
                    datatype.applyOpQueuePack(pack);
                } else {
                    datatype.applyOpQueuePackWhenPrefetched(pack);
                }
            } catch (KaleidoStorageException e) {
                datatype.getLogHelper().error("fails to store opqp {} : {}", pack,
                        e.getStackTrace());

                rollBack(datatype);

                datatype.invokeDataHandlerForStorageException(e);
                return applied;
            }
        } finally {
            datatype.loggingOut();
        }
        return true;
    }

    /**
     * A new set, so callers can change it without touching the maps.
     */
    Set<String> getKeySetOfAttachedDataTypes() {

        HashSet<String> keySet = new HashSet<String>(datatypes.keySet());
        keySet.addAll(prefetch.keySet());

        return keySet;
    }

    /**
     * Only loaded data types are returned; a prefetched entry whose load left it MEMORY_ONLY or
     * unmapped stays out of the map.
     */
    Map<String, KaleidoDataType> getAndLoadAllDataTypes() throws KaleidoStorageException {
        // load all prefetched data types first
        loadAllPrefetchedDataTypes();
        final Map<String, KaleidoDataType> map = new HashMap<String, KaleidoDataType>();
        for (Entry<String, KaleidoDataTypeImpl> e : datatypes.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    private void loadAllPrefetchedDataTypes() throws KaleidoStorageException {
        // Each entry is checked against its own type and spec, and no handler is given. Removals
        // made by getDatatype during the loop are allowed by ConcurrentHashMap.
        for (String key : prefetch.keySet()) {
            KaleidoDataTypeImpl impl = prefetch.get(key);
            getDatatype(key, impl.getType(), impl.getFullTypeSpec(), null);
        }
    }

    @Override
    public void storeOpQueuePack(KaleidoDataTypeImpl dataType, OpQueuePack opqp, boolean reset)
            throws KaleidoStorageException {

        // Uses the pack's Dtuid, not the data type's, which is why attach packs re-key keyMapper
        // first.
        int dataIntKey = getStorageKey(opqp.getDtuid());

        storage.insertOpQueuePack(clientId, dataIntKey, opqp.getCheckPoint(),
                opqp.getOperations(), reset);

        dataType.getLogHelper().info("succeeds to store {} remote operations",
                opqp.getOperations().size());
    }

    /**
     * Any exception during the reset, not only a storage one, disables the data type: it becomes
     * MEMORY_ONLY, loses its broker, and unload swaps a fresh stored copy into prefetch.
     */
    @Override
    public void rollBack(KaleidoDataTypeImpl targetDatatype) {
        try {
            resetDataTypeFromStorage(targetDatatype);

            targetDatatype.getLogHelper().error("succeeds to roll back as: {}",
                    targetDatatype.toDumpData().toString());

        } catch (Exception e) {
            targetDatatype.setFullState(FullDataState.MEMORY_ONLY);
            targetDatatype.setDataBroker(null);
            unload(targetDatatype);

            targetDatatype.getLogHelper().error("fails to roll back: the data type is disabled");
        }
    }

    /**
     * Steps run in this order: stored snapshot fields, a cleared local buffer, then replay of
     * local operations from the data's lamport. That lamport is read after the stored fields are
     * set, so the replay starts from the stored position.
     */
    private void resetDataTypeFromStorage(KaleidoDataTypeImpl data)
            throws KaleidoStorageException {

        int dataIntKey = getStorageKey(data.getDtuid());
        // Without a storage key it only logs and returns, leaving the data type unchanged and
        // raising nothing.
        if (dataIntKey < 0) {
            data.getLogHelper().error("fails to load data type");
            return;
        }

        // reset to the stored snapshot
        RecordKaleidoData record = storage.getRawDataType(clientId, dataIntKey);

        data.setOpId(record.opId);
        data.setCheckPoint(record.cp);
        data.setFullState(record.state);
        data.setSnapshot(record.snapshot);
        data.setProperty(record.property);
        data.clearLocalBuffer();

        data.getLogHelper().info("loads {}", data.toDumpData());
        // restore an intermediate state from local operations
        List<Operation> opList =
                storage.getOperationsFromLocalLamport(clientId, dataIntKey, data.getLamport());

        if (opList != null && !opList.isEmpty()) {
            // The lamport of the list's last operation is compared by checkRestoring with the
            // data's lamport after restoring.
            long lastLocalLamport = opList.get(opList.size() - 1).getLocalLamport();
            int restored = data.restore(opList, true);

            data.getLogHelper().info(
                    "restores {} / {} operations, and the last localLamport:{} vs data's lamport:{} ",
                    restored, opList.size(), lastLocalLamport, data.getLamport());

            data.checkRestoring(lastLocalLamport);

        }
    }

    /**
     * Null when the Dtuid has no mapping.
     */
    private String getDatatypeKey(Dtuid dtuid) {
        SimpleEntry<String, Integer> e = keyMapper.get(dtuid);
        return (e == null) ? null : e.getKey();
    }

    /**
     * -1 when the Dtuid has no mapping; callers test for a negative value.
     */
    private int getStorageKey(Dtuid dtuid) {
        SimpleEntry<String, Integer> e = keyMapper.get(dtuid);
        return (e == null) ? -1 : e.getValue();
    }

    /**
     * Moves the mapping to the new Dtuid before updateDatatype, because getStorageKey now needs
     * the new Dtuid. The data type is then queued to be sent again. The old Dtuid must be mapped.
     */
    void changeDataTypeDtuid(KaleidoDataTypeImpl datatype, final Dtuid newDtuid)
            throws KaleidoStorageException {
        //duplicate uid issue. when it occurs, recreate new Dtuid
        SimpleEntry<String, Integer> keys = keyMapper.remove(datatype.getDtuid());
        datatype.setDtuid(newDtuid);
        keyMapper.put(datatype.getDtuid(), keys);
        storage.updateDatatype(getStorageKey(datatype.getDtuid()), datatype);
        pushPullTask.addUpdatedDatatype(datatype);
    }

    /**
     * The pack's first operation is the ErrorOperation. Polling removes it, so the next poll can
     * read a following SnapshotOperation. Each case sets the state and builds the OnState for the
     * handler. A null result, as for a duplicate Dtuid, calls no handler.
     */
    private void handleError(KaleidoDataTypeImpl datatype, final OpQueuePack opQueuePack)
            throws KaleidoStorageException {

        ErrorOperation errorOp = (ErrorOperation) opQueuePack.getOpQueue().poll();
        OnState<? extends KaleidoDataType> result = null;

        switch (errorOp.getResult()) {
            case ERR_NOT_EXIST:
                // The same error code means a failed attach while attaching, and a deletion the
                // client cannot trace otherwise.
                if (datatype.getFullState() == FullDataState.ATTACHING) {
                    result = OnState.create(datatype, Code.ERR_ATTACH_FAIL,
                            "no data type exists for the specified key.",
                            datatype.getClass());
                } else {
                    result = OnState.create(datatype, Code.ERR_DELETED_UNTRACEABLY,
                            datatype.getClass());
                }
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                break;
            // Throws after setting MEMORY_ONLY; applyOpQueuePack catches only storage exceptions,
            // so this reaches the caller.
            case ERR_NOT_ATTACHED: // for ErrorOperation protocol violation
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                throw new KaleidoRuntimeException(
                        "it is failed to attach data type due to the protocol violation");

            case ERR_NOT_ATTACHED_NO_AUTHORTY:
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                result = OnState.create(datatype, Code.ERR_ATTACH_FAIL,
                        "the client has no authority to attach the data type.",
                        datatype.getClass());
                break;
            // Stops pushing the data type; its full state is left unchanged.
            case ERR_CREATE_KEY_USED: // duplicated key으로 생성 에러
                pushPullTask.removeDatatypes(datatype);

                result = OnState.create(datatype, Code.ERR_CREATE_KEY_CONFLICT, datatype.getClass());

                break;
            // Retries with a fresh Dtuid and returns before any handler call.
            case ERR_CREATE_DUPLICATE_DTUID: // duplicated dtuid 생성 에러
                changeDataTypeDtuid(datatype, new Dtuid());
                return;
            case ERR_ATTACH_WRONG_TYPE:
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                result = OnState.create(datatype, Code.ERR_ATTACH_FAIL,
                        "incorrect type is specified in the attach methods.",
                        datatype.getClass());
                break;
            case ERR_NO_AUTHORITY_TO_READ:
                // The second operation carries the property that replaces the local one.
                SnapshotOperation sop = (SnapshotOperation) opQueuePack.getOpQueue().poll();
                datatype.setProperty(sop.getProperty());
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                result = OnState.create(datatype, Code.ERR_NO_PROPER_AUTHORITY,
                        "it is no more allowed to read the data type.",
                        datatype.getClass());
                break;
            case ERR_NO_AUTHORITY_TO_WRITE:
                result = doNoAuthorityToWrite(opQueuePack, datatype);
                break;
            case ERR_NO_AUTHORITY_TO_CREATE_OR_DELETE:
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                result = OnState.create(datatype, Code.ERR_NO_PROPER_AUTHORITY,
                        "you do not have any authorities to create or delete",
                        datatype.getClass());
                break;

            case ERR_OPERATION_SIZE_LIMIT_EXCEEDED:
                result = doOperationSizeLimitExceeded(opQueuePack, datatype);
                break;

            case ERR_PROTOCOL_VIOLATION:
                datatype.getLogHelper().error("occurred ERR_PROTOCOL_VIOLATION : {}",
                        datatype.toDumpData());
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                result =
                        OnState.create(datatype, Code.ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION,
                                "protocol violation with unknown error", datatype.getClass());
                break;
        }

        if (result != null) {
            datatype.callDataHandlerForStateChanged(result);
        }
    }

    /**
     * The handler gets a MEMORY_ONLY clone of the state before the snapshot reset, while the data
     * type itself is reset to the server snapshot.
     */
    OnState<? extends KaleidoDataType> doNoAuthorityToWrite(final OpQueuePack opQueuePack,
            KaleidoDataTypeImpl datatype) {
        KaleidoDataTypeImpl clone = applySnapshotOpQueuePack(opQueuePack, datatype);

        return OnState.create(clone, Code.ERR_NO_PROPER_AUTHORITY,
                "it is not allowed to modify the data type, and some local operations are ignored",
                clone.getClass());
    }

    /**
     * Same reset-and-clone path as doNoAuthorityToWrite, reported with the size-limit code.
     */
    OnState<? extends KaleidoDataType> doOperationSizeLimitExceeded(final OpQueuePack opQueuePack,
            KaleidoDataTypeImpl datatype) {

        KaleidoDataTypeImpl clone = applySnapshotOpQueuePack(opQueuePack, datatype);

        return OnState
                .create(clone,
                        Code.ERR_OPERATION_SIZE_LIMIT_EXCEEDED,
                        "it is not allowed to modify the data type, and some local operations are ignored because of the operation size limit",
                        clone.getClass());
    }

    /**
     * Storage returns its integer keys mapped to data types. Each gets this broker, a keyMapper
     * entry and a place in prefetch; datatypes is not touched.
     */
    void prefetchAllDatatypes() throws KaleidoStorageException {

        Map<Integer, KaleidoDataTypeImpl> map = storage.prefetchAllDatatypes(clientId);

        for (Entry<Integer, KaleidoDataTypeImpl> e : map.entrySet()) {
            int dataIntKey = e.getKey();
            KaleidoDataTypeImpl datatype = e.getValue();
            datatype.setDataBroker(this);

            keyMapper.put(datatype.getDtuid(), new SimpleEntry<String, Integer>(datatype.getKey(),
                    dataIntKey));
            prefetch.put(datatype.getKey(), datatype);
        }

    }

    /**
     * Resets the data type to the snapshot of the pack and returns a memory-only clone of its
     * previous state.
     */
    private KaleidoDataTypeImpl applySnapshotOpQueuePack(final OpQueuePack opQueuePack,
            KaleidoDataTypeImpl datatype) {

        // The clone is taken before resetToSnapshot, so it keeps the local state the reset
        // discards.
        KaleidoDataTypeImpl clone = DataFactory.clone(datatype);
        clone.setFullState(FullDataState.MEMORY_ONLY);
        datatype.resetToSnapshot(opQueuePack);

        // A detach bit queues the data type for push/pull; a delete bit makes it MEMORY_ONLY.
        if (opQueuePack.hasDetachBit()) {
            pushPullTask.addUpdatedDatatype(datatype);
        }

        if (opQueuePack.hasDeleteBit()) {
            datatype.updateFullState(FullDataState.MEMORY_ONLY);
        }

        return clone;
    }

    // loads a prefetched data type from storage and moves it to datatypes
    private KaleidoDataTypeImpl loadDatatype(int dataIntKey, KaleidoDataTypeImpl datatype,
            DataHandler<? extends KaleidoDataType> handler) throws KaleidoStorageException {

        // 2. loads datatype from storage
        datatype.setDataBroker(this);
        // The handler is set before the replay, so OK_LOAD and any handler calls during the replay
        // reach it.
        datatype.setDataHandler(handler);
        resetDataTypeFromStorage(datatype);
        // Saved packs are applied after the local replay; their return value is not used here.
        applyOpQueuePackOperations(dataIntKey, datatype);

        // A data type left MEMORY_ONLY by the replay stays in prefetch. The mapping is put again
        // under the current Dtuid, which a replayed attach pack may have changed.
        if (datatype.getState() != DataTypeState.MEMORY_ONLY) {
            // 3. moves to datatypes (sync)
            keyMapper.put(datatype.getDtuid(), new SimpleEntry<String, Integer>(datatype.getKey(),
                    dataIntKey));
            datatypes.put(datatype.getKey(), datatype);
            prefetch.remove(datatype.getKey());

            datatype.callDataHandlerForStateChanged(OnState.create(datatype, Code.OK_LOAD, datatype.getClass()));
            // For example, cseq 3 and seq 5 mean local operations beyond the checkpoint, so the
            // data type is queued to push them.
            if (datatype.getCheckPoint().getCseq() < datatype.getSeq()) {
                pushPullTask.addUpdatedDatatype(datatype);
            }
        }

        return datatype;
    }

    /**
     * Applies the stored OpQueuePackOperations to the data type and then deletes them from
     * storage.
     * 
     * @param dataIntKey
     * @param datatype
     * @return true if succeeds
     */
    private boolean applyOpQueuePackOperations(int dataIntKey, KaleidoDataTypeImpl datatype) {
        boolean applied = false;
        List<Operation> opqpList =
                storage.getOpQueuePackOpFromLocalLamport(clientId, dataIntKey, datatype.getLamport());

        for (Operation op : opqpList) {

            OpQueuePackOperation opqpOp = (OpQueuePackOperation) op;

            datatype.getLogHelper().info("applies OpQueuePackOperation: ({}) {}", -op.getLocalLamport(),
                    op);

            datatype.setCheckPoint(opqpOp.getCheckPoint());
            datatype.setFullState(opqpOp.getFullDataState());

            if (applyOpQueuePack(datatype, opqpOp.getOpQueuePack(), true) == false) {
                return applied;
            }
        }

        // remove the applied OpQueuePackOperations from storage
        try {
            storage.deleteOpQueuePackOperations(clientId, dataIntKey);
            applied = true;
        } catch (KaleidoStorageException e) {
        }
        return applied;
    }

    @Override
    public void insertLocalOperation(KaleidoDataTypeImpl dataType, Operation op)
            throws KaleidoStorageException {

        // The storage key comes from the data type's current Dtuid.
        int dataIntKey = getStorageKey(dataType.getDtuid());

        storage.insertLocalOperation(clientId, dataIntKey, op);
    }

    @Override
    public void deliverOperation(KaleidoDataTypeImpl datatype, Operation op) {
        // No storage key removes the data type from the push queue. Otherwise, an operation newer
        // than the checkpoint queues it; for example, cseq 4 with op seq 5 queues it, and op seq 4
        // does not.
        int dataIntKey = getStorageKey(datatype.getDtuid());

        if (dataIntKey < 0) {
            pushPullTask.removeDatatypes(datatype);
        } else if (op.getSeq() > datatype.getCheckPoint().getCseq()) {
            pushPullTask.addUpdatedDatatype(datatype);
        }

    }

    @Override
    public void sync(KaleidoDataTypeImpl data) {
        pushPullTask.addUpdatedDatatype(data);
    }

    /**
     * A null opList lets the replayer read operations from storage; otherwise the given list is
     * used. A storage exception goes to the data type's handler and null is returned.
     */
    @Override
    public <T extends KaleidoDataType> Replayer<T> getReplayer(KaleidoDataTypeImpl datatype, List<Operation> opList) {

        int dataIntKey = getStorageKey(datatype.getDtuid());

        try {
            Replayer<T> replayer = null;
            if (opList == null) {
                replayer = new ReplayerImpl<T>(storage, clientId, dataIntKey);
            } else {
                replayer = new ReplayerImpl<T>(storage, clientId, dataIntKey, opList);
            }
            return replayer;

        } catch (KaleidoStorageException e) {
            datatype.invokeDataHandlerForStorageException(e);
        }
        return null;
    }

    @Override
    public String getAllSeqOfLocalOperations(KaleidoDataTypeImpl dataType)
            throws KaleidoStorageException {
        int dataIntKey = getStorageKey(dataType.getDtuid());

        return storage.getAllSeqOfLocalOperations(clientId, dataIntKey);
    }

    @Override
    public OpQueue getOpQueueFromSeq(KaleidoDataTypeImpl datatype, int seq)
            throws KaleidoStorageException {
        int dataIntKey = getStorageKey(datatype.getDtuid());
        // Local operations from the given sequence, read from storage and wrapped in an OpQueue.
        LinkedList<Operation> list = storage.getLocalOperationsFromSeq(clientId, dataIntKey, seq);
        return new OpQueue(list);
    }

    @Override
    public void resetToSnapshot(KaleidoDataTypeImpl datatype, OpQueue saveQ)
            throws KaleidoStorageException {
        storage.resetToSnapshot(clientId, getStorageKey(datatype.getDtuid()), datatype, saveQ);
    }

    @Override
    public Dtuid getOwner() {
        return clientId.getOwner();
    }

    /**
     * @return whether data is SYNC-enabled data type.
     */
    @Override
    public boolean syncable() {
        return true;
    }

    @Override
    public ClientId getClientId() {
        return clientId;
    }

    /**
     * The key is removed from datatypes and a fresh copy from storage takes its place in prefetch,
     * so a later getDatatype reloads it. The keyMapper entry is kept, so that copy can still find
     * its storage key.
     */
    @Override
    public void unload(KaleidoDataTypeImpl data) throws KaleidoStorageException {

        String key = data.getKey();
        datatypes.remove(key);

        // get prefetch data type for enable re-subscribe
        KaleidoDataTypeImpl prefetchedData =
                storage.prefetchDatatype(clientId, getStorageKey(data.getDtuid()));
        prefetchedData.setDataBroker(this);
        prefetch.put(key, prefetchedData);

        if (pushPullTask.contains(data)) {
            pushPullTask.removeDatatypes(data);
        }
    }

    @Override
    public void updateState(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {

        // The storage key is resolved before unregisterKaleidoData removes the mapping;
        // unregistering throws if the key is in neither map.
        if (datatype.getFullState() == FullDataState.MEMORY_ONLY) {

            storage.deleteDatatype(clientId, getStorageKey(datatype.getDtuid()), datatype.getKey());
            unregisterKaleidoData(datatype);
            datatype.setDataBroker(null);

        } else {

            // Storage is written only for loaded data types; LOCALLY_STORED ones are also queued
            // for push/pull.
            if (datatypes.containsKey(datatype.getKey())) {
                storage.updateDatatype(getStorageKey(datatype.getDtuid()), datatype);
            }

            if (datatype.getFullState() == FullDataState.LOCALLY_STORED) {
                pushPullTask.addUpdatedDatatype(datatype);
            }
        }
    }

    /**
     * Renames only a loaded data type, and only when the new key is free among loaded keys;
     * otherwise it returns false. The storage key is kept and only the user key in keyMapper
     * changes.
     */
    @Override
    public boolean changeDataKey(String oldKey, String newKey) {

        // there is no such key, so this key can be used
        boolean changed = false;
        if (!datatypes.containsKey(newKey) && datatypes.containsKey(oldKey)) {

            // update datatypes
            KaleidoDataTypeImpl datatype = datatypes.remove(oldKey);
            SimpleEntry<String, Integer> e = keyMapper.get(datatype.getDtuid());
            datatypes.put(newKey, datatype);
            keyMapper.put(datatype.getDtuid(), new SimpleEntry<String, Integer>(newKey, e.getValue()));
            changed = true;
        }
        return changed;
    }

    /**
     * Uses the given owner id, not this manager's clientId.
     */
    @Override
    public void updateDatatypeOwner(ClientId ownerId, Dtuid dtuid)
            throws KaleidoStorageException {
        storage.updateDatatypeOwner(ownerId, getStorageKey(dtuid));

    }

}
