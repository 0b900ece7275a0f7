/*
 * Keeps one serialized snapshot per data item in a single SNAPSHOT table keyed by DataIntKey,
 * using SQL templates registered in a static QueryMap under the constant keys below. The deletes
 * and the count find a client's data items through the DATATYPES table by ClientKey, so they
 * depend on that table existing.
 */
package com.naver.kaleido;

import com.naver.kaleido.SQLiteLogger.QueryTask;

class Table4Snapshot {

	private static final String CREATE_TABLE = "@create-table";
	private static final String DROP_TABLE = "@drop-table";
	
	private static final String INSERT_SNAPSHOT = "@insert-snapshot";
	
	private static final String DELETE_SNAPSHOT = "@delete-snapshot";
	private static final String DELETE_ALL_SNAPSHOT_IN_CLIENT = "@delete-all-snapshot-in-client";
	private static final String UPDATE_SNAPSHOT = "@update-snapshot";
	private static final String LOAD_SNAPSHOT = "@load-snapshot";

	private static final String COUNT_ALL_SNAPSHOTS_IN_CLIENT = "@count-all-snapshots";

	private static QueryMap queries = new QueryMap();
	
	static {
		initializeQueries();
	}
	
	public static void createTable(SQLiteLogger logger) throws KaleidoStorageException {
		logger.execute( queries.get(CREATE_TABLE) );
	}
	
	public static void dropTable(SQLiteLogger logger) throws KaleidoStorageException {
		logger.execute( queries.get(DROP_TABLE) );
	}
	
	public static int insertSnapshot(SQLiteLogger logger, int dataIntKey, byte[] snapshot) throws KaleidoStorageException {
		// Returns the value of logger.insert narrowed to int; inserting a DataIntKey that already
		// has a row violates the primary key.
		return (int) logger.insert( queries.get(INSERT_SNAPSHOT), dataIntKey, snapshot );
	}

	public static void updateSnapshot(SQLiteLogger logger, int dataIntKey, byte[] snapshot) throws KaleidoStorageException{
		// snapshot is passed before dataIntKey to match SET ? WHERE ?; a key with no row updates
		// nothing.
		logger.execute(queries.get(UPDATE_SNAPSHOT), snapshot, dataIntKey);
	}

	public static void deleteSnapshot(SQLiteLogger logger, int clientKey, String key) throws KaleidoStorageException{
		// Deletes the snapshots of the data items that DATATYPES lists with this Key under the
		// client.
		logger.execute(queries.get(DELETE_SNAPSHOT), clientKey, key);
	}

	public static void deleteAllSnapshotInClient(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
		logger.execute(queries.get(DELETE_ALL_SNAPSHOT_IN_CLIENT), clientKey);
	}

	public static int countAllSnapshotsInClient(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
		// Starts at 0 so a query with no rows returns 0; the count comes from the client's
		// DATATYPES rows, not from SNAPSHOT rows.
		final int[] ret = { 0 };

		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				while(c.next()) {
					ret[0] = c.getInt("COUNT");
				}
			}
		}, queries.get(COUNT_ALL_SNAPSHOTS_IN_CLIENT), clientKey);

		return ret[0];
	}
	
	private static void initializeQueries() {
		queries.addQuery(CREATE_TABLE,
				"CREATE TABLE IF NOT EXISTS SNAPSHOT (\n" +
				"DataIntKey      INTEGER     PRIMARY KEY,\n" +
				"Snapshot        BLOB        NOT NULL\n" +
				")"
		);
		
		queries.addQuery(DROP_TABLE, "DROP TABLE SNAPSHOT");
		
		queries.addQuery(INSERT_SNAPSHOT,
				"INSERT INTO SNAPSHOT (DataIntKey, Snapshot) VALUES (?, ?)"
		);

		queries.addQuery(DELETE_SNAPSHOT,
			"DELETE FROM SNAPSHOT WHERE DataIntKey IN (SELECT DataIntKey FROM DATATYPES WHERE ClientKey = ? AND Key = ?)"
		);

		queries.addQuery(DELETE_ALL_SNAPSHOT_IN_CLIENT,
				"DELETE FROM SNAPSHOT WHERE DataIntKey IN (SELECT DataIntKey FROM DATATYPES WHERE ClientKey = ?)"
		);

		queries.addQuery(UPDATE_SNAPSHOT, "UPDATE SNAPSHOT SET Snapshot = ? WHERE DataIntKey = ?");
		queries.addQuery(LOAD_SNAPSHOT, "SELECT Snapshot FROM SNAPSHOT WHERE DataIntKey = ?");

		queries.addQuery(COUNT_ALL_SNAPSHOTS_IN_CLIENT,
			"SELECT COUNT(DataIntKey) AS COUNT FROM DATATYPES WHERE ClientKey = ?"
		);
	}
	
}
