/*
 * Carries out SQLiteLogger calls on one android SQLiteDatabase opened by init, either a file on
 * disk or a temporary in-memory database. Queries bind their arguments by position, run, and pass
 * a Cursor wrapper to the task, closing the cursor afterwards; inserts return the new row id. Most
 * calls go through db(), which reopens a closed database first, but endTransaction, close and
 * inTransaction use the field directly. SQLException is rethrown as KaleidoStorageException,
 * carrying the query, file or column where there is one.
 */
package com.naver.kaleido;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

/**
 * SQLiteLogger on an android.database.sqlite database, which is safe across threads by itself; its
 * transactions are bound to the thread that begins them and nest, committing only if none of them
 * rolled back.
 */
class SQLiteLoggerAndroid extends SQLiteLogger {
    private final File file;
    /**
     * Null until init runs; replaced each time db() has to reopen.
     */
    private SQLiteDatabase db;

    /**
     * @param file the database file, or null for an in-memory database
     */
    SQLiteLoggerAndroid(File file) {
        this.file = file;
    }

    @Override
    public void init() throws KaleidoStorageException {
        try {
            if (file == null) {
                // create with a null cursor factory gives an in-memory database, which is lost
                // when it is closed.
                db = SQLiteDatabase.create(null);
            } else {
                // Missing parent directories are created first; mkdirs returning false, as when
                // they already exist, is ignored.
                file.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
            }
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, String.valueOf(file));
        }
    }

    /**
     * The open database: the storage manager keeps its storages for the whole process, so one
     * closed under it is opened again.
     */
    private SQLiteDatabase db() throws KaleidoStorageException {
        // init replaces the field, so for an in-memory database the reopened one starts empty.
        if (!db.isOpen()) {
            init();
        }
        return db;
    }

    @Override
    public long insert(String insertQuery, Object... aArgs) throws KaleidoStorageException {
        try {
            SQLiteStatement statement = db().compileStatement(insertQuery);
            try {
                for (int i = 0; i < aArgs.length; i++) {
                    // Android binds positions from 1, so argument i goes to index i + 1;
                    // bindObjectToProgram picks the bind type from the object's class.
                    DatabaseUtils.bindObjectToProgram(statement, i + 1, aArgs[i]);
                }
                // executeInsert returns the row id of the inserted row; the statement is closed in
                // finally, even when execution throws.
                return statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, insertQuery);
        }
    }

    @Override
    public void query(QueryTask task, String query, final Object... aArgs) throws KaleidoStorageException {
        android.database.Cursor cursor;
        try {
            // The selection arguments are passed as null because binding happens in this factory,
            // which lets each argument keep its own type instead of being bound as a string.
            cursor = db().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public android.database.Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery q) {
                    for (int i = 0; i < aArgs.length; i++) {
                        DatabaseUtils.bindObjectToProgram(q, i + 1, aArgs[i]);
                    }
                    return new android.database.sqlite.SQLiteCursor(driver, editTable, q);
                }
            }, query, null, null);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, query);
        }
        try {
            // The cursor is closed once the task returns or throws, so the task must not keep the
            // wrapper.
            task.handle(new Cursor(cursor));
        } finally {
            cursor.close();
        }
    }

    @Override
    public void execute(String query) throws KaleidoStorageException {
        try {
            db().execSQL(query);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, query);
        }
    }

    @Override
    public void execute(String query, Object... aArgs) throws KaleidoStorageException {
        try {
            // The arguments go to execSQL's bind array; this form is meant for statements that
            // return no rows.
            db().execSQL(query, aArgs);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, query);
        }
    }

    @Override
    public void beginTransaction() throws KaleidoStorageException {
        try {
            // Each beginTransaction on the current thread must be matched by one endTransaction.
            db().beginTransaction();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public void endTransaction(boolean commit) throws KaleidoStorageException {
        try {
            if (commit) {
                // Marking the transaction successful just before it ends is what commits it; with
                // commit false it ends unmarked and is rolled back.
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public void close() throws KaleidoStorageException {
        try {
            // After close, calls that go through db() open the database again with init.
            db.close();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public boolean inTransaction() {
        // Reports whether the current thread has a transaction open on this database.
        return db.inTransaction();
    }

    /**
     * Valid only inside QueryTask.handle; the cursor is closed when it returns.
     */
    static class Cursor implements SQLiteCursor {
        private final android.database.Cursor cursor;

        Cursor(android.database.Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException for a column the query did not
         * select; it is rethrown as KaleidoStorageException naming the column.
         */
        private int column(String column) throws KaleidoStorageException {
            try {
                return cursor.getColumnIndexOrThrow(column);
            } catch (IllegalArgumentException e) {
                throw new KaleidoStorageException(e, column);
            }
        }

        @Override
        public boolean next() throws KaleidoStorageException {
            try {
                return cursor.moveToNext();
            } catch (SQLException e) {
                throw new KaleidoStorageException(e);
            }
        }

        @Override
        public String getString(String column) throws KaleidoStorageException {
            return cursor.getString(column(column));
        }

        @Override
        public int getInt(String column) throws KaleidoStorageException {
            return cursor.getInt(column(column));
        }

        @Override
        public long getLong(String column) throws KaleidoStorageException {
            return cursor.getLong(column(column));
        }

        @Override
        public short getShort(String column) throws KaleidoStorageException {
            return cursor.getShort(column(column));
        }

        @Override
        public byte getByte(String column) throws KaleidoStorageException {
            // Android's Cursor has no getByte, so the short is narrowed and only its low eight
            // bits are kept: a stored 300 reads as 44.
            return (byte) cursor.getShort(column(column));
        }

        @Override
        public byte[] getBlob(String column) throws KaleidoStorageException {
            return cursor.getBlob(column(column));
        }
    }
}
