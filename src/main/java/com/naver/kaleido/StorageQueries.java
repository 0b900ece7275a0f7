/*
 * Runs one workspace's client and data-type reads and writes over a single SQLite session. Client
 * rows are handled with the queries kept here. Data types, snapshots and the per-client history
 * tables are handed to Table4DataType, Table4Snapshot and Table4History, each given the same
 * logger. A method touching several rows or tables brackets its steps with beginTransaction and
 * endTransaction(done), where done turns true only after the last step, so an exception in any
 * step ends the transaction as not done. Once built, this object owns the logger, and close ends
 * the session.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.SQLiteLogger.QueryTask;

/**
 * The storage of one workspace: its clients (CLIENTS) and, through StorageQueries4DataType, their
 * data types. Writes of several rows run in one transaction.
 */
class StorageQueries implements StorageQueries4DataType {

    /**
     * CLIENTS as it was before migration 001, which rewrites it with an OwnerType column; a new
     * database starts from it so that the migration runs on every database alike.
     */
    static final String CREATE_CLIENTS_BEFORE_001 =
            "CREATE TABLE IF NOT EXISTS CLIENTS (\n" +
            "ClientKey      INTEGER     PRIMARY KEY,\n" +
            "ClientNum      INTEGER     NOT NULL,\n" +
            "Cuid           BLOB        NOT NULL,\n" +
            "LocalKey       VARCHAR     UNIQUE,\n" +
            "Owner          BLOB        NULL,\n" +
            "Anonymous      INTEGER     NOT NULL,\n" +
            "CreateTime     BIGINT      NOT NULL,\n" +
            "AccessTime     BIGINT      NULL,\n" +
            "State          INTEGER     NOT NULL)";
    /**
     * OwnerType exists only after migration 001, so this query needs a migrated database;
     * getStorage returns null rather than build this object when the migration fails.
     */
    private static final String LOAD_CLIENT =
            "SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State FROM CLIENTS WHERE LocalKey = ?";
    /**
     * Used by deleteClient when the ClientId carries no key.
     */
    private static final String GET_CLIENT_KEY = "SELECT ClientKey FROM CLIENTS WHERE LocalKey = ?";
    private static final String GET_CLIENT_LIST = "SELECT LocalKey FROM CLIENTS";
    private static final String DELETE_CLIENT = "DELETE FROM CLIENTS WHERE ClientKey = ?";
    private static final String CHANGE_CUID = "UPDATE CLIENTS SET Cuid = ? WHERE ClientKey = ?";
    /**
     * Cuid, LocalKey, State and AccessTime are left as they are.
     */
    private static final String UPDATE_CLIENT = "UPDATE CLIENTS SET ClientNum = ?, Owner = ?, CreateTime = ? WHERE ClientKey = ?";

    /**
     * The one session all methods share; StorageManager keeps a single instance of this class per
     * open workspace.
     */
    private final SQLiteLogger logger;

    StorageQueries(SQLiteLogger logger) {
        this.logger = logger;
    }

    /**
     * StorageManager calls this when removing the workspace, after dropping this object from its
     * map.
     */
    void close() throws KaleidoStorageException {
        logger.close();
    }

    /**
     * @param localKey the SHA-256 of the client name
     * @return the stored client, or null
     */
    RecordClient loadClient(String localKey) throws KaleidoStorageException {
        // A one-element array lets the anonymous QueryTask set the result; it stays null when no
        // row matches.
        final RecordClient[] ret = { null };
        logger.query(new QueryTask() {
            @Override
            public void handle(SQLiteCursor c) {
                // LocalKey is UNIQUE, so at most one row can match and only the first is read.
                if (c.next()) {
                    ret[0] = new RecordClient(c.getInt("ClientKey"), c.getInt("ClientNum"), c.getBlob("Cuid"),
                            c.getString("LocalKey"), c.getBlob("Owner"), c.getString("OwnerType"),
                            c.getLong("CreateTime"), c.getLong("AccessTime"), c.getInt("State"));
                }
            }
        }, LOAD_CLIENT, localKey);
        return ret[0];
    }

    /**
     * @return the local keys (SHA-256 of the names) of the stored clients
     */
    List<String> getClientList() throws KaleidoStorageException {
        // Returns an empty list, not null, when no client is stored.
        final List<String> list = new ArrayList<>();
        logger.query(new QueryTask() {
            @Override
            public void handle(SQLiteCursor c) {
                while (c.next()) {
                    list.add(c.getString("LocalKey"));
                }
            }
        }, GET_CLIENT_LIST);
        return list;
    }

    /**
     * Stores the client, sets its key and creates its history table.
     */
    void insertClient(ClientId cid, long createTime, long accessTime, int state) throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // The returned CLIENTS row key also names the client's history table, which is why
            // that table is created right after the row.
            int key = Table4DataType.insertClient(logger, cid, createTime, accessTime, state);
            Table4History.createTable(logger, key);
            // The key is set on cid only after both writes succeed; if either throws, cid keeps
            // its old key and the transaction ends as not done.
            cid.setKey(key);
            done = true;
        } finally {
            logger.endTransaction(done);
        }
    }

    /**
     * Removes the client, found by its key or else by its local key, with its data types,
     * snapshots and history; a client not stored is left alone.
     */
    void deleteClient(final ClientId cid) throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // Array for the same reason as in loadClient; a null key means the lookup by local key
            // must decide which row to delete.
            final Integer[] key = { cid.getKey() };
            if (key[0] == null) {
                logger.query(new QueryTask() {
                    @Override
                    public void handle(SQLiteCursor c) {
                        if (c.next()) {
                            key[0] = c.getInt("ClientKey");
                        }
                    }
                }, GET_CLIENT_KEY, cid.getLocalKey());
            }
            // Still null means no row has that local key; done is still set, so the transaction
            // ends normally having changed nothing.
            if (key[0] != null) {
                // Snapshots are found through DATATYPES, so they go first.
                Table4Snapshot.deleteAllSnapshotInClient(logger, key[0]);
                Table4DataType.deleteAllDatatypesInClient(logger, key[0]);
                // The client's whole history table goes, not just its rows, before the client row
                // itself.
                Table4History.dropTable(logger, key[0]);
                logger.execute(DELETE_CLIENT, key[0]);
            }
            done = true;
        } finally {
            logger.endTransaction(done);
        }
    }

    /**
     * Only the Cuid changes; cid must already carry its key, or no row matches.
     */
    void changeCuid(ClientId cid) throws KaleidoStorageException {
        logger.execute(CHANGE_CUID, cid.getBytesCuid(), cid.getKey());
    }

    /**
     * ClientNum comes from cid, while owner and createTime are given by the caller.
     */
    void updateClient(ClientId cid, long createTime, byte[] owner) throws KaleidoStorageException {
        logger.execute(UPDATE_CLIENT, cid.getNum(), owner, createTime, cid.getKey());
    }

    @Override
    public int insertDatatype(ClientId cid, KaleidoDataTypeImpl data) throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // The load queries join SNAPSHOT, so a data type is stored with its snapshot.
            int dataIntKey = Table4DataType.insertDatatype(logger, cid.getKey(), data);
            Table4Snapshot.insertSnapshot(logger, dataIntKey, data.getSnapshot());
            done = true;
            // The value is returned from inside try, so finally ends the transaction as done
            // before the caller gets the key.
            return dataIntKey;
        } finally {
            logger.endTransaction(done);
        }
    }

    @Override
    public void updateDatatype(int dataIntKey, KaleidoDataTypeImpl data) throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // A reload replays only the history after the stored lamport, so the snapshot must
            // move with it.
            Table4DataType.updateDatatype(logger, dataIntKey, data);
            // Header and snapshot are written in one transaction, so a failure cannot leave one of
            // them ahead of the other.
            Table4Snapshot.updateSnapshot(logger, dataIntKey, data.getSnapshot());
            done = true;
        } finally {
            logger.endTransaction(done);
        }
    }

    @Override
    public void deleteDatatype(ClientId cid, int dataIntKey, String key) throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // DataIntKey may be reused by a later data type, so nothing of this one is left.
            Table4Snapshot.deleteSnapshot(logger, cid.getKey(), key);
            Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
            Table4DataType.deleteDatatype(logger, cid.getKey(), key);
            done = true;
        } finally {
            logger.endTransaction(done);
        }
    }

    @Override
    public void updateDatatypeOwner(ClientId cid, int dataIntKey) throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // The owner written is the one cid holds now.
            Table4DataType.updateOwner(logger, dataIntKey, cid.getOwner());
            // The history's CREATE operations get the same owner in the same transaction as the
            // data type's property.
            Table4History.updateOwnerOfCreateOperation(logger, cid, dataIntKey);
            done = true;
        } finally {
            logger.endTransaction(done);
        }
    }

    @Override
    public void insertOpQueuePack(ClientId cid, int dataIntKey, CheckPoint cp, List<Operation> operations,
                                  boolean reset) throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // With reset the pack replaces the whole stored history instead of adding to it.
            if (reset) {
                Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
            }
            for (Operation op : operations) {
                Table4History.insertRemoteOperation(logger, cid.getKey(), dataIntKey, op);
            }
            // The check point is stored with the operations, so after a failure neither of them
            // moves.
            Table4DataType.updateCheckPoint(logger, dataIntKey, cp);
            done = true;
        } finally {
            logger.endTransaction(done);
        }
    }

    @Override
    public void resetToSnapshot(ClientId cid, int dataIntKey, KaleidoDataTypeImpl data, OpQueue saveQ)
            throws KaleidoStorageException {
        boolean done = false;
        logger.beginTransaction();
        try {
            // Old history is cleared first, then saveQ's operations are written as local
            // operations in queue order.
            Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
            for (Operation op : saveQ) {
                Table4History.insertLocalOperation(logger, cid.getKey(), dataIntKey, op);
            }
            // Stores the header and snapshot through this class's own updateDatatype, within the
            // transaction begun here.
            updateDatatype(dataIntKey, data);
            done = true;
        } finally {
            logger.endTransaction(done);
        }
    }

    @Override
    public void insertLocalOperation(ClientId cid, int dataIntKey, Operation op) throws KaleidoStorageException {
        // A single insert, run with no transaction of its own.
        Table4History.insertLocalOperation(logger, cid.getKey(), dataIntKey, op);
    }

    @Override
    public Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(ClientId cid) throws KaleidoStorageException {
        // Passes cid whole, not only its key, as the history methods below do too.
        return Table4DataType.prefetchAllDatatypes(logger, cid);
    }

    @Override
    public KaleidoDataTypeImpl prefetchDatatype(ClientId cid, int dataIntKey) throws KaleidoStorageException {
        return Table4DataType.prefetchDatatype(logger, cid, dataIntKey);
    }

    @Override
    public RecordKaleidoData getRawDataType(ClientId cid, int dataIntKey) throws KaleidoStorageException {
        return Table4DataType.getRawDatatype(logger, cid, dataIntKey);
    }

    @Override
    public List<Operation> getOperationsFromLocalLamport(ClientId cid, int dataIntKey, long lamport)
            throws KaleidoStorageException {
        return Table4History.getOperationsFromLocalLamport(logger, cid, dataIntKey, lamport);
    }

    @Override
    public List<Operation> getOperationsBetweenLocalLamports(ClientId cid, int dataIntKey, long from, long to)
            throws KaleidoStorageException {
        return Table4History.getOperationsBetweenLocalLamports(logger, cid, dataIntKey, from, to);
    }

    @Override
    public List<Operation> getOpQueuePackOpFromLocalLamport(ClientId cid, int dataIntKey, long lamport)
            throws KaleidoStorageException {
        // lamport is not passed on.
        return Table4History.getOpQueuePackOpFromLocalLamport(logger, cid, dataIntKey);
    }

    @Override
    public void deleteOpQueuePackOperations(ClientId cid, int dataIntKey) throws KaleidoStorageException {
        // Removes only the OpQueuePack operations of this data type; its local operations stay.
        Table4History.deleteOpQueuePackOperations(logger, cid.getKey(), dataIntKey);
    }

    @Override
    public String getAllSeqOfLocalOperations(ClientId cid, int dataIntKey) throws KaleidoStorageException {
        // The result comes back as a single String built by Table4History.
        return Table4History.getAllSeqOfLocalOperations(logger, cid, dataIntKey);
    }

    @Override
    public LinkedList<Operation> getLocalOperationsFromSeq(ClientId cid, int dataIntKey, int seq)
            throws KaleidoStorageException {
        // Returns a LinkedList from Table4History, as the interface declares.
        return Table4History.getLocalOperationsFromSeq(logger, cid, dataIntKey, seq);
    }
}
