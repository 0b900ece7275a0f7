/*
 * Keeps a client's local data types in a DataManager backed by storage and links them to a server
 * through whichever SyncAgent is attached. init registers the client row when the id has no key
 * and prefetches stored data types. connect then runs ConnectCall on the shared executor, which
 * sends ClientCreate while the server has assigned no client number (still Integer.MIN_VALUE) and
 * activation otherwise. Reply handlers record the outcome through finishWithCode, and call() hands
 * that OnConnect to the future and handler. Server pushes and push-pull replies reach dataManager
 * through requestHandlers, guarded by the useCount counter that destroy drains and then closes.
 */
package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class KaleidoClientImpl implements KaleidoClient {
  static final Logger log = LoggerFactory.getLogger(KaleidoClientImpl.class);
  private LogUtils.LogHeader header;
  private ClientId cid;
  /**
   * Volatile because isConnected, reconnect and disconnect read it without a lock while connects
   * finish on executor threads.
   */
  private volatile ClientState state;
  private DataManager dataManager;
  private SyncAgent syncAgent;
  private ConnectCall connectCall;
  private String workspaceKey;
  private KaleidoUser owner;
  /**
   * Counts handlers currently using dataManager; destroy swaps 0 for Integer.MIN_VALUE, after
   * which increments stay negative and acquireAvailability fails.
   */
  private AtomicInteger useCount = new AtomicInteger(0);
  private StorageQueries storageQueries;
  private PrivAuthentication privAuthentication;
  private KaleidoAcl defaultAcl;
  /**
   * The same task is given to DataManager here and to each sync agent in setSyncAgent, and
   * doDestroy calls finish() on it.
   */
  private PushPullTask pushPullTask = null;

  /**
   * The client starts OFFLINE with a default ACL of ALL_NONE_LOGIN_NONE; setHeader runs last so
   * the log header carries whatever client number the id holds now.
   */
  KaleidoClientImpl(ClientId cid, PrivAuthentication authentication, String workspaceKey, StorageQueries storageQueries) {
    this.cid = cid;
    this.state = ClientState.OFFLINE;
    this.pushPullTask = new PushPullTask(cid);
    this.storageQueries = storageQueries;
    this.dataManager = new DataManager(cid, storageQueries, pushPullTask);
    this.connectCall = new ConnectCall();
    this.workspaceKey = workspaceKey;
    owner = new KaleidoUser();
    privAuthentication = authentication;
    defaultAcl = KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_NONE);
    setHeader();
  }

  /**
   * Returns false on a storage failure before state, authentication and owner are set up. When the
   * id has no key, any stored row is deleted and a fresh one inserted, with the current time as
   * both timestamps and the OFFLINE state code.
   */
  boolean init() {
    try {
      if (cid.getKey() == null) {
        storageQueries.deleteClient(cid);
        storageQueries.insertClient(cid, System.currentTimeMillis(), System.currentTimeMillis(), state.getCode());
      }
      dataManager.prefetchAllDatatypes();
    } catch (KaleidoStorageException e) {
      log.error("Failed to init KaleidoClient.", e);
      return false;
    }

    setState(ClientState.OFFLINE);
    privAuthentication.setClient(this);
    owner.setUid(cid.getOwner());
    return true;
  }

  /**
   * Only an id with a key is changed; with a null key this returns false at once. The new cuid is
   * set on the id before the storage write, so after a storage failure the in-memory id keeps it
   * while false is returned.
   */
  boolean changeCuid(PrivUid.Cuid cuid) {
    boolean changed = false;
    if (cid.getKey() == null) return changed;

    this.cid.setCuid(cuid);
    try {
      storageQueries.changeCuid(this.cid);
      changed = true;
    } catch (KaleidoStorageException e) {
      log.error("Failed to change client id.", e);
    }

    return changed;
  }

  void setHeader() {
    // Integer.MIN_VALUE marks "no number", the same value isServerAuthorized tests for.
    int clientNum = (cid != null ? cid.getNum() : Integer.MIN_VALUE);
    header = new LogUtils.LogHeader(null, clientNum);
  }

  KaleidoClient getClient() {
    return this;
  }

  /**
   * Runs on the shared executor so the caller isn't blocked while in-flight handlers finish; the
   * future yields true once teardown ends.
   */
  Future<Boolean> destroy() {
    return FixedExecutorService.submit(
        new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
            // spin until no one holds availability, then block any further acquisition
            while (!useCount.compareAndSet(0, Integer.MIN_VALUE)) {
            }
            doDestroy();
            return true;
          }
        }
    );
  }

  /**
   * disconnect runs first so the sync agent is taken offline and disposed before dataManager and
   * the push-pull task it was wired to are torn down; the fields are then null, so no method that
   * uses them may run after destroy.
   */
  private void doDestroy() {
    disconnect();
    dataManager.destroy();
    dataManager = null;
    pushPullTask.finish();
    pushPullTask = null;
    storageQueries = null;
    cid = null;
  }

  /**
   * The counter is incremented even when the result is false, so each call must be matched by
   * releaseAvailability, as the request handlers do in finally. Example: after destroy the count
   * is Integer.MIN_VALUE; acquiring makes it MIN_VALUE + 1, still negative, so false is returned
   * and the release restores it.
   */
  boolean acquireAvailability() {
    return useCount.incrementAndGet() > 0;
  }

  void releaseAvailability() {
    useCount.decrementAndGet();
  }

  /**
   * Blocks until the agent answers. A ClientCreateReply goes to handleClientCreateReply, which can
   * call this method again on a duplicate cuid; any other reply finishes the connect through the
   * send result's sync code.
   */
  void sendClientCreate() {
    PrivProtocol.ClientCreate create = new PrivProtocol.ClientCreate(cid.getCuid(), syncAgent.getType());
    RequestSendResult sendResult = syncAgent.synchronouslySendRequest(create);
    if (sendResult.reply instanceof PrivProtocol.ClientCreateReply) {
      handleClientCreateReply((PrivProtocol.ClientCreateReply) sendResult.reply);
    } else {
      handleOnSyncCodeForOnConnect(sendResult.code);
    }
  }

  /**
   * After setOnline this thread waits on the agent's request send future. An activate reply goes
   * to requestHandlers; otherwise the state follows whether the sync code is OK. Any exception,
   * including from the wait, finishes the connect with ERR_INTERNAL.
   */
  void sendClientActivate() {
    syncAgent.setOnline(cid);
    try {
      RequestSendResult sendResult = syncAgent.getRequestSendFuture().get();
      if (sendResult.reply instanceof PrivProtocol.ClientActivateReply) {
        requestHandlers.handleClientActivateReply((PrivProtocol.ClientActivateReply) sendResult.reply);
      } else {
        setState(sendResult.code.isOk() ? ClientState.ONLINE : ClientState.OFFLINE);
        handleOnSyncCodeForOnConnect(sendResult.code);

      }
    } catch (Exception e) {
      log.info("{}Fail to activate client :{}", header, e.getMessage());
      connectCall.finishWithCode(
          new OnConnect(this, OnConnect.Code.ERR_INTERNAL,
              syncAgent.getSyncType().name() + " syncAgent fail to activate client.")
      );
    }

  }

  /**
   * Only OK and ERR_AUTHENTICATION keep their own connect codes; every other sync code becomes
   * ERR_INTERNAL with a message naming the cause. Example: ERR_NETWORK_UNREACHABLE finishes with
   * ERR_INTERNAL and "unreachable network".
   */
  void handleOnSyncCodeForOnConnect(OnSync code) {
    OnConnect.Code connectCode = OnConnect.Code.ERR_INTERNAL;
    String message = "";
    switch (code) {
      case OK:
        connectCode = OnConnect.Code.OK;
        message = "Connected successfully for " + syncAgent.getSyncType().name() + " syncAgent.";
        break;
      case ERR_CLIENT_CORRUPTED:
        message = "client is corrupted for ";
        break;
      case ERR_AUTHENTICATION:
        connectCode = OnConnect.Code.ERR_AUTHENTICATION;
        message = "provided authentication is not matched with the original user";
        break;
      case ERR_NETWORK_UNREACHABLE:
        message = "unreachable network";
        break;
      case ERR_UNKNOWN:
        message = "fail to connect due to unknown error";
        break;
      default:
        message = "internal error";
        break;
    }
    connectCall.finishWithCode(new OnConnect(this, connectCode, message));
    return;
  }

  /**
   * On OK the server's client number and owner go into the id, the owner user and storage; the
   * client turns ONLINE only after the storage update succeeds.
   */
  void handleClientCreateReply(PrivProtocol.ClientCreateReply reply) {
    switch (reply.code) {
      case PrivProtocol.ClientCreateReply.CODES.OK:
        cid.setNum(reply.getClientNum());
        cid.setOwner(reply.owner);
        owner.setUid(reply.owner);

        // A storage failure finishes the connect with a disk error, and the client stays offline.
        try {
          storageQueries.updateClient(cid, reply.createTime, owner.getUid().toBytes());
          dataManager.updateClientId();
        } catch (KaleidoStorageException e) {
          log.error("Failed to update client.", e);
          connectCall.finishWithCode(
              new OnConnect(this, OnConnect.Code.ERR_DISK_EXCEPTION,
                  "Disk Exception is occurred while updating client.")
          );
          break;
        }
        setState(ClientState.ONLINE);
        // Rebuilt because the client number just changed and the old header still shows the
        // earlier one.
        setHeader();
        log.info("{}Client Created: {} with {}", header, cid, syncAgent.toString());
        if (syncAgent != null) {
          syncAgent.setOnline(cid);
        }

        connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.OK,
            "Client is successfully connected"));

        break;

      case PrivProtocol.ClientCreateReply.CODES.ERR_INVALID_SYNCAGENT:
        connectCall.finishWithCode(
            new OnConnect(this, OnConnect.Code.ERR_INVALID_SYNCAGENT, "Invalid sync agent.")
        );
        break;

      case PrivProtocol.ClientCreateReply.CODES.ERR_NOT_MATCHED_AUTHENTICATION:
        // A fresh cuid is persisted and creation retried by recursion, so each further mismatch
        // reply adds another nested call on this thread.
        PrivUid.Cuid cuid = new PrivUid.Cuid();
        log.error("{}duplicated cuid: {} -> {}", header, cid.getStringCuid(), cuid.toString());
        if (changeCuid(cuid)) {
          sendClientCreate();
        } else {
          connectCall.finishWithCode(
              new OnConnect(this, OnConnect.Code.ERR_DISK_EXCEPTION,
                  "Disk Exception is occurred while changing client id.")
          );
        }
        break;

      default:
        connectCall.finishWithCode(
            new OnConnect(this, OnConnect.Code.ERR_INTERNAL, "Unexpected case.")
        );
        break;
    }
  }

  /**
   * Given to every sync agent in setSyncAgent, so server messages and replies come back through
   * these methods.
   */
  RequestHandlers requestHandlers = new RequestHandlers() {
    @Override
    public void handleServerPushOnly(PrivProtocol.ServerPushOnly push) {
      try {
        // Acquire sits inside try so the finally releases even when acquire fails, undoing its
        // increment; after destroy the push is dropped.
        if (acquireAvailability() == false) return;
        dataManager.applyServerPushOnly(push.opQueuePackMap);
      } finally {
        releaseAvailability();
      }
    }

    @Override
    public void handleClientActivateReply(PrivProtocol.ClientActivateReply reply) {
      log.info("{}{} receives REQ: {}", header, cid, reply);
      // Starting from OFFLINE means every code but OK leaves the client offline.
      setState(ClientState.OFFLINE);
      switch (reply.code) {
        case PrivProtocol.ClientActivateReply.CODES.OK:
          setState(ClientState.ONLINE);
          connectCall.finishWithCode(
              new OnConnect(getClient(), OnConnect.Code.OK, "client is successfully activated")
          );
          break;

        case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_SYNCAGENT:
          connectCall.finishWithCode(
              new OnConnect(getClient(), OnConnect.Code.ERR_INVALID_SYNCAGENT,
                  syncAgent.getSyncType().name() + " syncAgent is invalid.")
          );
          break;

        case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_CUID:
          connectCall.finishWithCode(
              new OnConnect(getClient(), OnConnect.Code.ERR_INVALID_CUID,
                  "Client \"" + getClientId().getLocalKey() +
                      "\" has been deleted in the Kaleido Cloud.")
          );
          break;

        case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID:
          connectCall.finishWithCode(
              new OnConnect(getClient(), OnConnect.Code.ERR_NOT_MATCHED_CUID,
                  "Encountered internal error.")
          );
          break;

        case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER:
          connectCall.finishWithCode(
              new OnConnect(getClient(), OnConnect.Code.ERR_NOT_MATCHED_OWNER,
                  "Authenticated user is invalid")
          );
          break;

        default:
          connectCall.finishWithCode(
              new OnConnect(getClient(), OnConnect.Code.ERR_INTERNAL, "Unexpected case.")
          );
          break;
      }
    }

    @Override
    public void handleClientPushPullReply(PrivProtocol.ClientPushPullReply reply) {
      try {
        if (acquireAvailability() == false) return;
        dataManager.applyOpQueuePackList(reply.opQueuePacks);
      } finally {
        releaseAvailability();
      }
    }
  };

  @Override
  public <T extends KaleidoDataType> T getDataType(@Nonnull String key) {
    return getDataType(key, null);
  }

  @Override
  public <T extends KaleidoDataType> T getDataType(@Nonnull String key, DataHandler<? extends KaleidoDataType> handler) {
    // Both public overloads pass null for type and spec; only package callers of doGetDataType
    // supply them.
    return doGetDataType(key, null, null, handler);
  }

  // a storage failure is logged and yields null
  <T extends KaleidoDataType> T doGetDataType(@Nonnull String key, DataType type, PrivDataTypeSpec.FullDataTypeSpec typeSpec, DataHandler<? extends KaleidoDataType> handler) {
    PrivKaleidoData.KaleidoDataTypeImpl impl = null;
    try {
      impl = dataManager.getDatatype(key, type, typeSpec, handler);
    } catch (KaleidoStorageException e) {
      log.error("Failed to get DataType.", e);
    }
    // Unchecked cast: a T that doesn't match the stored type fails with ClassCastException where
    // the caller assigns the result, not here.
    return (T) impl;
  }

  @Override
  public int sizeOfDataTypes() {
    return dataManager.sizeOfAttachedData();
  }

  @Override
  public boolean contains(@Nonnull String key) {
    return dataManager.contains(key);
  }

  @Override
  public boolean contains(@Nonnull KaleidoDataType data) {
    return dataManager.contains(data.getKey());
  }

  void createKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl data) {
    try {
      dataManager.createKaleidoData(data);
    } catch (KaleidoStorageException e) {
      log.error("Failed to create DataType.", e);
    }
  }

  void attachKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl data) {
    try {
      dataManager.attachKaleidoData(data);
    } catch (KaleidoStorageException e) {
      log.error("Failed to attach DataType.", e);
    }
  }

  @Override
  public Future<OnSync> sync(BasicHandler<OnSync> handler) {
    // With no agent attached no sync is attempted; the future is built from ERR_UNKNOWN.
    return syncAgent == null ?
        new SimpleFutureCall<OnSync>(OnSync.ERR_UNKNOWN).getFuture(handler) :
        syncAgent.sync(handler);
  }

  @Override
  public Set<String> getKeySetOfAttachedDataTypes() {
    return dataManager.getKeySetOfAttachedDataTypes();
  }

  @Override
  public Map<String, KaleidoDataType> getAndLoadAllDataTypes() {
    try {
      return dataManager.getAndLoadAllDataTypes();
    } catch (KaleidoStorageException e) {
      log.error("Failed to load list of DataType.", e);
    }
    // null, not an empty map, on a storage failure.
    return null;
  }

  @Override
  public Future<OnSync> sync() {
    return sync(null);
  }

  @Override
  public boolean isConnected() {
    return state == ClientState.ONLINE;
  }

  @Override
  public String getName() {
    return cid != null ? cid.getLocalKey() : null;
  }

  @Override
  public String getWorkspaceKey() {
    return workspaceKey;
  }

  @Override
  public Authentication getAuthentication() {
    return privAuthentication.getAuthentication();
  }

  @Override
  public void setAuthentication(Authentication authentication) {
    // Rejects null and any authentication whose kind doesn't suit the owner type of the client id
    // before anything is stored; an attached agent is then handed the updated authentication.
    if (authentication == null) {
      throw new KaleidoRuntimeException("the authentication is null.");
    }

    boolean valid = AuthValidator.checkAuthType(getClientId().getOwnerType(), authentication);
    if(valid == false){
      throw new KaleidoRuntimeException("improper authentication is set.");
    }

    privAuthentication.setAuthentication(authentication);

    if (this.syncAgent != null) {
      this.syncAgent.setAuthentication(privAuthentication);
    }
  }

  @Override
  public String getSyncType() {
    return syncAgent != null ? syncAgent.getSyncType().name() : "NONE";
  }

  @Override
  public String toString() {
    return String.format("Kaleido Client [Workspace key : %s, State : %s] %s",
        this.workspaceKey, this.getState().name(), dataManager);
  }

  boolean isServerAuthorized() {
    // Integer.MIN_VALUE means the server hasn't assigned a number yet; ConnectCall.call uses this
    // to pick create over activate.
    return cid.getNum() != Integer.MIN_VALUE;
  }

  ClientId getClientId() {
    return cid;
  }

  synchronized ClientState getState() {
    return state;
  }

  void setState(ClientState newState) {
    ClientState previousState = state;
    this.state = newState;
    log.info("{}changes state {} -> {}", header, previousState.name(), this.state.name());
  }

  @Override
  public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
    // Only an ONLINE client is disconnected first, so connect then wires the new agent.
    if (this.state == ClientState.ONLINE) {
      disconnect();
    }
    return connect(syncAgent, handler);
  }

  @Override
  public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent) {
    return reconnect(syncAgent, null);
  }

  @Override
  public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
    // If the attached agent is online no new connect starts; the OK result names the sync type of
    // the agent passed in, not the attached one.
    if (this.syncAgent != null && this.syncAgent.isOnline()) {
      OnConnect result = new OnConnect(this, OnConnect.Code.OK, syncAgent.getSyncType().name() + " syncAgent has already connected.");
      return new SimpleFutureCall<OnConnect>(result).getFuture(handler);
    }
    return connectCall.getFuture(syncAgent, handler);
  }

  @Override
  public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent) {
    return connect(syncAgent, null);
  }

  @Override
  public Future<UserQueryResult> queryUser(String userId) {
    return queryUserForMasterUser(userId, false, null);
  }

  @Override
  public Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler) {
    return queryUserForMasterUser(userId, false, handler);
  }

  @Override
  public Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExists,
                                                        BasicHandler<UserQueryResult> handler) {
    // Returns null rather than a future when offline, so callers must check before calling get.
    if (!isConnected()) {
      return null;
    }
    return new UserQueryCall().getFuture(userId, makeIfNotExists, handler);
  }

  KaleidoUser getOwner() {
    return owner;
  }

  /**
   * One instance per client, so at most one connect runs at a time: phase is 1 when idle and 0
   * while running. The reply handlers called from call() store the outcome in onConnect.
   */
  private class ConnectCall implements Callable<OnConnect> {
    Future<OnConnect> future;
    OnConnect onConnect;
    AtomicInteger phase = new AtomicInteger(1);
    BasicHandler<OnConnect> handler = null;

    synchronized Future<OnConnect> getFuture(SyncAgent syncAgent, final BasicHandler<OnConnect> handler) {
      // Phase 1 means idle; only the caller that flips it to 0 starts a connect, and a concurrent
      // caller shares the future it published, its handler called once that connect ends.
      if (phase.compareAndSet(1, 0)) {
        this.handler = handler;
        setSyncAgent(syncAgent);
        // Because the finally in call() also locks this object, a connect that ends quickly can't
        // clear future before this line stores it.
        this.future = FixedExecutorService.submit(this);
        return this.future;
      }
      if (handler != null) {
        final Future<OnConnect> shared = future;
        FixedExecutorService.execute(new Runnable() {
          @Override
          public void run() {
            try {
              handler.handle(shared.get());
            } catch (Exception e) {
              log.error("{}Failed to wait for the connect in progress.", header, e);
            }
          }
        });
      }
      return future;
    }

    /**
     * Later calls overwrite earlier ones, so call() returns the last result set; on a duplicate
     * cuid retry that is the outcome of the final attempt.
     */
    void finishWithCode(OnConnect onConnect) {
      this.onConnect = onConnect;
    }

    @Override
    public OnConnect call() throws Exception {
      if (isServerAuthorized() == false) {
        sendClientCreate();
      } else {
        sendClientActivate();
      }
      try {
        // A failed connect detaches the agent, so the next connect wires a fresh one instead of
        // hitting the already-connected check.
        if (onConnect.isError()) {
          unsetSyncAgent();
        }

        if (handler != null) {
          // The handler runs on the executor, so a slow handler doesn't delay returning the result
          // or resetting phase.
          FixedExecutorService.execute(new ClientRunnable(handler, onConnect));
        }

        return onConnect;
      } finally {
        // Under the lock of getFuture, so a next connect starts a fresh call only once this one
        // has cleared its future.
        synchronized (this) {
          phase.set(1);
          future = null;
        }
      }
    }
  }

  /**
   * A new instance per query, so concurrent queries never share userId, flag or handler.
   */
  private class UserQueryCall implements Callable<UserQueryResult> {
    private Future<UserQueryResult> future;
    private boolean makeIfNotExist;
    private String userId;
    BasicHandler<UserQueryResult> handler = null;

    Future<UserQueryResult> getFuture(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler) {
      this.handler = handler;

      this.userId = userId;
      this.makeIfNotExist = makeIfNotExist;

      // Each query gets its own single-thread executor, and each handler callback another one;
      // each is shut down once given its task, so its thread ends with it.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      future = executor.submit(this);
      executor.shutdown();
      return future;
    }

    @Override
    public UserQueryResult call() throws Exception {
      // Carries the server-assigned client number; queryUserForMasterUser only submits a query
      // while connected.
      PrivProtocol.ClientUserQuery clientUserQuery = new PrivProtocol.ClientUserQuery(cid.getNum(), userId, makeIfNotExist);
      // Sent over HTTP with the configured timeout; if this throws, the exception reaches the
      // caller through the future and the handler isn't called.
      final UserQueryResult result = UserQueryHttpRequest.post(clientUserQuery, privAuthentication, Config.Kaleido.getTimeout());
      if (handler != null) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
          @Override
          public void run() {
            handler.handle(result);
          }
        });
        executor.shutdown();
      }
      return result;
    }
  }


  /**
   * Wires the agent to this client's authentication, the shared push-pull task and
   * requestHandlers, so pushes and replies reach dataManager.
   */
  private void setSyncAgent(SyncAgent agent) {
    this.syncAgent = agent;
    this.syncAgent.init(privAuthentication);
    this.syncAgent.setPushPullTask(this.pushPullTask);
    this.syncAgent.setRequestHandlers(requestHandlers);
  }

  /**
   * The agent must be non-null; it is disposed before the reference is dropped.
   */
  private void unsetSyncAgent() {
    this.syncAgent.dispose();
    this.syncAgent = null;
  }

  @Override
  public void disconnect() {
    if (this.state == ClientState.OFFLINE) {
      log.info("{}Client has already been disconnected", header);
      return;
    }

    // The agent is set offline and disposed before the state changes to OFFLINE.
    if (this.syncAgent != null) {
      this.syncAgent.setOffline();
      unsetSyncAgent();
    }
    setState(ClientState.OFFLINE);
  }

  @Override
  public KaleidoAcl getDefaultAcl() {
    // get and set each build a new KaleidoAcl, so callers never hold the stored default object
    // itself.
    return new KaleidoAcl(defaultAcl);
  }

  @Override
  public void setDefaultAcl(KaleidoAcl kaleidoAcl) {
    defaultAcl = new KaleidoAcl(kaleidoAcl);
  }

  /**
   * A storage failure is only logged; the caller gets no signal.
   */
  void changeDataTypeDtuidForTest(PrivKaleidoData.KaleidoDataTypeImpl dataType, PrivUid.Dtuid dtuid) {
    try {
      dataManager.changeDataTypeDtuid(dataType, dtuid);
    } catch (KaleidoStorageException e) {
      log.error("Failed to change Dtuid of DataType.", e);
    }
  }

  /**
   * Carries a connect result to its handler so the handler can run on the executor.
   */
  private static class ClientRunnable implements Runnable {
    final BasicHandler<OnConnect> handler;
    final OnConnect result;

    ClientRunnable(BasicHandler<OnConnect> handler, OnConnect result) {
      this.handler = handler;
      this.result = result;
    }

    public void run() {
      handler.handle(result);
    }
  }
}
