/*
 * Declares the database operations that subclasses provide: setup, insert, query, execute,
 * transactions and close. Every operation but inTransaction can throw KaleidoStorageException.
 */
package com.naver.kaleido;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SQLiteLogger {
	static final Logger log = LoggerFactory.getLogger(SQLiteLogger.class);

    /**
     * Callback through which query hands the caller a SQLiteCursor; handle may throw a storage
     * exception.
     */
    interface QueryTask {
        void handle(SQLiteCursor cursor) throws KaleidoStorageException;
    }

	public abstract void init() throws KaleidoStorageException;
	public abstract long insert(final String insertQuery, final Object... aArgs) throws KaleidoStorageException;
	public abstract void query(final QueryTask task,final String query,final Object... aArgs) throws KaleidoStorageException;
	public abstract void execute(final String query) throws KaleidoStorageException;
	public abstract void execute(final String query,final Object... aArgs) throws KaleidoStorageException;
	public abstract void beginTransaction() throws KaleidoStorageException;
	/**
	 * The commit flag decides whether the work since beginTransaction is committed.
	 */
	public abstract void endTransaction(final boolean commit) throws KaleidoStorageException;
    public abstract void close() throws KaleidoStorageException;
    public abstract boolean inTransaction();

}
