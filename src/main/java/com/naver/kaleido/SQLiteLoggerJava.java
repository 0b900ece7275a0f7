/*
 * Carries out SQLiteLogger calls over one JDBC connection opened by init, guarded by a reentrant
 * lock. Plain calls take the lock and release it before they return. beginTransaction keeps the
 * lock held and endTransaction releases it, so each begin needs exactly one end on the same
 * thread, and other threads wait until the outermost transaction ends. depth counts the open
 * levels, and rollbackOnly records whether any level asked not to commit. prepare binds positional
 * arguments for the insert, query and execute paths.
 */
package com.naver.kaleido;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SQLiteLogger on one sqlite-jdbc connection. The connection is shared by the clients of a
 * workspace across threads, so every call holds the lock, and a transaction holds it from
 * beginTransaction to the outermost endTransaction. Nested transactions commit only if none of
 * them rolled back.
 */
class SQLiteLoggerJava extends SQLiteLogger {
    private final String url;
    /**
     * Reentrant, so a thread inside a transaction can still call insert, query and execute, each
     * of which locks again.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private Connection connection;
    /**
     * The number of beginTransaction calls not yet ended; it is read and written only while the
     * lock is held.
     */
    private int depth = 0;
    /**
     * Set when any level ends with commit false; it decides between commit and rollback at the
     * outermost end and is then reset.
     */
    private boolean rollbackOnly = false;

    /**
     * @param url jdbc:sqlite:&lt;path&gt; or jdbc:sqlite::memory:
     */
    SQLiteLoggerJava(String url) {
        this.url = url;
    }

    @Override
    public void init() throws KaleidoStorageException {
        lock.lock();
        try {
            connection = DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, url);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long insert(String insertQuery, Object... aArgs) throws KaleidoStorageException {
        lock.lock();
        try (PreparedStatement ps = prepare(insertQuery, aArgs);
             Statement st = connection.createStatement()) {
            ps.executeUpdate();
            // last_insert_rowid is kept per connection, so it gives the id of the row that ps just
            // inserted.
            try (ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, insertQuery);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void query(QueryTask task, String query, Object... aArgs) throws KaleidoStorageException {
        lock.lock();
        try (PreparedStatement ps = prepare(query, aArgs);
             ResultSet rs = ps.executeQuery()) {
            // The task runs while the lock is held and the result set is open; both end when it
            // returns.
            task.handle(new Cursor(rs));
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, query);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void execute(String query) throws KaleidoStorageException {
        lock.lock();
        try (Statement st = connection.createStatement()) {
            st.execute(query);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, query);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void execute(String query, Object... aArgs) throws KaleidoStorageException {
        lock.lock();
        try (PreparedStatement ps = prepare(query, aArgs)) {
            ps.execute();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, query);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void beginTransaction() throws KaleidoStorageException {
        lock.lock();
        try {
            if (depth == 0) {
                // Only the outermost level turns autocommit off; inner levels only add to the
                // count.
                connection.setAutoCommit(false);
            }
            depth++;
        } catch (SQLException e) {
            // The lock taken above is released on failure, because no endTransaction will follow.
            lock.unlock();
            throw new KaleidoStorageException(e);
        }
    }

    @Override
    public void endTransaction(boolean commit) throws KaleidoStorageException {
        try {
            // For example begin, begin, end(false), end(true): depth goes 2, 1, 0 and rollbackOnly
            // stays true, so the outermost end rolls back.
            rollbackOnly |= !commit;
            if (--depth == 0) {
                try {
                    if (rollbackOnly) {
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                } finally {
                    // The flag is reset and autocommit restored even if commit or rollback throws,
                    // so the next transaction starts from the default state.
                    rollbackOnly = false;
                    connection.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        } finally {
            // Each end releases the hold count its begin added; calling it without a matching
            // begin makes unlock throw IllegalMonitorStateException.
            lock.unlock();
        }
    }

    @Override
    public void close() throws KaleidoStorageException {
        lock.lock();
        try {
            connection.close();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean inTransaction() {
        // Another thread sees false even while a transaction is open, because it does not hold the
        // lock.
        return lock.isHeldByCurrentThread() && depth > 0;
    }

    private PreparedStatement prepare(String query, Object... aArgs) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(query);
        for (int i = 0; i < aArgs.length; i++) {
            // sqlite-jdbc binds a Byte through its text, so it is bound as an integer here.
            if (aArgs[i] instanceof Byte) {
                ps.setInt(i + 1, (Byte) aArgs[i]);
            } else {
                // JDBC parameter indexes start at 1; setObject lets the driver pick the SQL type
                // from the object's class.
                ps.setObject(i + 1, aArgs[i]);
            }
        }
        return ps;
    }

    /**
     * Valid only inside QueryTask.handle; the result set is closed when it returns.
     */
    static class Cursor implements SQLiteCursor {
        private final ResultSet rs;

        Cursor(ResultSet rs) {
            this.rs = rs;
        }

        @Override
        public boolean next() throws KaleidoStorageException {
            try {
                return rs.next();
            } catch (SQLException e) {
                throw new KaleidoStorageException(e);
            }
        }

        @Override
        public String getString(String column) throws KaleidoStorageException {
            try {
                return rs.getString(column);
            } catch (SQLException e) {
                throw new KaleidoStorageException(e, column);
            }
        }

        @Override
        public int getInt(String column) throws KaleidoStorageException {
            try {
                return rs.getInt(column);
            } catch (SQLException e) {
                throw new KaleidoStorageException(e, column);
            }
        }

        @Override
        public long getLong(String column) throws KaleidoStorageException {
            try {
                return rs.getLong(column);
            } catch (SQLException e) {
                throw new KaleidoStorageException(e, column);
            }
        }

        @Override
        public short getShort(String column) throws KaleidoStorageException {
            try {
                return rs.getShort(column);
            } catch (SQLException e) {
                throw new KaleidoStorageException(e, column);
            }
        }

        @Override
        public byte getByte(String column) throws KaleidoStorageException {
            try {
                return rs.getByte(column);
            } catch (SQLException e) {
                throw new KaleidoStorageException(e, column);
            }
        }

        @Override
        public byte[] getBlob(String column) throws KaleidoStorageException {
            // sqlite-jdbc does not support ResultSet.getBlob; getBytes reads the same value.
            try {
                return rs.getBytes(column);
            } catch (SQLException e) {
                throw new KaleidoStorageException(e, column);
            }
        }
    }
}
