/*
 * Maps datatype objects to rows of a SQLite DATATYPES table and back, and also inserts client rows
 * into CLIENTS. Every SQL statement is registered once under an "@name" key in a static QueryMap,
 * and each method looks its statement up by that name. Write methods bind values to positional
 * placeholders in the column order the statement lists. Read methods pass an anonymous QueryTask
 * callback to logger.query and return its result through a one-element array, because the callback
 * cannot assign the enclosing method's locals. Loads that need snapshot bytes join DATATYPES with
 * SNAPSHOT on DataIntKey.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataFactory.DataFactory;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivUid.Dtuid;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Table4DataType {
  private static QueryMap queries = new QueryMap();
  static {
    // The static initializer fills the map before any static method of this class can run, so
    // every lookup finds its statement.
    initializeQueries();
  }

  public static void createTable(SQLiteLogger logger) throws KaleidoStorageException {
    // The index is created after the table because it names the table's columns. Both statements
    // use IF NOT EXISTS, so calling this again on an existing database leaves it unchanged.
    logger.execute(queries.get("@create-table"));
    logger.execute(queries.get("@create-index"));
  }

  public static void dropTable(SQLiteLogger logger) throws KaleidoStorageException {
    // This statement has no IF EXISTS, so it fails when the table is absent.
    logger.execute(queries.get("@drop-table"));
  }

  /**
   * Returns the new row's ClientKey.
   */
  public static int insertClient(SQLiteLogger logger, ClientId cid, long createTime, long accessTime, int state)
      throws KaleidoStorageException {
    // Values follow the column order of "@insert-client": ClientNum, Cuid, LocalKey, Owner,
    // OwnerType, CreateTime, AccessTime, State. The row goes into CLIENTS, and the long from
    // insert is narrowed to int.
    return (int)logger.insert(queries.get("@insert-client"), cid.getNum(), cid.getBytesCuid(), cid.getLocalKey(),
        cid.getOwner().toBytes(), cid.getOwnerType().getType(), createTime, accessTime, state);
  }

  public static int insertDatatype(SQLiteLogger logger, int clientKey, KaleidoDataTypeImpl kaleidoData) throws KaleidoStorageException {
    // Twelve values are bound in the column order of "@insert-datatype". DataIntKey is left out,
    // so SQLite assigns it as the INTEGER PRIMARY KEY. The checkpoint's sseq and cseq fill
    // CpLamport and CpSeq.
    return (int)logger.insert(queries.get("@insert-datatype"), clientKey, kaleidoData.getDtuid().toBytes(),
        kaleidoData.getKey(), kaleidoData.getFullType().code, kaleidoData.encodeTypeSpec(),
        kaleidoData.getEpoch(), kaleidoData.getLamport(), kaleidoData.getSeq(), kaleidoData.getFullState().getCode(),
        kaleidoData.getCheckPoint().getSseq(), kaleidoData.getCheckPoint().getCseq(), kaleidoData.getProperty().toBytes(false));
  }

  public static void updateDatatype(SQLiteLogger logger, int dataIntKey, KaleidoDataTypeImpl datatype)
      throws KaleidoStorageException {
    // Rewrites the changeable columns of one row found by its primary key; ClientKey, Key, Type
    // and TypeSpec keep their inserted values. dataIntKey is bound last to match the WHERE
    // placeholder.
    logger.execute(queries.get("@update-datatype"),
        datatype.getDtuid().toBytes(), datatype.getEpoch(), datatype.getLamport(), datatype.getSeq(),
        datatype.getFullState().getCode(), datatype.getCheckPoint().getSseq(), datatype.getCheckPoint().getCseq(), datatype.getProperty().toBytes(false),
        dataIntKey);
  }

  public static void updateDatatypeAttached(SQLiteLogger logger, int clientKey, int state, String key, byte[] dtuid) throws
      KaleidoStorageException {
    // Rows are matched by (ClientKey, Key), not by DataIntKey, so every row of that client with
    // that key gets the new Dtuid and state, whatever its Type.
    logger.execute(queries.get("@update-datatype-attached"),
        dtuid, state, clientKey, key);
  }

  public static void updateCheckPoint(SQLiteLogger logger, int dataIntKey, CheckPoint cp) throws KaleidoStorageException
  {
    // Only the checkpoint pair changes, with sseq in CpLamport and cseq in CpSeq, the same mapping
    // insertDatatype uses.
    logger.execute(queries.get("@update-check-point"),
        cp.getSseq(), cp.getCseq(),
        dataIntKey);
  }

  public static void deleteDatatype(SQLiteLogger logger, int clientKey, String key) throws KaleidoStorageException {
    // Removes every row matching both client and key, so rows of different Types stored under one
    // key are deleted together.
    logger.execute(queries.get("@delete-datatype"), clientKey, key);
  }

  public static void deleteAllDatatypesInClient(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
    logger.execute(queries.get("@delete-all-datatype-in-client"), clientKey);
  }

  /**
   * Builds a datatype object through DataFactory from the current row and pairs it with the row's
   * DataIntKey. It reads only DATATYPES columns, so it works with the plain SELECT * as well as
   * the joined loads. null fills the argument between CpSeq and Property.
   */
  private static SimpleEntry<Integer, KaleidoDataTypeImpl> cursorToDatatype(int clientNum, SQLiteCursor cursor)
      throws KaleidoStorageException
  {
    return new SimpleEntry<>(
        cursor.getInt("DataIntKey"),
        DataFactory.create(clientNum, cursor.getBlob("Dtuid"), cursor.getString("Key"),
            cursor.getByte("Type"), cursor.getBlob("TypeSpec"), cursor.getShort("Epoch"),
            cursor.getLong("Lamport"), cursor.getInt("Seq"), cursor.getInt("State"),
            cursor.getLong("CpLamport"), cursor.getInt("CpSeq"), null, cursor.getBlob("Property")));
  }

  /**
   * Copies the row into a RecordKaleidoData without building a datatype object. Unlike
   * cursorToDatatype it reads the Snapshot column, so the cursor must come from a query joined
   * with SNAPSHOT.
   */
  private static RecordKaleidoData cursorToRawData(int clientNum, SQLiteCursor cursor) {
    return new RecordKaleidoData(
        cursor.getInt("DataIntKey"),
        cursor.getBlob("Dtuid"), cursor.getString("Key"),
        cursor.getByte("Type"), cursor.getBlob("TypeSpec"), cursor.getShort("Epoch"),
        cursor.getLong("Lamport"), clientNum, cursor.getInt("Seq"), cursor.getInt("State"),
        cursor.getLong("CpLamport"), cursor.getInt("CpSeq"), cursor.getBlob("Snapshot"),
        cursor.getBlob("Property"));
  }

  public static void updateOwner(SQLiteLogger logger, final int dataIntKey, final Dtuid owner)
      throws KaleidoStorageException
  {
    // Properties are collected inside the callback and written afterwards, so the UPDATE
    // statements run only once the query has finished.
    List<DataProperty> propList = new ArrayList<>();
    logger.query(new SQLiteLogger.QueryTask() {
      @Override
      public void handle(SQLiteCursor cursor) {
        if (cursor != null) {
          while (cursor.next()) {
            // Each property is decoded with the same false flag used for encoding, gets its owner
            // replaced, and is kept for writing back; its other fields stay as stored.
            DataProperty prop = DataProperty.fromBytes(cursor.getBlob("Property"), false);
            prop.setOwner(owner);
            propList.add(prop);
          }
        }
      }
    }, queries.get("@load-property-with-dataintkey"), dataIntKey);
    // DataIntKey is the primary key, so the query yields at most one row. This loop therefore
    // issues one UPDATE, or none when the key does not exist.
    for (DataProperty prop : propList) {
      logger.execute(queries.get("@update-property"), prop.toBytes(false), dataIntKey);
    }
  }

  @SuppressWarnings("unchecked")
  public static Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(SQLiteLogger logger, final ClientId cid)
      throws KaleidoStorageException {
    // Stays null if the callback receives a null cursor; in that case the caller gets null instead
    // of an empty map.
    final Map<Integer, KaleidoDataTypeImpl>[] ret = new Map[1];
    logger.query(new SQLiteLogger.QueryTask() {
      @Override
      public void handle(SQLiteCursor cursor) throws KaleidoStorageException {
        if (cursor != null) {
          // Keyed by DataIntKey; a client with no rows yields an empty map, not null.
          Map<Integer, KaleidoDataTypeImpl> map = new HashMap<>();
          while (cursor.next()) {
            SimpleEntry<Integer, KaleidoDataTypeImpl> e = cursorToDatatype(cid.getNum(), cursor);
            map.put(e.getKey(), e.getValue());
          }
          ret[0] = map;
        }
      }
    }, queries.get("@prefetch-all-datatypes"), cid.getKey());
    return ret[0];
  }

  public static KaleidoDataTypeImpl prefetchDatatype(SQLiteLogger logger, final ClientId cid, int dataIntKey)
      throws KaleidoStorageException {
    // Stays null when no row matches. Because the query joins SNAPSHOT, a DATATYPES row with no
    // matching snapshot row also gives null.
    final KaleidoDataTypeImpl[] ret = new KaleidoDataTypeImpl[1];
    logger.query(new SQLiteLogger.QueryTask() {
      @Override
      public void handle(SQLiteCursor cursor) throws KaleidoStorageException {
        if (cursor != null) {
          while (cursor.next()) {
            SimpleEntry<Integer, KaleidoDataTypeImpl> e = cursorToDatatype(cid.getNum(), cursor);
            // The key is the primary key, so keeping the last row is the same as keeping the only
            // one, unless SNAPSHOT holds several rows for it.
            ret[0] = e.getValue();
          }
        }
      }
    }, queries.get("@load-datatype-with-dataintkey"), dataIntKey);
    return ret[0];
  }

  public static SimpleEntry<Integer, RecordKaleidoData> loadDatatype(SQLiteLogger logger, ClientId cid, String key)
      throws KaleidoStorageException
  {
    // A wildcard array is used because a generic array cannot be created; the unchecked cast after
    // the query restores the real type.
    final SimpleEntry<?, ?>[] ret = {null};
    logger.query(new SQLiteLogger.QueryTask() {
      @Override
      public void handle(SQLiteCursor cursor) {
        if (cursor != null) {
          int size = 0;
          while (cursor.next()) {
            // The schema does not make (ClientKey, Key) unique; it only indexes it together with
            // Type. For example, one key stored under two Types gives size 2 here and throws,
            // rather than returning an arbitrary row.
            if (++size > 1) {
              throw new RuntimeException("Duplicated data objects are not allowed");
            }
            RecordKaleidoData data = cursorToRawData(cid.getNum(), cursor);
            ret[0] = new SimpleEntry<>(data.dataIntKey, data);
          }
        }
      }
    }, queries.get("@load-datatype"), cid.getKey(), key);
    //noinspection unchecked
    SimpleEntry<Integer, RecordKaleidoData> r = (SimpleEntry<Integer, RecordKaleidoData>)ret[0];
    // null when nothing matches, including a DATATYPES row that has no SNAPSHOT row.
    return r;
  }

  public static RecordKaleidoData getRawDatatype(SQLiteLogger logger, ClientId cid, int dataIntKey)
      throws KaleidoStorageException
  {
    final RecordKaleidoData[] ret = { null };
    logger.query(new SQLiteLogger.QueryTask() {
      @Override
      public void handle(SQLiteCursor cursor) {
        if (cursor != null) {
          int size = 0;
          while (cursor.next()) {
            // With the primary key and a join on it, a second row can come only from several
            // SNAPSHOT rows sharing this DataIntKey.
            if (++size > 1) {
              throw new RuntimeException("Duplicated data objects are not allowed");
            }
            ret[0] = cursorToRawData(cid.getNum(), cursor);
          }
        }
      }
    }, queries.get("@load-datatype-with-dataintkey"), dataIntKey);
    return ret[0];
  }

  /**
   * The column lists in each INSERT and UPDATE fix the order in which the methods above must pass
   * their arguments.
   */
  private static void initializeQueries() {
    // TypeSpec is the only nullable column; DataIntKey, as INTEGER PRIMARY KEY, is the rowid.
    queries.addQuery("@create-table",
        "CREATE TABLE IF NOT EXISTS DATATYPES (\n" +
        "DataIntKey      INTEGER     PRIMARY KEY,\n" +
        "ClientKey       INTEGER     NOT NULL,\n" +
        "Dtuid           BLOB        NOT NULL,\n" +
        "Key             TEXT        NOT NULL,\n" +
        "Type            TINYINT     NOT NULL,\n" +
        "TypeSpec        BLOB,\n" +
        "Epoch           SMALLINT    NOT NULL,\n" +
        "Lamport         BIGINT      NOT NULL,\n" +
        "Seq             INTEGER     NOT NULL,\n" +
        "State           INTEGER     NOT NULL,\n" +
        "CpLamport       BIGINT      NOT NULL,\n" +
        "CpSeq           INTEGER     NOT NULL,\n" +
        "Property        BLOB        NOT NULL)");

    queries.addQuery("@create-index", "CREATE INDEX IF NOT EXISTS idx_client_key_type ON DATATYPES (ClientKey, Key, Type)");

    queries.addQuery("@insert-client", "INSERT INTO CLIENTS (ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
    queries.addQuery("@drop-table", "DROP TABLE DATATYPES");
    queries.addQuery("@insert-datatype", "INSERT INTO DATATYPES (ClientKey, Dtuid, Key, Type, TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Property) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    queries.addQuery("@delete-datatype", "DELETE FROM DATATYPES WHERE ClientKey = ? AND Key = ?");
    queries.addQuery("@delete-all-datatype-in-client", "DELETE FROM DATATYPES WHERE ClientKey = ?");
    queries.addQuery("@update-datatype", "UPDATE DATATYPES SET Dtuid = ?, Epoch = ?, Lamport = ?, Seq = ?, State = ?, CpLamport = ?, CpSeq = ?, Property = ? WHERE DataIntKey = ?");
    queries.addQuery("@update-datatype-attached", "UPDATE DATATYPES SET Dtuid = ?, State = ? WHERE ClientKey = ? AND Key = ?");
    queries.addQuery("@update-check-point", "UPDATE DATATYPES SET CpLamport = ?, CpSeq = ? WHERE DataIntKey = ?");
    queries.addQuery("@prefetch-all-datatypes", "SELECT * FROM DATATYPES WHERE ClientKey = ?");
    // The SELECT lists DATATYPES.DataIntKey explicitly because both joined tables have that
    // column, and an unqualified name would be ambiguous.
    queries.addQuery("@load-datatype",
        "SELECT DATATYPES.DataIntKey, ClientKey, Dtuid, Key, Type, TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Snapshot, Property FROM DATATYPES INNER JOIN SNAPSHOT " +
        "ON DATATYPES.DataIntKey = SNAPSHOT.DataIntKey " +
        "WHERE ClientKey = ? AND Key = ?");
    queries.addQuery("@load-datatype-with-dataintkey",
        "SELECT DATATYPES.DataIntKey, ClientKey, Dtuid, Key, Type, TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Snapshot, Property FROM DATATYPES INNER JOIN SNAPSHOT " +
        "ON DATATYPES.DataIntKey = SNAPSHOT.DataIntKey " +
        "WHERE DATATYPES.DataIntKey = ?");
    queries.addQuery("@load-datatype-with-type",
        "SELECT DATATYPES.DataIntKey, ClientKey, Dtuid, Key, Type, TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Snapshot, Property FROM DATATYPES INNER JOIN SNAPSHOT " +
        "ON DATATYPES.DataIntKey = SNAPSHOT.DataIntKey " +
        "WHERE ClientKey = ? AND Key = ? AND Type = ?");
    queries.addQuery("@load-all-datatype-info-in-client", "SELECT Key, Type, TypeSpec, State FROM DATATYPES WHERE ClientKey = ?");
    // Reads only the property blob, so updateOwner can rewrite the owner without building the
    // whole datatype.
    queries.addQuery("@load-property-with-dataintkey", "SELECT Property FROM DATATYPES WHERE DataIntKey = ?");
    queries.addQuery("@update-property", "UPDATE DATATYPES SET Property = ? WHERE DataIntKey = ?");
  }
}
