/*
 * Tracks and applies schema migrations for the local SQLite store through a SCHEMA_VERSION table
 * that holds the names of applied migration scripts. migrate reads the most recently recorded
 * script and skips the ordered migration entries up to and including it. For each later entry it
 * runs the entry's Runnable to refill the shared migrationQueries map, executes those queries, and
 * records the script name with the current time. A failed query or record stops the run and makes
 * migrate return false, and entries recorded before the failure stay recorded.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.SQLiteLogger.QueryTask;

class Table4Schema {
	
	/**
	 * The anonymous subclass's enclosing class is Table4Schema, so the logger is named for this
	 * class.
	 */
	static final Logger log = LoggerFactory.getLogger( new Object(){}.getClass().getEnclosingClass() );
	
	private static QueryMap queries = new QueryMap();
	
	// 이건 new version으로 migrate할 때, 자기 class migration내에서만 사용할 queries... 밖에서 사용하면 안됨..
	private static QueryMap migrationQueries = new QueryMap();
	
	static {
		initializeQueries();
	}
	
	public static void createTable(SQLiteLogger logger) throws KaleidoStorageException {
		logger.execute(queries.get("@create-table"));
	}
	
	// schema 관해서는 true면 둘 동일 상태. false면 migration(record포함) 실패.
	public static boolean migrate(SQLiteLogger logger) throws KaleidoStorageException {
		boolean migrated = false;
		LinkedHashMap<String, Runnable> migrationMap = getMigrationMap();
		
		String lastScript = getLastScript(logger);
		// No recorded script means a fresh SCHEMA_VERSION table, so every migration runs from the
		// first entry.
		boolean runMigration = lastScript == null ? true : false;
		
		Iterator<Entry<String, Runnable>> itr = migrationMap.entrySet().iterator();
		
		while(itr.hasNext()) {
			Entry<String, Runnable> entry = itr.next();
			String script = entry.getKey();
			
			// Order matters here: the Runnable must fill migrationQueries before
			// migrateForQueryMap reads it.
			if(runMigration) {
				entry.getValue().run(); // migrationQueries를 채워줌
				
				// migrationQueries를 실행하고 script를 기록한다. 둘 중 하나라도 실패하면 false.
				if(migrateForQueryMap(logger) && record(logger, script)) {
					// no op
				}
				
				else return migrated;
			}
			
			else {
				// Once the last recorded script is reached, only the entries after it run. With
				// entry 001 already recorded, nothing runs and true is returned. If lastScript
				// matches no key, no entry runs and true is still returned.
				if(lastScript.equals(script)) {
					runMigration = true;
				}
			}
		}
		
		migrated = true;
		return migrated;
	}
	
	// migrationQueries에 있는 query들을 차례로 실행한다. 실패하면 false.
	private static boolean migrateForQueryMap(SQLiteLogger logger) {
		boolean success = false;
		
		try {
			// Any exception ends the loop, so queries after the failing one are not run and
			// earlier ones are not undone here.
			for(String query : migrationQueries.getAllQueries()) {
				logger.execute(query);
			}
			
			success = true;
		}
		
		catch(Exception e) {
			log.error("A migration query failed.", e);
		}
		
		return success;
	}
	
	// true는 문제 없이 기록한 경우, false는 기록을 못한 경우. throw를 하지 않는다.
	private static boolean record(SQLiteLogger logger, String script) {
		boolean success = true;
		
		try {
			// The time is in milliseconds since the epoch; ID is assigned by the INTEGER PRIMARY
			// KEY column, which getLastScript orders by.
			logger.insert(queries.get("@record"), script, new Date().getTime());
		}
		
		catch(Exception e) {
			success = false;
		}
		
		return success;
	}
	
	private static String getLastScript(SQLiteLogger logger) throws KaleidoStorageException {
		final List<String> lastScripts = new ArrayList<String>();
		
		logger.query(new QueryTask() {
			@Override
			public void handle(SQLiteCursor c) {
				// Only the first row is read; the query already limits the result to the highest
				// ID.
				if(c != null && c.next()) {
					lastScripts.add( c.getString("Script") );
				}
			}
		}, queries.get("@get-last-script"));
		
		return lastScripts.size() > 0 ? lastScripts.get(0) : null;
	}
	
	private static LinkedHashMap<String, Runnable> getMigrationMap() {
		LinkedHashMap<String, Runnable> map = new LinkedHashMap<String, Runnable>();
		// The LinkedHashMap's insertion order is the order migrations run in, so later scripts
		// must be added after 001.
		map.put("queries/migrations/001.sql", initializeMigration001());
		
		return map;
	}
	
	private static void initializeQueries() {
		queries.addQuery("@create-table",
			"CREATE TABLE IF NOT EXISTS SCHEMA_VERSION (\n" +
			"ID               INTEGER     PRIMARY KEY,\n" +
			"Script           VARCHAR     NOT NULL,\n" +
		    "InstalledOn      BIGINT      NOT NULL)"
		);
		
		queries.addQuery("@record", "INSERT INTO SCHEMA_VERSION (Script, InstalledOn) VALUES (?, ?)");
		queries.addQuery("@get-last-script", "SELECT Script FROM SCHEMA_VERSION ORDER BY ID DESC LIMIT 1");
	}
	
	
	
	// -----------------------------------------------------------------------------------------
	//                                 Queries for migration
	// -----------------------------------------------------------------------------------------
	
	
	
	private static Runnable initializeMigration001() {
		return new Runnable() {
			
			@Override
			public void run() {
				// Clears the map first so that queries from an earlier migration are not executed
				// again.
				if(migrationQueries != null) {
					migrationQueries.clear();
					
					// Renaming keeps the old rows available to copy into the recreated CLIENTS
					// table.
					migrationQueries.addQuery("@alter-table",
						"ALTER TABLE CLIENTS RENAME TO CLIENTS_ORIG;");
					
					// CLIENTS table을 OwnerType column을 포함해 다시 만들기
					migrationQueries.addQuery("@create-table",
						"CREATE TABLE IF NOT EXISTS CLIENTS (\n" + 
						"ClientKey      INTEGER     PRIMARY KEY,\n" +
						"ClientNum      INTEGER     NOT NULL,\n" +
						"Cuid           BLOB        NOT NULL,\n" +
						"LocalKey       VARCHAR     UNIQUE,\n" +
						"Owner          BLOB        NULL,\n" +
						"OwnerType      VARCHAR     NOT NULL,\n" +
						"CreateTime     BIGINT      NOT NULL,\n" +
						"AccessTime     BIGINT      NULL,\n" +
						"State          INTEGER     NOT NULL);"
					);
					
					// CLIENT에 데이터 옮기기. Anonymous 값에 따라 OwnerType을 정한다.
					migrationQueries.addQuery("@insert-client-non-anonymous",
						"INSERT INTO CLIENTS(ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State)\n" + 
						"        SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, 'normal' as OwnerType, CreateTime, AccessTime, State\n" + 
						"        FROM CLIENTS_ORIG\n" + 
						"        WHERE Anonymous == 0;"
					);
					
					migrationQueries.addQuery("@insert-client-anonymous",
						"INSERT INTO CLIENTS(ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State)\n" + 
						"        SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, 'anonymous' as OwnerType, CreateTime, AccessTime, State\n" +
						"        FROM CLIENTS_ORIG\n" + 
						"        WHERE Anonymous == 1;"
					);
					
					// 원래 CLIENTS 테이블 삭제.
					migrationQueries.addQuery("@drop-table", "DROP TABLE CLIENTS_ORIG;");
				}
			}
		};
	}
	
}
