/*
 * Keeps process-wide static state for client management: the platform context, the storage manager
 * obtained from it, and a map of active clients keyed by the workspace key followed by the SHA-256
 * hash of the client name. init must run first; the other entry points call checkInit, which
 * throws until a context is set. doGetClient returns a cached client or builds one from a stored
 * or newly created client id, while removeClient and the delete methods consult the same map so
 * that storage of a client in use is not removed. Both methods that change the map, doGetClient
 * and removeClient, are synchronized on the class.
 */
package com.naver.kaleido;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class KaleidoManagerImpl {

    /**
     * The anonymous subclass's enclosing class resolves to KaleidoManagerImpl, so the logger is
     * named after this class.
     */
    static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private static Context context;
    static final Map<String, KaleidoClientImpl> activeClients = new HashMap<>();
    private static StorageManager storageManager;

    /**
     * Only the first call loads the config and builds the storage manager; a later call just
     * replaces the context, so a passphrase given then is ignored. Config load failures are logged
     * and initialization continues.
     */
    protected static <C extends Context> void init(C ctx, String databasePassword) {
        log.info("KaleidoManager.init =======================================================================================================>");

        if (context != null) {
            context = ctx;
        } else {
            context = ctx;
            try {
                Config.load(Config.class, context.getConfig());
            } catch (UnsupportedEncodingException e) {
                log.error("[KALEIDO] Could not loaded a configuration.", e);
            } catch (IllegalAccessException e) {
                log.error("[KALEIDO] Could not loaded a configuration.", e);
            }
            storageManager = context.getStorageManager(databasePassword);
        }
    }

    protected static synchronized KaleidoClient doGetClient(Authentication auth, String workspaceKey, String clientName) {
        KaleidoClientImpl impl = null;

        checkInit();

        PrivAuthentication privAuthentication = PrivAuthentication.create(auth, workspaceKey);
        // The name is hashed before use, so both the map key and the stored client record are
        // looked up by the hash, never by the raw name.
        String localKey = PrivTransform.Transform.sha256(clientName);
        String clientKey = getKeyForClient(workspaceKey, localKey);
        KaleidoClientImpl client = activeClients.get(clientKey);

        // A cached client is returned only if the given authentication matches its owner type; a
        // mismatch throws rather than returning null.
        if (client != null) {
            boolean valid = AuthValidator.checkAuthType(client.getClientId().getOwnerType(), auth);
            if (!valid) throw new KaleidoRuntimeException("improper authentication is set.");

            impl = client;
        } else {

            StorageQueries storageQueries = getStorage(workspaceKey);
            // When no storage is available for the workspace, impl stays null and the caller gets
            // null.
            if (storageQueries != null) {
                RecordClient record;
                try {
                    record = storageQueries.loadClient(localKey);
                } catch (KaleidoStorageException e) {
                    log.error("Failed to get Client.", e);
                    return impl;
                }
                ClientId clientId;
                // With no stored record, a new local id is made from the hashed name and the owner
                // type of the given authentication; a stored record must instead pass the same
                // owner-type check as a cached client.
                if (record == null) {
                    clientId = ClientId.createLocal(localKey, auth.getOwnerType());
                } else {
                    clientId = record.getClientId();
                    boolean valid = AuthValidator.checkAuthType(clientId.getOwnerType(), auth);
                    if (!valid) throw new KaleidoRuntimeException("improper authentication is set.");
                }
                KaleidoClientImpl newClient = new KaleidoClientImpl(clientId, privAuthentication, workspaceKey, storageQueries);
                // The new client is cached and returned only if its init succeeds; otherwise null
                // is returned and the next call tries again.
                if (newClient.init()) {
                    activeClients.put(clientKey, newClient);
                    impl = newClient;
                }
            }
        }

        return impl;
    }

    static Class getInitializedClass() {
        return (context == null) ? null : context.getInitializedClass();
    }

    static String getKeyForClient(String workspace, String shaKey) {
        return workspace + shaKey;
    }

    static String getKeyForClient(KaleidoClientImpl client) {
        return getKeyForClient(client.getWorkspaceKey(), client.getName());
    }

    static void checkInit() {
        if (context == null)
            throw new KaleidoRuntimeException("Call KaleidoManager.init() method before creating Kaleido client");
    }

    static boolean checkContext(Class<? extends Context> clazz) {
        checkInit();
        return clazz.isInstance(context);
    }

    static WebSocket createConnection(PrivAuthentication authentication) {
        checkInit();
        return context.createWebSocket(authentication);
    }

    /**
     * Returns null when the client is not in the map, for example after an earlier unload;
     * otherwise the entry is removed before destroy, so a later doGetClient builds a fresh client.
     */
    protected static synchronized Future<Boolean> removeClient(KaleidoClient client) {
        Future<Boolean> future = null;

        checkInit();

        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
        String clientKey = getKeyForClient(clientImpl);
        if (activeClients.containsKey(clientKey)) {
            activeClients.remove(clientKey);
            future = clientImpl.destroy();
        }
        return future;
    }

    /**
     * Uses getStorageIfExist, so an unknown workspace yields an empty list, while a failure
     * reading the list yields null.
     */
    protected static List<String> doGetLocalClientList(String workspaceKey) {
        StorageQueries storageQueries;

        checkInit();

        storageQueries = storageManager.getStorageIfExist(workspaceKey);

        if (storageQueries == null) return new ArrayList<>();

        List<String> list = null;
        try {
            list = storageQueries.getClientList();
        } catch (KaleidoStorageException e) {
            log.error("Failed to get client list.", e);
        } catch (Throwable e) {
            // any other failure leaves the list null
        }
        return list;
    }

    /**
     * Deletion is refused while the client is active; false is also returned when the workspace
     * storage or client record is missing, or when loading or deleting fails.
     */
    protected static synchronized boolean doDeleteLocalClient(String workspaceKey, String clientName) {
        checkInit();

        if (storageManager.existStorage(workspaceKey)) {
            String localKey = PrivTransform.Transform.sha256(clientName);
            String clientKey = getKeyForClient(workspaceKey, localKey);

            if (activeClients.get(clientKey) != null) {
                log.warn("Cannot delete Kaleido client; the client is in use.");
                return false;
            }

            StorageQueries storageQueries;
            storageQueries = storageManager.getStorageIfExist(workspaceKey);
            if (storageQueries != null) {

                RecordClient record;
                try {
                    record = storageQueries.loadClient(localKey);
                } catch (KaleidoStorageException e) {
                    log.error("Failed to load client.", e);
                    return false;
                }
                if (record == null) return false;

                ClientId clientId = record.getClientId();

                try {
                    storageQueries.deleteClient(clientId);
                } catch (KaleidoStorageException e) {
                    log.error("Failed to delete client.", e);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    protected static synchronized boolean doDeleteLocalWorkspace(String workspaceKey) {
        checkInit();

        boolean success;
        // Storage still loaded for the workspace is left untouched, so only a workspace not
        // currently loaded can be removed.
        if (storageManager.isLoaded(workspaceKey)) {
            log.warn("Cannot clear workspace; the workspace \"{}\" is in use.", workspaceKey);
            success = false;
        } else {
            success = storageManager.removeStorage(workspaceKey);
        }
        return success;
    }

    static StorageQueries getStorage(String workspace) {
        checkInit();
        return storageManager.getStorage(workspace);
    }

    static void deleteDatabase(String dbName) {
        checkInit();
        storageManager.removeStorage(dbName);
    }
}
