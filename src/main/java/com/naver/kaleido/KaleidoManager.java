package com.naver.kaleido;

import java.util.List;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The KaleidoManager is responsible for creating and managing a group of KaleidoClients.
 * You can enter a unique identification key for the workspace and your client to get an instance of the client.
 */
public final class KaleidoManager extends KaleidoManagerImpl {

    /**
     * Initializes {@link KaleidoManager}.
     *
     * @param context                  The {@link Context} of the platform, e.g. {@link KaleidoContextJava}
     * @param fileEncryptionPassphrase Not used: local data is stored unencrypted; a warning is logged if one is given
     */
    public static void init(@Nonnull Context context, String fileEncryptionPassphrase) {
        KaleidoManagerImpl.init(context, fileEncryptionPassphrase);
    }

    /**
     * Initializes {@link KaleidoManager}.
     *
     * @param context The {@link Context} of the platform, e.g. {@link KaleidoContextJava}
     */
    public static void init(@Nonnull Context context) {
        // A null passphrase is passed through to the storage manager.
        KaleidoManager.init(context, null);
    }

    /**
     * If you have already the KaleidoClient with the name, this method returns the client instance; otherwise, create new a client.
     *
     * @param authentication Object required for Kaleido server authentication
     * @param workspaceKey   Unique ID to identify workspace
     * @param clientName     Unique ID to identify client
     * @return client instance
     */
    public static @Nullable
    KaleidoClient getClient(@Nonnull Authentication authentication, @Nonnull String workspaceKey, @Nonnull String clientName) {
        return KaleidoManagerImpl.doGetClient(authentication, workspaceKey, clientName);
    }

    /**
     * Retrieves the names of all clients connected to a workspace.
     *
     * @param workspaceKey Unique ID to identify workspace
     * @return Client names of list
     */
    public static @Nullable
    List<String> getLocalClientList(@Nonnull String workspaceKey) {
        return KaleidoManagerImpl.doGetLocalClientList(workspaceKey);
    }

    /**
     * Deletes local storage for a workspace.
     *
     * @param workspaceKey Unique ID to identify workspace
     * @return Returns whether the deletion of the workspace was successful.
     */
    public static boolean deleteLocalWorkspace(@Nonnull String workspaceKey) {
        return KaleidoManagerImpl.doDeleteLocalWorkspace(workspaceKey);
    }

    /**
     * Deletes local storage for a specific client.
     *
     * @param workspaceKey Unique ID to identify workspace
     * @param clientName   Unique ID to identify client
     * @return Returns whether the deletion of the client was successful.
     */
    public static boolean deleteLocalClient(@Nonnull String workspaceKey, @Nonnull String clientName) {
        return KaleidoManagerImpl.doDeleteLocalClient(workspaceKey, clientName);
    }

    /**
     * Unloads the Kaleido client.
     * If you always intend to receive data from Kaleido, this is unnecessary,
     * but If you are not subscribing to the Kaleido service, this is required.
     *
     * @param client client instance that needs to unload
     * @return A future object that knows if an asynchronous operation has complete.
     */
    public static Future<Boolean> unloadClient(@Nonnull KaleidoClient client) {
        // The future may be null when the client is not currently active.
        return removeClient(client);
    }

    protected static String getInitializedClassName() {
        Class c = KaleidoManagerImpl.getInitializedClass();
        // Returns null before init has been called.
        return c == null ? null : c.getName();
    }
}
