/*
 * Stores and reads the operation history of data items in a per-client SQLite table, with one row
 * per operation keyed by (DataIntKey, LocalLamport) and the serialized operation kept in Snapshot.
 * Each method looks up a SQL template in the shared static QueryMap by the client key, and these
 * templates name a HISTORY_%s table; the method then runs the template through the given
 * SQLiteLogger. Writes go through insertOperation. Reads pass an anonymous QueryTask whose handle
 * callback fills a one-element array, and the method returns that array's entry. Local operations
 * are stored with ClientNum set to Integer.MIN_VALUE and get the caller's client number back when
 * cursorToOperation decodes them.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.SQLiteLogger.QueryTask;

class Table4History {
	
	/**
	 * Filled once by the static initializer below; each public method looks up its SQL here, so
	 * the initializer must run before any query lookup.
	 */
	private static QueryMap queries = new QueryMap();
	
	static {
		initializeQueries();
	}
	
	public static void createTable(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
		// Uses IF NOT EXISTS, so calling this again for the same client key leaves an existing
		// table and its rows untouched.
		logger.execute(queries.get("@create-table", clientKey));
	}
	
	public static void dropTable(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
		// Plain DROP TABLE without IF EXISTS, so calling it for a client whose table was never
		// created fails in the database.
		logger.execute(queries.get("@drop-table", clientKey));
	}
	
	// remote operation은 받은 localLamport와 ClientNum을 그대로 저장한다.
	public static void insertRemoteOperation(SQLiteLogger logger, int clientKey, int dataIntKey, Operation op)
			throws KaleidoStorageException {
		// The received local lamport becomes the row's LocalLamport key, so two remote operations
		// that carry the same local lamport for one data item collide on the primary key.
		insertOperation
		(
			logger, clientKey, dataIntKey, op.getLocalLamport()
			, op.getEpoch(), op.getLamport(), op.getClientNum(), op.getSeq(), op.getType().getCode(), op.toBytes()
		);
	}
	
	// local operation은 lamport를 localLamport로 쓰고, ClientNum에 Integer.MIN_VALUE를 넣어 local임을 표시한다.
	public static void insertLocalOperation(SQLiteLogger logger, int clientKey, int dataIntKey, Operation op)
			throws KaleidoStorageException {
		// Lamport fills both LocalLamport and Lamport; the MIN_VALUE ClientNum is the value that
		// getLocalOperationsFromSeq and getAllSeqOfLocalOperations filter on.
		insertOperation
		(
			logger, clientKey, dataIntKey, op.getLamport()
			, op.getEpoch(), op.getLamport(), Integer.MIN_VALUE, op.getSeq(), op.getType().getCode(), op.toBytes()
		);
	}
	
	// 한개 삭제
	public static void deleteOperation(SQLiteLogger logger, int clientKey, int dataIntKey, long localLamport)
			throws KaleidoStorageException {
		// Removes at most one row, since DataIntKey and LocalLamport together form the primary
		// key.
		logger.execute(queries.get("@delete-operation", clientKey), dataIntKey, localLamport);
	}
	
	private static void insertOperation(
		SQLiteLogger logger, int clientKey, int dataIntKey, long localLamport,
		short epoch, long lamport, int clientNum, int seq, byte type, byte[] bytes
	) throws KaleidoStorageException {
		// Argument order must match the column list of @insert-operation: DataIntKey,
		// LocalLamport, Epoch, Lamport, ClientNum, Seq, Type, Snapshot.
		logger.execute(
			queries.get("@insert-operation", clientKey), dataIntKey, localLamport,
			epoch, lamport, clientNum, seq, type, bytes);
	}
	
	// 해당 datatype의 모든 operation을 Seq 순으로 가져온다.
	public static List<Operation> getAllOperationsOfDatatype(SQLiteLogger logger, ClientId cid, int dataIntKey)
			throws KaleidoStorageException {
		// A one-element array holds the result because the anonymous QueryTask cannot assign a
		// local variable. If the cursor is null the entry stays null and the method returns null,
		// while a query with no rows returns an empty list.
		final List<Operation>[] ret = new List[1];
		
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					List<Operation> opList = new ArrayList<Operation>();
					
					while(c.next()) {
						// LocalLamport is not copied onto these operations, unlike in
						// transformListOfOperations.
						opList.add( cursorToOperation(cid.getNum(), c) );
					}
					
					ret[0] = opList;
				}
			}
		}, queries.get( "@get-all-operations-of-kaleidodata", cid.getKey() ), dataIntKey );
		
		return ret[0];
	}
	
	public static LinkedList<Operation> getLocalOperationsFromSeq(SQLiteLogger logger, ClientId cid, int dataIntKey, int seq)
			throws KaleidoStorageException {
		final LinkedList<Operation>[] ret = new LinkedList[1];
		
		// Passing Integer.MIN_VALUE as the ClientNum parameter limits the rows to operations
		// stored by insertLocalOperation, and Seq >= seq makes the lower bound inclusive; a null
		// cursor leaves the result null.
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					LinkedList<Operation> opList = new LinkedList<Operation>();
					
					while(c.next()) {
						opList.add( cursorToOperation(cid.getNum(), c) );
					}
					
					ret[0] = opList;
				}
			}
		}, queries.get( "@get-local-operations-from-seq", cid.getKey() ), dataIntKey, Integer.MIN_VALUE, seq );
		
		return ret[0];
	}
	
	public static List<Operation> getOpQueuePackOpFromLocalLamport(SQLiteLogger logger, ClientId cid, int dataIntKey)
			throws KaleidoStorageException {
		final List<Operation>[] ret = new List[1];
		
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					// transformListOfOperations fits here because this query also selects
					// LocalLamport. Rows are ordered by LocalLamport descending, so the newest
					// Type 6 operation comes first.
					ret[0] = transformListOfOperations(cid.getNum(), c);
				}
			}
		}, queries.get( "@get-opqueuepack-operations", cid.getKey() ), dataIntKey );
		
		return ret[0];
	}
	
	// 주어진 local lamport보다 큰 operation들에 대해 가져옴
	public static List<Operation> getOperationsFromLocalLamport(SQLiteLogger logger, ClientId cid, int dataIntKey, long localLamport)
			throws KaleidoStorageException {
		final List<Operation>[] ret = new List[1];
		
		// The lower bound is exclusive: with localLamport 10, a row at 10 is skipped and rows at
		// 11 and 12 come back in that order, each with its LocalLamport restored.
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					ret[0] = transformListOfOperations(cid.getNum(), c);
				}
			}
		}, queries.get( "@get-operations-from-local-lamport", cid.getKey() ), dataIntKey, localLamport);
		
		return ret[0];
	}
	
	public static List<Operation> getOperationsBetweenLocalLamports(
		SQLiteLogger logger, ClientId cid, int dataIntKey, long from, long to
	) throws KaleidoStorageException {
		final List<Operation>[] ret = new List[1];
		
		// Both bounds are exclusive, so from 5 and to 9 yields rows 6, 7 and 8. The query does not
		// select LocalLamport, so these operations do not get it set here.
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					List<Operation> opList = new ArrayList<Operation>();
					
					while(c.next()) {
						opList.add( cursorToOperation(cid.getNum(), c) );
					}
					
					ret[0] = opList;
				}
			}
		}, queries.get( "@get-operations-between-local-lamports", cid.getKey() ), dataIntKey, from, to);
		
		return ret[0];
	}
	
	// local operation들의 Seq를 오름차순으로 읽어, 연속된 구간들을 "[ a~b c~d ]" 형태의 문자열로 만든다.
	public static String getAllSeqOfLocalOperations(SQLiteLogger logger, ClientId cid, int dataIntKey)
			throws KaleidoStorageException {
		final String[] ret = new String[1];
		
		// Only local rows are read, because Integer.MIN_VALUE is passed as the ClientNum
		// parameter.
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("[ ");
					
					boolean start = true;
					int current = Integer.MIN_VALUE;
					int previous = Integer.MIN_VALUE;
					
					while(c.next()) {
						current = c.getInt("Seq");
						
						if(start) {
							// Each Seq is printed minus Integer.MIN_VALUE; for Seq values
							// MIN_VALUE+1, +2, +3 and +7 the output is "[ 1~3 7~7 ]".
							sb.append(current - Integer.MIN_VALUE).append("~");
							start = false;
						}
						
						else {
							// A gap closes the open range with the previous value and opens a new
							// one at the current value; consecutive values only advance previous.
							if(previous + 1 != current) {
								sb.append(previous - Integer.MIN_VALUE).append(" ").append(current - Integer.MIN_VALUE).append("~");
							}
						}
						
						previous = current;
					}
					
					// Closes the last range; with no rows, current is still MIN_VALUE and the
					// result is "[ 0 ]".
					sb.append(current - Integer.MIN_VALUE).append(" ]");
					
					ret[0] = sb.toString();
				}
			}
		}, queries.get( "@get-all-seq-of-local-operations", cid.getKey() ), dataIntKey, Integer.MIN_VALUE );
		
		return ret[0];
	}
	
	public static int getMaxSeq(SQLiteLogger logger, ClientId cid, int dataIntKey)
			throws KaleidoStorageException {
		// If the cursor is null or returns no row, ret[0] keeps its default 0; with several rows
		// the last one wins.
		final int[] ret = new int[1];
		
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					while(c.next()) {
						ret[0] = c.getInt("MaxSeq");
					}
				}
			}
		}, queries.get( "@get-max-seq-of-kaleidodata", cid.getKey() ), dataIntKey);
		
		return ret[0];
	}
	
	// LocalLamport의 최소값을 구한다.
	public static long getMinLocalLamport(SQLiteLogger logger, ClientId cid, int dataIntKey)
			throws KaleidoStorageException {
		// Same pattern as getMaxSeq: 0 is returned when no row is read.
		final long[] ret = new long[1];
		
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					while(c.next()) {
						ret[0] = c.getLong("MinLocalLamport");
					}
				}
			}
		}, queries.get( "@get-min-localLamport", cid.getKey() ), dataIntKey);
		
		return ret[0];
	}
	
	/**
	 * Only suits queries that select LocalLamport as well as ClientNum and Snapshot, since the
	 * column is read from every row.
	 */
	private static List<Operation> transformListOfOperations(int clientNum, SQLiteCursor c) {
		List<Operation> ret = new ArrayList<Operation>();
		
		while(c.next()) {
			Operation op = cursorToOperation(clientNum, c);
			op.setLocalLamport( c.getLong("LocalLamport") );
			ret.add(op);
		}
		
		return ret;
	}
	
	private static Operation cursorToOperation(int localClientNum, SQLiteCursor c) {
		// The operation's own client number comes from the decoded Snapshot; the ClientNum column
		// matters here only as the local marker.
		int clientNum = c.getInt("ClientNum");
		Operation op = Operation.decode( c.getBlob("Snapshot") );
		
		// local operation(ClientNum = MIN_VALUE)의 Client를 local Client로 바꿔줌
		if(clientNum == Integer.MIN_VALUE) {
			op.setClientNum(localClientNum);
		}
		
		return op;
	}
	
	public static int count(SQLiteLogger logger, int clientKey, int dataIntKey)
			throws KaleidoStorageException {
		// Returns 0 if the cursor is null.
		final int[] ret = new int[1];
		
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					while(c.next()) {
						ret[0] = c.getInt("count");
					}
				}
			}
		}, queries.get( "@count-operations", clientKey ), dataIntKey);
		
		return ret[0];
	}
	
	// OpQueuePack(Type = 6) operation들을 삭제한다.
	public static void deleteOpQueuePackOperations(SQLiteLogger logger, int clientKey, int dataIntKey)
			throws KaleidoStorageException {
		// Every row of this data item whose Type is 6 is removed, whatever its ClientNum.
		logger.execute( queries.get("@delete-opqueuepack-operations", clientKey), dataIntKey );
	}
	
	// 해당 datatype의 history operation들을 모두 삭제한다.
	public static void deleteAllOperations(SQLiteLogger logger, int clientKey, int dataIntKey)
			throws KaleidoStorageException {
		logger.execute( queries.get("@delete-all-operations", clientKey), dataIntKey );
	}
	
	// CREATE operation들의 owner를 cid의 owner로 바꿔 snapshot을 다시 저장한다.
	public static void updateOwnerOfCreateOperation(SQLiteLogger logger, final ClientId cid, int dataIntKey)
		throws KaleidoStorageException {
		// Operations are collected inside the query callback and written back only after the query
		// returns, so the updates run outside the cursor loop.
		final List<CreateOperation> copList = new ArrayList<CreateOperation>();
		
		logger.query(new QueryTask() {
			
			@Override
			public void handle(SQLiteCursor c) {
				if(c != null) {
					while(c.next()) {
						// The cast relies on the query filtering on the code of
						// OperationType.CREATE.
						CreateOperation cop = (CreateOperation) cursorToOperation(cid.getNum(), c);
						DataProperty prop = cop.getProperty();
						// The owner is replaced on the decoded property and set back, so the new
						// owner goes into the bytes that toBytes produces below.
						prop.setOwner( cid.getOwner() );
						cop.setProperty(prop);
						copList.add(cop);
					}
				}
			}
		}, queries.get(
			"@get-create-operations", cid.getKey()
		), OperationType.CREATE.getCode(), dataIntKey);
		
		if(copList.size() == 0) {
			return;
		}
		
		for(CreateOperation cop : copList) {
			// Each row is rewritten in place, matched by DataIntKey and the operation's local
			// lamport; other columns keep their values.
			logger.execute(queries.get(
				"@update-snapshot", cid.getKey()
			), cop.toBytes(), dataIntKey, cop.getLocalLamport());
		}
	}
	
	
	
	
	
	private static void initializeQueries() {
		// The primary key (DataIntKey, LocalLamport) requires LocalLamport to be unique within one
		// data item's history.
		queries.addQuery("@create-table", 
			"CREATE TABLE IF NOT EXISTS HISTORY_%s (\n" +
			"DataIntKey     INTEGER     NOT NULL,\n" +
			"LocalLamport   BIGINT      NOT NULL,\n" +
			"Epoch          SMALLINT    NOT NULL,\n" +
			"Lamport        BIGINT      NOT NULL,\n" +
			"ClientNum      INTEGER     NOT NULL,\n" +
			"Seq            INTEGER     NOT NULL,\n" +
			"Type           INTEGER     NOT NULL,\n" +
			"Snapshot       BLOB,\n" +
			"PRIMARY KEY (DataIntKey, LocalLamport)" +
			")"
		);
		
		queries.addQuery("@drop-table", "DROP TABLE HISTORY_%s");
		
		queries.addQuery("@insert-operation", "INSERT INTO HISTORY_%s(DataIntKey, LocalLamport, Epoch, Lamport, ClientNum, Seq, Type, Snapshot) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
		
		queries.addQuery("@get-all-operations-of-kaleidodata",
			"SELECT * FROM HISTORY_%s WHERE DataIntKey = ? ORDER BY Seq ASC");
		
		queries.addQuery("@get-operations-from-local-lamport",
			"SELECT ClientNum, LocalLamport, Snapshot FROM HISTORY_%s WHERE DataIntKey = ? AND LocalLamport > ? ORDER BY LocalLamport ASC");
		
		queries.addQuery("@get-opqueuepack-operations",
			"SELECT ClientNum, Snapshot, LocalLamport FROM HISTORY_%s WHERE DataIntKey = ? AND Type = 6 ORDER BY LocalLamport DESC");
		
		queries.addQuery("@delete-opqueuepack-operations",
			"DELETE FROM HISTORY_%s WHERE DataIntKey = ? AND TYPE = 6");
			
		queries.addQuery("@get-max-seq-of-kaleidodata",
			"SELECT MAX(Seq) as MaxSeq FROM HISTORY_%s WHERE DataIntKey = ?");
		
		queries.addQuery("@get-operations-between-local-lamports",
			"SELECT ClientNum, Snapshot FROM HISTORY_%s WHERE DataIntKey = ? AND LocalLamport > ? AND LocalLamport < ? ORDER BY LocalLamport ASC");
		
		queries.addQuery("@get-local-operations-from-seq",
			"SELECT ClientNum, Snapshot FROM HISTORY_%s WHERE DataIntKey = ? AND ClientNum = ? AND Seq >= ? ORDER BY Seq ASC");
		
		queries.addQuery("@count-operations",
			"SELECT COUNT(*) AS count FROM HISTORY_%s WHERE DataIntKey = ?");
		
		queries.addQuery("@delete-operation",
			"DELETE from HISTORY_%s WHERE DataIntKey = ? AND LocalLamport = ?");
		
		queries.addQuery("@delete-all-operations",
			"DELETE from HISTORY_%s WHERE DataIntKey = ?");
		
		queries.addQuery("@get-create-operations",
			"SELECT * FROM HISTORY_%s WHERE Type = ? AND DataIntKey = ?");
		
		queries.addQuery("@update-snapshot", "UPDATE HISTORY_%s SET Snapshot = ? WHERE DataIntKey = ? AND LocalLamport = ?");
		
		queries.addQuery("@get-min-localLamport",
			"SELECT MIN(LocalLamport) as MinLocalLamport FROM HISTORY_%s WHERE DataIntKey = ?");
			
		queries.addQuery("@get-all-seq-of-local-operations",
			"SELECT Seq FROM HISTORY_%s WHERE DataIntKey = ? AND ClientNum = ? ORDER BY Seq ASC");
	}
	
}
