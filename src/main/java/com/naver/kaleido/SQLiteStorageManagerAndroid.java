package com.naver.kaleido;

import java.io.File;

/**
 * Storage on Android through android.database.sqlite: one database per workspace in the app's
 * database directory, or one in-memory database per workspace when Config's InMemoryStorage is set.
 */
class SQLiteStorageManagerAndroid extends StorageManager {
    private final android.content.Context context;

    SQLiteStorageManagerAndroid(android.content.Context context, String databasePassword) {
        super(databasePassword);
        // The application context is kept because it outlives any activity, so this manager never
        // holds an activity alive.
        this.context = context.getApplicationContext();
    }

    private File getFile(String workspace) {
        return context.getDatabasePath(getDatabaseName(workspace));
    }

    @Override
    protected SQLiteLogger newLogger(String workspace) {
        // In memory, no file is passed, and each workspace gets a database of its own.
        return new SQLiteLoggerAndroid(inMemory ? null : getFile(workspace));
    }

    @Override
    protected boolean fileExists(String workspace) {
        return getFile(workspace).exists();
    }

    @Override
    protected boolean deleteFiles(String workspace) {
        // deleteDatabase also removes the database's journal files along with it.
        return context.deleteDatabase(getDatabaseName(workspace));
    }
}
