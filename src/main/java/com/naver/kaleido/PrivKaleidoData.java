/*
 * Keeps one replicated data type in step between local edits, local storage and pushes or pulls,
 * using an operation id (client number, sequence, lamport, epoch), a checkpoint, a bounded buffer
 * of unsent local operations and a state machine. Local edits go through execute under the write
 * lock: the state and permissions are checked, the next id is stamped, the operation is applied,
 * and it is handed to the broker for storage and delivery. createOpQueuePack builds outgoing packs
 * from the buffer or from storage. Incoming packs go through OpQueuePackApplier in a fixed order:
 * state, snapshot, duplicate removal, checkpoint, replay, storage, buffer trimming and final
 * state. Callbacks are gathered in a HandlerCaller and run later as one executor task.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivLogHelper.LogHelper;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.DeleteOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivKaleidoData {

  /**
   * Shared base of the concrete data types; subclasses supply the snapshot, native-object and
   * type-class hooks declared abstract at the end.
   */
  public static abstract class KaleidoDataTypeImpl implements KaleidoDataType {

    protected  static final Logger logger
        = LoggerFactory.getLogger(KaleidoDataTypeImpl.class);

    /**
     * Sentinel compared by identity: execute returns it, and executeLocal may return it, when an
     * operation was not applied, so create and delete turn it into false.
     */
    static final Object NO_OP = new Object();

    /**
     * Null while not connected; every storage, delivery and permission step checks for null and is
     * skipped, and disconnect and unload clear it.
     */
    private DataBroker broker;
    private DataHandler<? extends KaleidoDataType> dataHandler;
    /**
     * Used by apply() for operation callbacks and returned, with an unchecked cast, by
     * getRemoteOperationHandler.
     */
    protected OperationHandler opHandler;

    private PrivUid.Dtuid dtuid;
    private String key;
    private PrivDataType.FullDataType type;
    private PrivDataTypeSpec.FullDataTypeSpec typeSpec;

    private FullDataState state;
    /**
     * Each local operation takes opId.next() and gives it back with rollback() if it fails; replay
     * moves seq and lamport forward.
     */
    private OperationId opId;
    /**
     * Local operations with seq above cseq are still pushed; packs move both fields forward but
     * never back.
     */
    private PrivCheckPoint.CheckPoint checkPoint;
    /**
     * Bounded by Config.Kaleido.getMaxLocalBuffer() and filled only with this client's operations
     * whose seq is above checkPoint's cseq.
     */
    private PrivOpQueue.OpQueue localOpBuffer;

    /**
     * Last reported state code; ERR_CREATE_KEY_CONFLICT here stops createOpQueuePack and is the
     * only code that lets changeConflictKey run.
     */
    private Code resultCode;
    private PrivDataProperty.DataProperty prop;

    /**
     * Both views come from one ReentrantReadWriteLock; methods named WithNoLock expect the caller
     * to hold the lock, which writeLock() and writeUnlock() let outside code do.
     */
    final ReadLock readLock;
    final WriteLock writeLock;

    protected LogHelper log;

    /**
     * New instances start LOCALLY_STORED with an empty checkpoint and buffer; the log header
     * carries the client number and dtuid so each instance's lines can be told apart.
     */
    KaleidoDataTypeImpl(Dtuid dtuid, String key, PrivDataType.FullDataType type,
        PrivDataTypeSpec.FullDataTypeSpec typeSpec, int clientNum,
        PrivDataProperty.DataProperty initProperty) {

      this.dtuid = dtuid;
      this.key = key;
      this.type = type;
      this.typeSpec = typeSpec;
      this.state = FullDataState.LOCALLY_STORED;

      opId = new OperationId();
      opId.setClientNum(clientNum);

      checkPoint = new CheckPoint();

      localOpBuffer = new OpQueue(Config.Kaleido.getMaxLocalBuffer());

      resultCode = null;

      prop = initProperty;

      ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
      readLock = lock.readLock();
      writeLock = lock.writeLock();

      log = new LogHelper(logger, new LogHeader(null, clientNum,
          dtuid.toString()).get());
      log.setAgent(Config.getPlatformId() + "/" + Config.getSdkVersion());
    }

    /**
     * The ACL comes from options or else the client default, and the owner from the client id;
     * MaxPullSize is set only when options give it, stamped Timestamp.oldest. With null options
     * the result is just the default ACL plus the owner.
     */
    static DataProperty createDataProperty(KaleidoClientImpl client,
        DataTypeOptions options) {
      KaleidoAcl acl = null;
      Integer size = null;
      if (options != null) {
        acl = options.getAcl();
        size = options.getMaxPullOperationSize();
      }
      if (acl == null) {
        acl = client.getDefaultAcl();
      }
      DataProperty property = acl.toDataProperty();
      property.setOwner(client.getClientId().getOwner());
      if (size != null) {
        property.updateCustomItem("MaxPullSize",
            size.toString(), Timestamp.oldest);
      }
      return property;
    }
    
    public void loggingOut() {
      log.loggingOut();
    }
    
    public LogHelper getLogHelper() {
      return log;
    }

    /**
     * Throws unless the client exists, the key is new to it, the owner is not anonymous, and the
     * key length is above zero and below Config.getMaxDataKeyLength(); a key exactly that long is
     * refused.
     */
    static void checkCreate(KaleidoClientImpl kaleido, String key) {
      if (kaleido == null) {
        throw new KaleidoRuntimeException("Kaleido client is not valid");
      }
      if (key == null || key.length() <= 0
          || key.length() >= Config.getMaxDataKeyLength()) {
        throw new KaleidoRuntimeException(
            "The length of the KaleidoDataType key should be between 0 and 256");
      }
      if (kaleido.contains(key)) {
        throw new KaleidoRuntimeException("KaleidoDataType \"" + key
            + "\" has already been attached");
      }
      if (kaleido.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS)) {
        throw new KaleidoRuntimeException(
            "Anonymous can not create a data type.");
      }
    }

    /**
     * Returns the instance the client already holds for the key, cast without a check, or null so
     * the caller builds a new one. Plain attach is allowed for anonymous owners; only
     * createIfNotExists is refused for them.
     */
    static <T extends KaleidoDataTypeImpl> T checkAttach(
        KaleidoClientImpl kaleido, String key, DataType type,
        PrivDataTypeSpec.FullDataTypeSpec typeSpec,
        DataHandler<? extends KaleidoDataType> handler,
        boolean createIfNotExists) throws KaleidoStorageException {
      if (kaleido == null) {
        throw new KaleidoRuntimeException("Kaleido client is not valid");
      }
      if (key.length() < 1) {
        throw new KaleidoRuntimeException(
            "The KaleidoDataType key must contain at least one character.");
      }

      if (createIfNotExists
          && kaleido.getAuthentication().getOwnerType()
              .equals(UserType.ANONYMOUS)) {
        throw new KaleidoRuntimeException(
            "Anonymous can not use attachOrCreate.");
      }

      if (kaleido.contains(key)) {
        return (T) kaleido.doGetDataType(key, type, typeSpec, handler);
      }
      return null;
    }

    static void createCommon(KaleidoClientImpl kaleido,
        KaleidoDataTypeImpl data, DataHandler<? extends KaleidoDataType> handler) {
      // The handler is set before the client registers the data, so callbacks raised while it is
      // created reach it.
      data.setDataHandler(handler);
      kaleido.createKaleidoData(data);
    }

    /**
     * Order matters: the handler is set, the attaching state is set in memory, the client
     * registers the data, an optional create runs, and only then is a sync requested. The finally
     * block ends the log context whatever happens.
     */
    static void attachCommon(KaleidoClientImpl kaleido,
        KaleidoDataTypeImpl data, boolean createIfNotExists,
        DataTypeOptions options,
        DataHandler<? extends KaleidoDataType> handler) {
      try {
        data.setDataHandler(handler);
        data.attach(createIfNotExists ? FullDataState.ATTACHING_OR_CREATING
            : FullDataState.ATTACHING);
        kaleido.attachKaleidoData(data);

        if (createIfNotExists) {
          // CREATE passes checkStateForExecute without the permission check only because the state
          // is ATTACHING_OR_CREATING at this point.
          data.create();

          try {
            // Stores the same state again through the broker; a storage failure turns the data
            // MEMORY_ONLY and tells the handler.
            data.updateFullState(FullDataState.ATTACHING_OR_CREATING);
          } catch (KaleidoStorageException exception) {
            data.invokeDataHandlerForStorageException(exception);
          }
        }

        data.reserveSync();
      } finally {
        data.loggingOut();
      }
    }

    public void setLogHelper(LogHelper logHelper) {
      log = logHelper;
    }

    /**
     * After this the state is MEMORY_ONLY and the broker is null, so execute keeps applying
     * operations but stores and delivers none.
     */
    void disconnect() {
      try {
        writeLock.lock();
        localOpBuffer.clear();
        localOpBuffer = null;
        state = FullDataState.MEMORY_ONLY;
        broker = null;
      } finally {
        writeLock.unlock();
      }
    }

    /**
     * Takes no lock.
     */
    void clearLocalBuffer() {
      localOpBuffer.clear();
    }

    /**
     * Every buffered operation is restamped with the new client number so unsent operations match
     * the ones made from now on; the owner in the property changes too.
     */
    void updateClientId(ClientId id) {
      writeLock.lock();
      try {
        opId.setClientNum(id.getNum());
        prop.setOwner(id.getOwner());

        for (Operation op : localOpBuffer) {
          op.setClientNum(id.getNum());
        }
      } finally {
        writeLock.unlock();
      }
    }

    /**
     * Returns how many operations replayed. When buffering, this client's operations above cseq go
     * back into the buffer so they can be pushed again: with cseq 5 and own operations 4 to 7
     * restored, 6 and 7 are buffered.
     */
    int restore(List<Operation> opList, boolean isBufferingLocalOp)
        throws KaleidoStorageException {
      int restored = 0;
      for (Operation op : opList) {
        if (restoreOperation(op)) {
          restored += 1;
          if (isBufferingLocalOp && op.getClientNum() == opId.getClientNum() && checkPoint.getCseq() < op.getSeq()) {
            localOpBuffer.append(op);
          }
        } else {
          log.info("fails to restore {}", op.toShortString());
        }
      }
      return restored;
    }

    /**
     * Own operations carry the state they were made in, except ATTACHING, which is not restored,
     * and MEMORY_ONLY is never left. Another client's operation moves attaching or local states to
     * ATTACHED and LOCAL_DELETING to DELETING. setFullState changes memory only, with no storage
     * write.
     */
    boolean restoreOperation(Operation op) throws KaleidoStorageException {
      if (op.getClientNum() == getClientNum()) {
        if (op.getDataState() != FullDataState.ATTACHING
            && state != FullDataState.MEMORY_ONLY) {
          setFullState(op.getDataState());
        }
      } else {
        switch (state) {
          case ATTACHING:
          case ATTACHING_OR_CREATING:
          case LOCALLY_STORED:
            setFullState(FullDataState.ATTACHED);
            break;
          case LOCAL_DELETING:
            setFullState(FullDataState.DELETING);
            break;
          default:
            break;
        }
      }

      return replayWithNoLock(op);
    }

    /**
     * Raises the lamport to at least the last one stored locally so new operations never reuse a
     * lower lamport; a raise is logged as an error.
     */
    void checkRestoring(long lastLocalLamport) {
      if (opId.getLamport() < lastLocalLamport) {
        long oldLamport = getLamport();
        opId.setLamport(lastLocalLamport);

        log.error("amends lamport {} -> {}", oldLamport, getLamport());
      }
    }

    byte[] encodeTypeSpec() {
      return typeSpec.toBytes();
    }

    /**
     * Each syncable state maps to a fixed byte sent in the pack; any other state throws, and
     * createOpQueuePack catches that and returns null.
     */
    private byte getMetaState() {
      int metaState;
      switch (state) {
        case ATTACHING:
          metaState = 2;
          break;
        case ATTACHING_OR_CREATING:
          metaState = 3;
          break;
        case LOCALLY_STORED:
          metaState = 1;
          break;
        case LOCAL_DELETING:
          metaState = 9;
          break;
        case DELETING:
          metaState = 8;
          break;
        case ATTACHED:
          metaState = 0;
          break;
        case DETACHING:
          metaState = 4;
          break;
        default:
          throw new KaleidoRuntimeException("Cannot send in this state : "
              + state.toString());
      }
      return (byte) metaState;
    }

    /**
     * A refused check returns NO_OP without using an id. On success the operation gets the next id
     * and the current state before executeLocal, because both are stored and sent with it.
     */
    Object execute(Operation op) {
      writeLock.lock();
      try {
        if (checkStateForExecute(op.getType())) {
          op.setOpId(opId.next());
          op.setDataState(getFullState());

          Object ret = op.executeLocal(this);
          // Giving the id back keeps the sequence free of gaps when executeLocal refuses the
          // operation.
          if (ret == NO_OP) {
            // the operation fails
            op.setOpId(opId.rollback());
            return ret;
          }
          // MEMORY_ONLY operations change only memory: nothing is stored, buffered or delivered.
          if (state != FullDataState.MEMORY_ONLY && broker != null) {
            broker.insertLocalOperation(this, op);
            // Buffering only while syncable and above cseq keeps the buffer in line with what
            // createOpQueuePack will push.
            if (broker.syncable() && op.getSeq() > checkPoint.getCseq()) {
              localOpBuffer.append(op);
            }

            broker.deliverOperation(this, op);
          }
          return ret;
        }

        return NO_OP;
      } catch (KaleidoStorageException exception) {
        log.error("an error occurs in storing {} with exception {}", op,
            exception.getStackTrace());
        broker.rollBack(this);
        invokeDataHandlerForStorageException(exception);
        return NO_OP;
      } finally {
        log.loggingOut();
        writeLock.unlock();
      }
    }

    void writeLock() {
      writeLock.lock();
    }

    void writeUnlock() {
      writeLock.unlock();
    }

    /**
     * The code is kept at once, so it is seen even with no data handler; the handler itself runs
     * on the executor.
     */
    void callDataHandlerForStateChanged(OnState<?> state) {
      ((KaleidoDataTypeImpl) state.getData()).resultCode = state.getCode();
      // Built with no operation handler; with a null data handler add queues nothing and run
      // starts no task.
      HandlerCaller<?> caller = new HandlerCaller<>(this.dataHandler);
      caller.add(state);
      caller.run();
    }

    /**
     * The configured capacity limit is passed as the extra value of the callback.
     */
    void invokeDataHandlerForErrorCapacityOverflow() {
      log.warn("Out of capacity: operation is not permitted.");
      if (dataHandler != null) {
        HandlerCaller<?> caller = new HandlerCaller<>(this.dataHandler);
        caller.add(OnState.create(this, Code.ERR_CAPACITY_OVERFLOW,
            Config.Kaleido.getCapacityLimit(), getClass()));
        caller.run();
      }
    }

    boolean affordableCapacity(int operationCapacity) {
      return true;
    }

    /**
     * CREATE in ATTACHING_OR_CREATING is allowed at once; any other CREATE falls through to the
     * DELETE rule, which refuses anonymous or non-writable owners and then allows only
     * LOCALLY_STORED or ATTACHED.
     */
    private boolean checkStateForExecute(OperationType opType) {
      switch (opType) {
        case CREATE:
          if (state == FullDataState.ATTACHING_OR_CREATING) {
            return true;
          }
          // otherwise checked in the same way as DELETE
        case DELETE:
          if (getOwnerType() == UserType.ANONYMOUS
              || isNotWritableOperation()) {
            log.error(
                "\"{}\" ({}) does not allow to execute operations due to no authority",
                key, type.name());
            return false;
          }
          if (state == FullDataState.LOCALLY_STORED
              || state == FullDataState.ATTACHED) {
            return true;
          } else {
            log.warn("{} is not allowed at {} state.", opType.name(),
                state.name());
            return false;
          }
        default:
          // MEMORY_ONLY allows other operations without the permission check; execute then keeps
          // them in memory only.
          if (state == FullDataState.MEMORY_ONLY) {
            return true;
          }
          if (isNotWritableOperation()) {
            log.error(
                "\"{}\" ({}) does not allow to execute operations due to no authority",
                key, type.name());
            return false;
          }
          if (state == FullDataState.LOCALLY_STORED
              || state == FullDataState.ATTACHED
              || state == FullDataState.MEMORY_ONLY) {
            return true;
          } else {
            log.warn("{} is not allowed at {} state.", opType.name(),
                state.name());
            return false;
          }
      }
    }

    private UserType getOwnerType() {
      // Null without a broker, so the anonymous test in checkStateForExecute is false when
      // disconnected.
      return broker != null ? broker.getClientId().getOwnerType() : null;
    }

    private boolean isNotWritableOperation() {
      // False without a broker, so permissions are checked only while connected.
      return broker != null
          && !prop.isWritable(broker.getOwner(), getOwnerType());
    }

    boolean replayWithNoLock(Operation op) throws KaleidoStorageException {
      return replayWithNoLock(op, null);
    }

    /**
     * An own, non-snapshot operation whose seq is not above the current seq is a duplicate and
     * returns false; otherwise seq jumps to it. With seq 10, an own seq 10 is refused and seq 11
     * is replayed with seq set to 11. A Runnable result becomes an operation-handler callback, and
     * the operation records the local lamport after the sync.
     */
    boolean replayWithNoLock(Operation op, HandlerCaller<?> handlerCaller)
        throws KaleidoStorageException {
      if (!(op instanceof SnapshotOperation)) {
        if (getClientNum() == op.getClientNum()) {
          if (opId.getSeq() >= op.getSeq()) {
            return false;
          }
          opId.setSeq(op.getSeq());
        }
      }

      opId.syncLamport(op.getLamport());

      Object ret = op.executeRemote(this);
      if (ret != null && handlerCaller != null) {
        if (ret instanceof Runnable) {
          handlerCaller.addOpRunnable((Runnable)ret);
        }
      }
      op.setLocalLamport(opId.getLamport());
      return true;
    }

    String getInternalState() {
      return opId.toString() + "\n";
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public DataType getType() {
      return type.type;
    }

    @Override
    public DataTypeState getState() {
      return state.getDataState();
    }

    @Override
    public Code getStateCode() {
      return resultCode;
    }

    @Override
    public <T extends KaleidoDataType> Replayer<T> getReplayer() {
      // Null while disconnected.
      return broker != null ? broker.<T>getReplayer(this, null)
          : null;
    }

    Dtuid getDtuid() {
      return dtuid;
    }

    /**
     * The log header is rebuilt because it embeds the dtuid.
     */
    void setDtuid(Dtuid dtuid) {
      this.dtuid = dtuid;
      log.setHeader(
          new LogHeader(null, getClientNum(), dtuid.toString()).get());
    }

    FullDataType getFullType() {
      return type;
    }

    FullDataTypeSpec getFullTypeSpec() {
      return typeSpec;
    }

    /**
     * Subclasses update their element classes from the new spec through setTypeClasses.
     */
    void setFullTypeSpec(FullDataTypeSpec typeSpec) {
      this.typeSpec = typeSpec;
      setTypeClasses(typeSpec);
    }

    abstract void setTypeClasses(FullDataTypeSpec typeSpec);

    @Override
    public DataTypeSpec getTypeSpec() {
      return typeSpec;
    }

    int getClientNum() {
      return opId.getClientNum();
    }

    boolean hasValidClientNum() {
      // Integer.MIN_VALUE marks a client number that has not been assigned yet.
      return opId.getClientNum() != Integer.MIN_VALUE;
    }

    CheckPoint getCheckPoint() {
      return checkPoint;
    }

    void setCheckPoint(CheckPoint checkPoint) {
      this.checkPoint = checkPoint;
      log.info("sets checkPoint {}", checkPoint);
    }

    /**
     * Unlike setFullState, this persists the state through the broker when connected and can throw
     * on storage failure.
     */
    void updateFullState(FullDataState state) throws KaleidoStorageException {
      if(broker != null){
        log.info("changes state {} -> {}", this.state, state);
      }
      this.state = state;
      if(broker != null){
        broker.updateState(this);
      }
    }

    FullDataState getFullState() {
      return state;
    }

    void setFullState(FullDataState state) {
      this.state = state;
    }

    /**
     * Only the owner field is set in the property; it goes through execute, so the state and
     * permission checks apply.
     */
    @Override
    public void changeOwnerForMasterUser(KaleidoUser user) {
      if(user == null || user.getUid() == null)
        return;
      DataProperty property = new DataProperty(
          Dtuid.fromString(user.getUid().toString()), null, null, null, null);
      execute(new PropertyOperation(property));
    }

    @Override
    public DataHandler<? extends KaleidoDataType> getDataHandler() {
      return dataHandler;
    }

    @Override
    public void setDataHandler(DataHandler<? extends KaleidoDataType> handler) {
      this.dataHandler = handler;
    }

    void setDataBroker(DataBroker broker) {
      this.broker = broker;
    }

    OperationId getOpId() {
      return opId;
    }

    void setOpId(OperationId opId) {
      this.opId = opId;
    }

    Timestamp getTimestamp() {
      return new Timestamp(opId);
    }

    int getSeq() {
      return opId.getSeq();
    }

    void setSeq(int seq) {
      opId.setSeq(seq);
    }

    short getEpoch() {
      return opId.getEpoch();
    }

    void setEpoch(short epoch) {
      opId.setEpoch(epoch);
    }

    DataProperty getProperty() {
      return prop;
    }

    void setProperty(byte[] bytes) {
      // Replaces the whole property with the decoded one.
      prop = DataProperty.fromBytes(bytes, false);
    }

    /**
     * The epoch only moves forward. The obsolete epoch is computed as an int so underflow is
     * caught before the short cast: with epoch -32760 and an allowed span of 10, -32770 is below
     * Short.MIN_VALUE and no collection runs.
     */
    void setEpochWithGC(short epoch) {
      if (getEpoch() < epoch) {
        opId.setEpoch(epoch);
        int obsoleteEpoch = epoch - Config.getAllowedEpoch();
        if (obsoleteEpoch >= Short.MIN_VALUE) {
          garbageCollect((short) obsoleteEpoch);
        }
      }
    }

    void garbageCollect(short epoch) {
      // to be overrided
    }

    long getLamport() {
      return opId.getLamport();
    }

    void setLamport(long lamport) {
      opId.setLamport(lamport);
    }

    boolean isAttached() {
      return state == FullDataState.ATTACHED;
    }

    /**
     * MEMORY_ONLY counts as deleted here, which also covers disconnect and storage failure.
     */
    boolean isDeleted() {
      return state == FullDataState.MEMORY_ONLY;
    }

    /**
     * The data is moved to MEMORY_ONLY so it stops using storage. The finally block runs even
     * after the early return, so the result code is always set and the handler is always told
     * ERR_DISK_EXCEPTION, even when that state change also fails.
     */
    void invokeDataHandlerForStorageException(
        KaleidoStorageException exception) {
      log.error("Disk Error is handled. DataTypeKey:{} {}", key,
          exception.getStackTrace());
      try {
        updateFullState(FullDataState.MEMORY_ONLY);
      } catch (KaleidoStorageException e) {
        log.error(
            "DataType can not be changed to MEMORY_ONLY because of Disk Error. DataTypeKey:{} {}",
            key, e.getStackTrace());
        return;
      } finally {
        resultCode = Code.ERR_DISK_EXCEPTION;
        HandlerCaller<?> caller = new HandlerCaller<>(dataHandler, null);
        caller.add(OnState.create(this, Code.ERR_DISK_EXCEPTION, key, getClass()));
        caller.run();
      }
    }

    /**
     * False when checkStateForExecute refuses the CREATE or its execution fails.
     */
    boolean create() {
      Operation op = new CreateOperation(this);
      return execute(op) != NO_OP;
    }

    void attach() {
      attach(FullDataState.ATTACHING);
    }

    /**
     * Sets the state in memory only; nothing is persisted here.
     */
    void attach(FullDataState state) {
      log.info("attaches");
      setFullState(state);
    }

    /**
     * The broker is cleared before the UNLOADED update, so that state is kept in memory and not
     * written through the broker.
     */
    public void unload() throws KaleidoStorageException {
      try {
        writeLock.lock();
        if (broker != null) {
          broker.unload(this);
        }
        this.broker = null;
        doUnload();
        localOpBuffer.clear();
        updateFullState(FullDataState.UNLOADED);
      } finally {
        writeLock.unlock();
      }
    }

    abstract void doUnload();

    /**
     * Only an ATTACHED data can detach; it moves to DETACHING and asks for a sync so the detach is
     * sent. It still returns true if storing the state failed.
     */
    @Override
    public boolean detach() {
      writeLock.lock();
      try {
        if (state != FullDataState.ATTACHED) {
          return false;
        }
        try {
          updateFullState(FullDataState.DETACHING);
        } catch (KaleidoStorageException e) {
          invokeDataHandlerForStorageException(e);
        }
        if (broker != null) {
          broker.sync(this);
        }
        return true;
      } finally {
        writeLock.unlock();
      }
    }

    void reserveSync() {
      if (broker != null) {
        broker.sync(this);
      }
    }

    @Override
    public boolean delete() {
      Operation op = new DeleteOperation();
      return execute(op) != NO_OP;
    }

    /**
     * Only the first and last buffered operations and the size go into the dump, which keeps it
     * short for large buffers.
     */
    JsonObject toDumpData() {
      JsonObject obj = new JsonObject();
      obj.addProperty("opId", opId.toString());
      obj.addProperty("prop", prop.toString());
      obj.addProperty("type", type.toString());
      obj.addProperty("state", state.toString());
      List<Operation> oplist = localOpBuffer.asList();
      int size = oplist.size();
      if (size > 0) {
        obj.addProperty("localOpBuffer-start", oplist.get(0).toString());
        obj.addProperty("localOpBuffer-end", oplist.get(size - 1).toString());
      }
      obj.addProperty("localOpBuffer-size", size);
      obj.addProperty("checkPoint", checkPoint.toString());
      if (resultCode != null) {
        obj.addProperty("resultCode", resultCode.toString());
      }
      obj.addProperty("typeSpec", typeSpec.toString());
      return obj;
    }

    /**
     * Works only after a key conflict and once the broker accepts the rename; returning to
     * LOCALLY_STORED and clearing the code lets createOpQueuePack push again.
     */
    @Override
    public boolean changeConflictKey(String newKey) {
      if (resultCode == Code.ERR_CREATE_KEY_CONFLICT && broker != null
          && broker.changeDataKey(this.key, newKey)) {
        this.key = newKey;
        try {
          updateFullState(FullDataState.LOCALLY_STORED);
        } catch (KaleidoStorageException e) {
          invokeDataHandlerForStorageException(e);
        }
        this.resultCode = null;
        return true;
      } else {
        return false;
      }
    }

    /**
     * Null when the state is not syncable, after a key conflict, on a storage error or on an
     * unsendable state. Operations from cseq+1 are packed and the new cseq counts them: with cseq
     * 5 and three operations 6 to 8, the pack carries cseq 8 and the old sseq.
     */
    OpQueuePack createOpQueuePack() {
      if (!state.isSyncable()
          || resultCode == Code.ERR_CREATE_KEY_CONFLICT) {
        return null;
      }

      readLock.lock();
      try {
        int seq = checkPoint.getCseq();
        OpQueue pushQ;
        try {
          pushQ = getLocalOpQueue(seq + 1);
        } catch (KaleidoStorageException exception) {
          invokeDataHandlerForStorageException(exception);
          return null;
        }

        CheckPoint cp = new CheckPoint(checkPoint.getSseq(),
            pushQ.size() + seq);
        try {
          return new OpQueuePack(dtuid, key, type.code, opId.getEpoch(),
              pushQ, cp, getMetaState(), typeSpec);
        } catch (KaleidoRuntimeException exception) {
          log.error("[{}] {}", dtuid, exception.getLocalizedMessage());
          return null;
        }
      } finally {
        log.loggingOut();
        readLock.unlock();
      }
    }

    /**
     * The buffer is tried first; when it returns null the operations are read from storage, and
     * with no broker an empty queue is returned.
     */
    private OpQueue getLocalOpQueue(int seq) throws KaleidoStorageException {
      OpQueue pushQ;
      boolean fromBuffer = true;

      pushQ = localOpBuffer.getNewOpQueueFromSeq(seq);
      if (pushQ == null) {
        if (broker == null) {
          return new OpQueue();
        }
        pushQ = broker.getOpQueueFromSeq(this, seq);
        fromBuffer = false;
      }

      validatePushQ(pushQ, seq, fromBuffer);

      return pushQ;
    }

    /**
     * Only logs when the first operation is beyond the requested seq; it never throws. Seqs are
     * printed as offsets from Integer.MIN_VALUE, where numbering starts.
     */
    private void validatePushQ(OpQueue pushQ, int seq, boolean fromBuffer)
        throws KaleidoStorageException {
      Operation firstOp = pushQ.peek();
      if (firstOp != null && firstOp.getSeq() > seq) {
        String seqList = "";
        if (broker != null) {
          seqList = broker.getAllSeqOfLocalOperations(this);
        }
        log.error(
            "made corrupt opqp that is from seq {} but the first one is {} from buffer: {}, stored:{}",
            seq - Integer.MIN_VALUE, firstOp.toShortString(), fromBuffer,
            seqList);
      }
    }

    /**
     * False for a missing or unassigned id. A data still holding the unassigned client number
     * takes the new id and stores the new owner.
     */
    boolean validateClientId(ClientId clientId) {
      if (clientId == null || !clientId.isAssigned()) {
        return false;
      }
      if (!hasValidClientNum()) {
        log.info("Update clientId for {} which has invalid clientId.", key);
        updateClientId(clientId);
        updateDatatypeOwner(clientId);
      }
      return true;
    }

    void updateDatatypeOwner(ClientId clientId) {
      try {
        broker.updateDatatypeOwner(clientId, dtuid);
      } catch (KaleidoStorageException exception) {
        invokeDataHandlerForStorageException(exception);
      }
    }

    /**
     * Forced only when the pack has both the error and snapshot bits; the applier has no handlers,
     * so no callbacks run.
     */
    void resetToSnapshot(OpQueuePack opQueuePack)
        throws KaleidoStorageException {
      OpQueuePackApplier applier = new OpQueuePackApplier(opQueuePack);
      applier.resetToSnapshot(
          opQueuePack.hasErrorBit() && opQueuePack.hasSnapshotBit());
    }

    void applyOpQueuePack(OpQueuePack opqp) throws KaleidoStorageException {
      OpQueuePackApplier applier = new OpQueuePackApplier(opqp);
      applier.apply();
    }

    void applyOpQueuePackWhenPrefetched(OpQueuePack opqp)
        throws KaleidoStorageException {
      OpQueuePackApplier applier = new OpQueuePackApplier(opqp);
      applier.applyWhenPrefetched();
    }

    /**
     * Used once per pack. handlerCaller gathers callbacks, resetHistoryInStorage is set when an
     * attach reset the data, and replayedOps lists every operation replayed, snapshot and local
     * replays included.
     */
    private class OpQueuePackApplier {
      OpQueuePack opqp;
      HandlerCaller<?> handlerCaller;
      boolean resetHistoryInStorage;

      List<Operation> replayedOps;

      OpQueuePackApplier(OpQueuePack opqp) {
        this.opqp = opqp;
        this.handlerCaller = null;
        this.resetHistoryInStorage = false;

        replayedOps = new LinkedList<>();
      }

      /**
       * No handlers and no replay: the whole pack is stored as a single operation, then the state
       * is moved on.
       */
      void applyWhenPrefetched() throws KaleidoStorageException {
        handlerCaller = new HandlerCaller<>(null, null);

        log.info("{} applies OpQueuePack when prefetched with CP:{} state:{}",
            key, checkPoint, state);

        // Captured before any update so the stored operation carries the state and checkpoint from
        // before this pack.
        FullDataState oldState = state;
        CheckPoint oldCp = checkPoint.clone();

        updateStateZeroth();
        excludeDuplicatedOperations();
        forwardCheckPoint();
        storeOpQueuePackWithOpQueuePackOperation(oldState, oldCp);
        updateStateFirst();
      }

      void apply() throws KaleidoStorageException {
        handlerCaller = new HandlerCaller<>(dataHandler, opHandler);

        updateStateZeroth();

        // The snapshot is taken off the queue first, and local operations are replayed on top of
        // it before the remote ones are handled.
        if (opqp.hasSnapshotBit()) {
          doResetToSnapshot(true, false);
        }

        // The expected count uses the old checkpoint, so this must run before forwardCheckPoint.
        excludeDuplicatedOperations();

        forwardCheckPoint();

        updateStateFirst();

        handleOperations();

        storeOpQueuePack();

        // Runs after storing so operations already acknowledged in the pack leave the buffer only
        // once the pack is stored.
        removeServerReceivedOperationsFromLocalBuffer();

        updateStateLast();

        // Callbacks start only after all state has been updated and stored.
        handlerCaller.run();
      }

      private void storeOpQueuePack() throws KaleidoStorageException {
        if (broker != null) {
          broker.storeOpQueuePack(KaleidoDataTypeImpl.this, opqp,
              resetHistoryInStorage);
        }
      }

      /**
       * Local operations are not replayed, and the broker's history is reset with an empty queue.
       */
      void resetToSnapshot(boolean force) throws KaleidoStorageException {
        handlerCaller = new HandlerCaller<>(null, null);
        doResetToSnapshot(false, force);
      }

      /**
       * The old native object is read only when an operation handler will get it. The snapshot
       * sets sseq, seq and the epoch, with collection of old epochs.
       */
      private void applySnapshot(SnapshotOperation sop)
          throws KaleidoStorageException {
        Object oldSnapshot = handlerCaller.hasOpHandler() ?
            getAsNativeObjectWithNoLock() : null;
        replayWithNoLock(sop);
        replayedOps.add(sop);
        handlerCaller.addSnapshotOp(oldSnapshot);
        checkPoint.setSseq(sop.getSseq());
        opId.setSeq(sop.getSeq());
        setEpochWithGC(opqp.getEpoch());
        log.info("applied {}, then opId: {}", sop, opId);
      }

      /**
       * Local operations above the snapshot's seq are replayed on top of it. Before each one the
       * id is set one below its lamport and seq so replay accepts it: seq 12 and lamport 40 give
       * seq 11 and lamport 39, then replay moves to 12 and syncs to 40. The first operation from
       * an epoch below the allowed one stops the loop, dropping it and all later ones.
       */
      private void replayLocalOpsAfterResetToSnapshot(boolean isExecuteLocal)
          throws KaleidoStorageException {
        OpQueue localOps = new OpQueue();
        if (isExecuteLocal && !resetHistoryInStorage) {
          localOps = getLocalOpQueue(opId.getSeq() + 1);
        }

        OpQueue opsToBeSaved = new OpQueue();
        // The buffer is cleared before the refill so only replayed operations remain in it.
        localOpBuffer.clear();
        if (localOps.size() > 0) {
          for (Operation op : localOps) {
            if (op.getEpoch() < Config
                .getAllowedEpoch(opqp.getEpoch())) {
              log.info("rejects from {} with opId:{}", op, opId);
              break;
            }
            opId.setLamport(op.getLamport() - 1L);
            opId.setSeq(op.getSeq() - 1);
            if (replayWithNoLock(op, handlerCaller)) {
              localOpBuffer.append(op);
              replayedOps.add(op);
              opsToBeSaved.append(op);
            }
          }
        }

        log.info("replays {} local operations after applying snapshot",
            opsToBeSaved.size());
        if (broker != null) {
          broker.resetToSnapshot(KaleidoDataTypeImpl.this, opsToBeSaved);
        }
      }

      /**
       * The first queued operation is cast to a snapshot. A snapshot that is not newer than the
       * current sseq is dropped unless forced.
       */
      private void doResetToSnapshot(boolean isExecuteLocal, boolean force)
          throws KaleidoStorageException {
        SnapshotOperation sop = (SnapshotOperation) opqp.getOpQueue().poll();
        if (checkPoint.getSseq() < sop.getSseq() || force) {
          log.info("resetToSnapshot CP before {} to ({}, {})", checkPoint,
              opqp.getCheckPoint().getSseq(),
              sop.getSeq() - Integer.MIN_VALUE);
          applySnapshot(sop);
          replayLocalOpsAfterResetToSnapshot(isExecuteLocal);
          resetHistoryInStorage = false;
        }
      }

      /**
       * Attaching states take the pack's cseq. With the attach bit in ATTACHING_OR_CREATING the
       * pack's dtuid is adopted, seq restarts at Integer.MIN_VALUE, the lamport at 0 and the
       * buffer is emptied, and stored history is marked for reset.
       */
      private void updateStateZeroth() {
        switch (state) {
          case ATTACHING_OR_CREATING:
            if (opqp.hasAttachBit()) {
              resetDatatype(opqp.getDtuid(), opId.getClientNum());
              resetHistoryInStorage = true;
            }
            // falls through
          case ATTACHING:
            int seq = opqp.getCheckPoint().getCseq();
            if (seq != checkPoint.getCseq()) {
              checkPoint.setCseq(seq);
            }
            break;
          default:
            break;
        }
      }

      /**
       * With the old checkpoint (sseq 10, cseq 3), the pack's (15, 5) and 5 queued operations, 5 -
       * 2 = 3 are expected and a skip of 2 is passed to exclude.
       */
      private void excludeDuplicatedOperations() {
        int expectedCount = calculateCountOfExpectedOperations(opqp.getCheckPoint());
        int skip = opqp.getOpQueue().size() - expectedCount;
        opqp.exclude(skip);
        log.info("skips {} operations in OpQueuePack", skip);
      }

      /**
       * Each field takes the larger of the two, so the checkpoint never moves back.
       */
      private void forwardCheckPoint() {
        CheckPoint opqpCp = opqp.getCheckPoint();
        CheckPoint oldCp = checkPoint.clone();
        if (checkPoint.sseq < opqpCp.sseq) {
          checkPoint.sseq = opqpCp.sseq;
        }
        if (checkPoint.cseq < opqpCp.cseq) {
          checkPoint.cseq = opqpCp.cseq;
        }
        log.info("forwards CP {} -> {}", oldCp, checkPoint);
      }

      private void removeServerReceivedOperationsFromLocalBuffer() {
        // The pack's cseq is the cutoff for removing buffered operations.
        localOpBuffer.removeBy(opqp.getCheckPoint().getCseq());
      }

      /**
       * Nothing is replayed in DELETING. A delete callback follows any DeleteOperation in the
       * pack, even one that was refused as a duplicate, and a replayer is offered only with a data
       * handler, a broker and something replayed.
       */
      private void handleOperations() throws KaleidoStorageException {
        if (FullDataState.DELETING == state)
          return;

        List<Operation> ops = opqp.getOperations();
        boolean deleted = false;
        for (Operation op : ops) {
          if (replayWithNoLock(op, handlerCaller)) {
            replayedOps.add(op);
          }
          if (op instanceof DeleteOperation) {
            deleted = true;
          }
        }

        log.info("replays {} remote operations", replayedOps.size());
        if (handlerCaller.hasDataHandler() && broker != null
            && replayedOps.size() > 0) {
          Replayer<?> replayer = broker.getReplayer(KaleidoDataTypeImpl.this,
              replayedOps);
          if (replayer != null) {
            handlerCaller.add(replayer);
          }
        }
        if (deleted) {
          handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE,
              KaleidoDataTypeImpl.this.getClass()));
        }
      }

      /**
       * Attaching and local states become ATTACHED, are persisted and report OK_ATTACH.
       * LOCAL_DELETING is set to DELETING in memory only, and a detach bit on ATTACHED or
       * DETACHING empties the buffer.
       */
      private void updateStateFirst() throws KaleidoStorageException {
        switch (state) {
          case ATTACHING:
          case ATTACHING_OR_CREATING:
          case LOCALLY_STORED:
            updateFullState(FullDataState.ATTACHED);

            handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_ATTACH,
                KaleidoDataTypeImpl.this.getClass()));
            break;
          case LOCAL_DELETING:
            state = FullDataState.DELETING;
            break;
          case ATTACHED:
          case DETACHING:
            if (opqp.hasDetachBit()) {
              localOpBuffer.clear();
            }
            break;
          default:
            break;
        }
      }

      /**
       * Stores a copy of the pack whose queue holds one operation wrapping the original pack, the
       * earlier state and the earlier checkpoint; that operation's local lamport is the negated
       * current lamport.
       */
      private void storeOpQueuePackWithOpQueuePackOperation(FullDataState state,
          CheckPoint cp) throws KaleidoStorageException {
        OpQueuePack newOpqp = new OpQueuePack(opqp);
        OpQueue newOpq = new OpQueue();

        OpQueuePackOperation opqpOp = new OpQueuePackOperation(state, opqp,
            cp);
        opId.syncLamport(0);
        opqpOp.setLocalLamport(-opId.getLamport());

        newOpq.append(opqpOp);

        newOpqp.setOpQueue(newOpq);
        log.info("make OpQueuePackOperation:{}", opqpOp);

        if (broker != null) {
          broker.storeOpQueuePack(KaleidoDataTypeImpl.this, newOpqp,
              resetHistoryInStorage);
        }
      }

      /**
       * The delete bit wins over the detach bit; both end MEMORY_ONLY with their own code.
       * Otherwise a newer epoch triggers collection and the unchanged state is stored again
       * through the broker.
       */
      private void updateStateLast() throws KaleidoStorageException {
        if (opqp.hasDeleteBit()) {
          updateFullState(FullDataState.MEMORY_ONLY);

          handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE,
              KaleidoDataTypeImpl.this.getClass()));
        } else if (opqp.hasDetachBit()) {
          updateFullState(FullDataState.MEMORY_ONLY);

          handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DETACH,
              KaleidoDataTypeImpl.this.getClass()));

        } else if (opqp.getEpoch() > getEpoch()) {
          log.info("updates epoch {} -> {}",
              getEpoch() - Short.MIN_VALUE, opqp.getEpoch() - Short.MIN_VALUE);
          setEpochWithGC(opqp.getEpoch());
          updateFullState(state);
        }
      }

      /**
       * Expected operations are the sseq advance minus the cseq advance. Taking the read lock
       * works even while this thread holds the write lock, since a ReentrantReadWriteLock write
       * holder may also take the read lock.
       */
      private int calculateCountOfExpectedOperations(CheckPoint newCheckPoint) {
        int count;
        readLock.lock();
        try {
          count = (int) (newCheckPoint.getSseq() - checkPoint.getSseq())
              - (newCheckPoint.getCseq() - checkPoint.getCseq());
        } finally {
          readLock.unlock();
        }
        return count;
      }
    }

    @Override
    public <H extends OperationHandler> H getRemoteOperationHandler() {
      return (H) opHandler;
    }

    /**
     * Also rebuilds the log header through setDtuid.
     */
    private void resetDatatype(PrivUid.Dtuid dtuid, int clientNum) {
      setDtuid(dtuid);
      opId.setClientNum(clientNum);
      opId.setLamport(0L);
      opId.setSeq(Integer.MIN_VALUE);
      localOpBuffer.clear();
    }

    String getAsJson() {
      Gson gson = new GsonBuilder().create();
      return gson.toJson(new DatatypeJson(this));
    }

    /**
     * Gson serialises these fields. typeSepc is decoded again to build the type text, and any
     * state not listed leaves state null, which Gson leaves out by default.
     */
    static class DatatypeJson {
      String key;
      byte[] typeSepc;
      String type;
      Object snapshot;
      String state;

      DatatypeJson(KaleidoDataTypeImpl datatype) {
        this.key = datatype.getKey();
        this.typeSepc = datatype.encodeTypeSpec();
        this.type = datatype.getType().name()
            + FullDataTypeSpec.fromBytes(typeSepc).toString();
        switch (datatype.getState()) {
          case ATTACHING:
          case LOCALLY_STORED:
            this.state = datatype.getState().name();
            break;
          case ATTACHED:
            this.state = "NORMAL";
            break;
          case MEMORY_ONLY:
            this.state = "DELETED";
            break;
          default:
            break;
        }
        this.snapshot = datatype.getAsNativeObject();
      }

    }

    /**
     * Out-of-range sizes are logged and ignored; valid ones become a custom property operation
     * that is stored and sent through execute.
     */
    @Override
    public void setMaxPullSize(int size) {
      if (size < Config.Kaleido.getMinPullOperationSize() || size > Config.Kaleido.getMaxPullOperationSize()) {
        log.error("Available size of operation pulling from server should be between {} and {}",
          Config.Kaleido.getMinPullOperationSize(), Config.Kaleido.getMaxPullOperationSize());
        return;
      }
      execute(PropertyOperation.createForCustom("MaxPullSize", ""
        + size));
    }

    @Override
    public KaleidoAcl getKaleidoAcl() {
      return KaleidoAcl.toKaleidoAcl(prop);
    }

    @Override
    public PublicPermission getPublicPermission() {
      // Null when the property has no public entry.
      return prop.getPublicAce() != null ? PublicPermission.fromCode(
        prop.getPublicAce().getCode()) : null; 
    }

    @Override
    public void setPublicPermission(PublicPermission publicPermission) {
      // Only the public entry is set in the property; the other fields stay null.
      DataProperty property = new DataProperty(null, new Ace(
        publicPermission), null, null, null);
      execute(new PropertyOperation(property));
    }

    @Override
    public void addPermittedUserPermission(KaleidoUser user,
                                           Permission permission) {
      Map<Dtuid, Ace> permittedUser = new HashMap<>();
      permittedUser.put(user.getUid(),
        new Ace(FullPermission.fromPermission(permission)));
      DataProperty property = new DataProperty(null, null, permittedUser, null,
        null);
      execute(new PropertyOperation(property));
    }

    @Override
    public void removePermittedUserPermission(KaleidoUser user) {
      Map<Dtuid, Ace> permittedUser = new HashMap<>();
      // Removal is sent as an entry with FullPermission.NONE rather than by deleting the entry.
      permittedUser.put(user.getUid(), new Ace(FullPermission.NONE));
      DataProperty property = new DataProperty(null, null, permittedUser, null,
        null);
      execute(new PropertyOperation(property));
    }

    @Override
    public int hashCode() {
      // Uses key, dtuid and type, so all three must be non-null.
      int result = key.hashCode();
      result += dtuid.hashCode() * 31;
      result += type.hashCode() * 31;
      return result;
    }

    /**
     * Queues callbacks while state is being changed and starts them later; data-handler callbacks
     * run before operation-handler callbacks in one executor task.
     */
    class HandlerCaller<W extends KaleidoDataType> {
      private DataHandler<W> dataHandler;
      private OperationHandler opHandler;

      private List<Runnable> dataRunnables;
      private List<Runnable> opRunnables;

      HandlerCaller(DataHandler<W> dataHandler) {
        this(dataHandler, null);
      }

      HandlerCaller(DataHandler<W> dataHandler, OperationHandler opHandler) {
        this.dataHandler = dataHandler;
        this.opHandler = opHandler;
        this.dataRunnables = new ArrayList<Runnable>();
        this.opRunnables = new ArrayList<Runnable>();
      }

      boolean hasDataHandler() {
        return dataHandler != null;
      }

      boolean hasOpHandler() {
        return opHandler != null;
      }

      void run() {
        // When nothing is queued no task is submitted.
        if (dataRunnables.size() + opRunnables.size() == 0)
          return;

        FixedExecutorService.execute(new Runnable() {
          @Override
          public void run() {
            for (Runnable r : dataRunnables) {
              r.run();
            }
            for (Runnable r : opRunnables) {
              r.run();
            }
          }
        });
      }

      /**
       * Queued only when a data handler exists; the result code is set on the executor thread just
       * before the callback runs.
       */
      void add(final OnState<?> result) {
        if (dataHandler != null) {
          dataRunnables.add(new Runnable() {
            @Override
            public void run() {
              if (dataHandler != null) {
                ((KaleidoDataTypeImpl)result.getData()).resultCode = result.getCode();
                dataHandler.onStateChanged((OnState<W>) result);
              }
            }
          });
        }
      }

      /**
       * The OnRemote wrapper is built only when the task runs.
       */
      void add(final Replayer<?> replayer) {
        if (dataHandler != null) {
          dataRunnables.add(new Runnable() {
            @Override
            public void run() {
              if (dataHandler != null) {
                OnRemote<W> result = OnRemote.create(replayer,
                    KaleidoDataTypeImpl.this, KaleidoDataTypeImpl.this
                        .getClass());
                dataHandler.onRemoteOperations(result);
              }
            }
          });
        }
      }

      void addOpRunnable(Runnable r) {
        if (opHandler != null && r != null) {
          opRunnables.add(r);
        }
      }

      /**
       * A null runnable from the subclass is skipped.
       */
      void addSnapshotOp(Object oldSnapshot) {
        if (opHandler != null) {
          Runnable r = getSnapshotOperationHandlerRunnable(oldSnapshot);
          if (r != null) {
            opRunnables.add(r);
          }
        }
      }
    }

    abstract String getSummary();

    abstract void init(Object data);

    /**
     * May return null; addSnapshotOp then queues nothing.
     */
    abstract Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot);

    /**
     * Called by applySnapshot without taking a lock.
     */
    abstract Object getAsNativeObjectWithNoLock();

    abstract Object getPrintJson();

    abstract byte[] getSnapshot();

    abstract void setSnapshot(byte[] snapshot);
  }
}
