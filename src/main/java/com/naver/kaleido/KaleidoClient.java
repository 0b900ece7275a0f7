package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * A client of a workspace: it holds the data types of the workspace and synchronizes them with
 * the Kaleido server through a {@link SyncAgent}. Get one with {@link KaleidoManager#getClient}.
 */
public interface KaleidoClient {

    /**
     * Returns the data type stored under the key, loading it if needed, or null if there is none.
     */
    <T extends KaleidoDataType> T getDataType(@Nonnull String key);

    /**
     * Returns the data type stored under the key with the handler set, or null if there is none.
     */
    <T extends KaleidoDataType> T getDataType(@Nonnull String key, DataHandler<? extends KaleidoDataType> handler);

    /**
     * Returns the number of data types of this client.
     */
    int sizeOfDataTypes();

    /**
     * True when this client holds a data type under the key.
     */
    boolean contains(@Nonnull String key);

    /**
     * True when this data type belongs to this client.
     */
    boolean contains(@Nonnull KaleidoDataType data);

    /**
     * Synchronizes the data types with the server once; the handler, if any, gets the result.
     */
    Future<OnSync> sync(BasicHandler<OnSync> handler);

    /**
     * The same as sync(null).
     */
    Future<OnSync> sync();

    /**
     * Holds only keys of data types attached now. getAndLoadAllDataTypes covers every one.
     */
    Set<String> getKeySetOfAttachedDataTypes();

    /**
     * Loads and returns every data type of this client by key; null on a storage error.
     */
    Map<String, KaleidoDataType> getAndLoadAllDataTypes();

    boolean isConnected();

    String getName();

    String getWorkspaceKey();

    Authentication getAuthentication();

    /**
     * Replaces the authentication; its user type must be the one of the client's owner.
     */
    void setAuthentication(Authentication authentication);

    /**
     * Returns the name of the sync type of the agent in use, or "NONE".
     */
    String getSyncType();

    /**
     * Connects to the server with the sync agent; the handler, if any, gets the result.
     */
    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    /**
     * The same as connect(syncAgent, null). The example waits on it with get(10, SECONDS).
     */
    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent);

    /**
     * Disconnects if connected, then connects with the sync agent.
     */
    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    /**
     * The same as reconnect(syncAgent, null).
     */
    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent);

    void disconnect();

    /**
     * Looks the user up on the server; returns null while the client is not connected.
     */
    Future<UserQueryResult> queryUser(String userId);

    /**
     * Also returns null while not connected. The handler, if any, gets the result as well.
     */
    Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler);

    /**
     * Looks the user up on the server, creating it if asked and allowed to a master user; returns
     * null while the client is not connected.
     */
    Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExists, BasicHandler<UserQueryResult> handler);

    /**
     * Returns a copy of the ACL given to the data types this client creates.
     */
    KaleidoAcl getDefaultAcl();

    /**
     * The ACL given to data types this client creates from now on.
     */
    void setDefaultAcl(KaleidoAcl kaleidoAcl);
}
