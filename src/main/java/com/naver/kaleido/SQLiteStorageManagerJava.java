package com.naver.kaleido;

import java.io.File;

/**
 * Storage on the JVM through sqlite-jdbc: one database file per workspace in the given directory,
 * or one in-memory database per workspace when Config's InMemoryStorage is set.
 */
class SQLiteStorageManagerJava extends StorageManager {
    private final File directory;

    SQLiteStorageManagerJava(String databasePassword, File directory) {
        super(databasePassword);
        this.directory = directory;
    }

    private File getFile(String workspace) {
        return new File(directory, getDatabaseName(workspace));
    }

    @Override
    protected SQLiteLogger newLogger(String workspace) {
        // Every ":memory:" connection opens a separate, empty database, so each workspace keeps
        // its own.
        return new SQLiteLoggerJava(inMemory ? "jdbc:sqlite::memory:" : "jdbc:sqlite:" + getFile(workspace).getAbsolutePath());
    }

    @Override
    protected boolean fileExists(String workspace) {
        return getFile(workspace).exists();
    }

    @Override
    protected boolean deleteFiles(String workspace) {
        File file = getFile(workspace);
        // The rollback journal beside the file is removed too; its result is ignored, and only the
        // database file's deletion is reported.
        new File(file.getPath() + "-journal").delete();
        return file.delete();
    }
}
