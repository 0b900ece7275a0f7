package com.naver.kaleido;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens one database per workspace and keeps it open. A workspace is loaded while any of its clients
 * is active, and a loaded workspace cannot be removed. The platforms supply the database files.
 */
abstract class StorageManager {
    static final Logger log = LoggerFactory.getLogger(StorageManager.class);

    /**
     * Databases are kept in memory only, and are gone when removed or when the process ends.
     */
    protected final boolean inMemory = Config.Kaleido.getInMemoryStorage();
    /**
     * Guarded by this manager's lock. A workspace is opened once, and every caller shares its
     * StorageQueries.
     */
    private final Map<String, StorageQueries> storages = new HashMap<>();

    /**
     * The passphrase cannot encrypt the databases on any platform here: they are stored unencrypted
     * and it is not used.
     */
    protected StorageManager(String databasePassword) {
        if (databasePassword != null && !databasePassword.isEmpty()) {
            log.warn("fileEncryptionPassphrase is not supported by this storage; local data is stored unencrypted.");
        }
    }

    /**
     * A new, not yet initialized session on the workspace's database.
     */
    protected abstract SQLiteLogger newLogger(String workspace);

    protected abstract boolean fileExists(String workspace);

    /**
     * @return true if the database file was deleted
     */
    protected abstract boolean deleteFiles(String workspace);

    /**
     * The same file name for a workspace on every platform, without path separators.
     */
    protected static String getDatabaseName(String workspace) {
        // Hex keeps any name to [0-9a-f] and keeps names apart: "ab" is the bytes 0x61 0x62,
        // giving "kaleido_6162.db".
        return "kaleido_" + Hex.encodeHexString(workspace.getBytes(StandardCharsets.UTF_8)) + ".db";
    }

    /**
     * Opens or creates the workspace's storage; null on failure. Runs under this manager's lock: the
     * schema migration fills static queries that must not be shared by two opens at once.
     */
    synchronized StorageQueries getStorage(String workspace) {
        StorageQueries storage = storages.get(workspace);
        if (storage != null) {
            return storage;
        }
        SQLiteLogger logger = newLogger(workspace);
        try {
            logger.init();
            Table4Schema.createTable(logger);
            // The old CLIENTS table must exist before migrate runs. IF NOT EXISTS leaves an
            // existing table as it is.
            logger.execute(StorageQueries.CREATE_CLIENTS_BEFORE_001);
            // A failed migration leaves its statements half done; the transaction undoes them.
            boolean migrated = false;
            logger.beginTransaction();
            try {
                migrated = Table4Schema.migrate(logger);
            } finally {
                logger.endTransaction(migrated);
            }
            if (!migrated) {
                log.error("Failed to migrate the storage of workspace \"{}\".", workspace);
                logger.close();
                return null;
            }
            Table4DataType.createTable(logger);
            Table4Snapshot.createTable(logger);
        } catch (KaleidoStorageException e) {
            log.error("Failed to open the storage of workspace \"{}\".", workspace, e);
            // A failure to close is dropped so that the open failure stays the one that is logged.
            try {
                logger.close();
            } catch (KaleidoStorageException ignored) {
            }
            return null;
        }
        storage = new StorageQueries(logger);
        // Only a fully migrated storage is cached, so a failed open is tried again on the next
        // call.
        storages.put(workspace, storage);
        return storage;
    }

    /**
     * Opens the workspace's storage if it exists; null otherwise.
     */
    synchronized StorageQueries getStorageIfExist(String workspace) {
        // getStorage takes the same monitor again, which Java allows. The existence check and the
        // open happen as one step.
        return existStorage(workspace) ? getStorage(workspace) : null;
    }

    synchronized boolean existStorage(String workspace) {
        // In memory, a workspace exists only as an open entry in the map.
        return storages.containsKey(workspace) || (!inMemory && fileExists(workspace));
    }

    /**
     * True while a client of the workspace is active.
     */
    boolean isLoaded(String workspace) {
        // Not under this manager's lock; it only reads the active clients.
        for (KaleidoClientImpl client : KaleidoManagerImpl.activeClients.values()) {
            if (client.getWorkspaceKey().equals(workspace)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes and deletes the workspace's storage.
     *
     * @return true if it was deleted
     */
    synchronized boolean removeStorage(String workspace) {
        // The entry is removed before closing, so a failed close still leaves the workspace
        // unloaded.
        StorageQueries storage = storages.remove(workspace);
        if (storage != null) {
            try {
                storage.close();
            } catch (KaleidoStorageException e) {
                log.error("Failed to close the storage of workspace \"{}\".", workspace, e);
            }
        }
        // Closing an in-memory database discards it, so removal counts only if it was open. Files
        // are deleted after their connection is closed.
        return inMemory ? storage != null : deleteFiles(workspace);
    }
}
