/*
 * Defines the operation kinds that carry changes to a replicated data object, all sharing one
 * binary envelope with a payload specific to each kind. Operation.toBytes writes the type code,
 * the data state, the id bytes and then the subclass payload from getSnapshot. decode reads those
 * four fields back in the same order, builds the class registered for the type code through its
 * no-arg constructor, and then sets the id, the state and the payload. For decode to rebuild a
 * subclass, it needs a no-arg constructor, and its setSnapshot must read exactly what its
 * getSnapshot writes. Operations are applied through executeLocal or executeRemote against a
 * KaleidoDataTypeImpl, which return true, NO_OP or null.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.Custom;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivOperations {
  static Logger logger = LoggerFactory.getLogger(PrivOperations.class);

  public static abstract class Operation {
    /**
     * The setters for epoch, lamport, client number and seq all change this id in place rather
     * than replacing it.
     */
    private OperationId id;
    private FullDataState dataState;

    /**
     * Only setOpId or a subclass's setSnapshot assigns ts, so an operation built directly by a
     * constructor has no timestamp until one of them runs.
     */
    protected Timestamp ts;
    /**
     * Kept apart from the id's lamport: setOpId copies the id's lamport here, but setLamport
     * changes only the id, so the two can differ.
     */
    private long localLamport;
    private OperationType opType;

    Operation(OperationType opType) {
      this.opType = opType;
      // Every new operation starts as ATTACHING; decode overwrites this with the serialized state.
      this.dataState = FullDataState.ATTACHING;
      this.id = new OperationId();
    }

    abstract byte[] getSnapshot();
    abstract void setSnapshot(byte[] bytes);

    /**
     * Reads type, state, id and payload in the order toBytes writes them. Any failure, including a
     * type code whose class lookup yields null, is logged with the Base64 of the input and
     * rethrown as KaleidoRuntimeException.
     */
    public static <T extends Operation> T decode(byte[] bytes) {
      Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
      byte type = deserializer.readByte();
      FullDataState dataState = FullDataState.fromCode(deserializer.readByte());
      OperationId id = OperationId.fromBytes(deserializer.readByteArray());
      byte[] params = deserializer.readByteArray();

      Class<? extends Operation> opClass = OperationType.getClass(type);
      try {
        @SuppressWarnings("unchecked")
        T op = (T) opClass.getDeclaredConstructor().newInstance();
        // setOpId must come before setSnapshot: it derives ts from the id, and
        // PropertyOperation.setSnapshot then replaces that ts with the serialized one; reversing
        // the order would discard the serialized timestamp.
        op.setOpId(id);
        op.setDataState(dataState);
        op.setSnapshot(params);
        return op;
      } catch (Exception e) {
        logger.error("exception occurs while decoding {} operation with {} : {}", opClass != null ? opClass.getName() : "unknown", Base64.encodeBase64String(bytes), e);
        throw new KaleidoRuntimeException(e);
      }
    }

    public FullDataState getDataState() {
      return this.dataState;
    }

    public void setDataState(FullDataState dataState) {
      this.dataState = dataState;
    }

    /**
     * The field order here is the contract decode relies on; changing it breaks reading of bytes
     * already written.
     */
    public byte[] toBytes() {
      Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
      serializer.write(opType.getCode());
      serializer.write(this.dataState.getCode());
      serializer.write(this.id.toBytes());
      serializer.write(getSnapshot());
      return serializer.finish();
    }

    public OperationId getId() {
      return this.id;
    }

    /**
     * Re-derives localLamport and ts from the new id; later setters that change the id do not
     * refresh ts.
     */
    void setOpId(OperationId id) {
      this.id = id;
      this.localLamport = id.getLamport();
      this.ts = new Timestamp(id);
    }

    public short getEpoch() {
      return this.id.getEpoch();
    }

    public void setEpoch(short epoch) {
      this.id.setEpoch(epoch);
    }

    public long getLamport() {
      return this.id.getLamport();
    }

    public void setLamport(long lamport) {
      this.id.setLamport(lamport);
    }

    public int getClientNum() {
      return this.id.getClientNum();
    }

    public void setClientNum(int clientNum) {
      this.id.setClientNum(clientNum);
    }

    /**
     * Integer.MIN_VALUE in the id's client number marks a client number that has not yet been
     * assigned.
     */
    public boolean hasInitialClientNum() {
      return this.id.getClientNum() == Integer.MIN_VALUE;
    }

    public int getSeq() {
      return this.id.getSeq();
    }

    public void setSeq(int seq) {
      this.id.setSeq(seq);
    }

    public long getLocalLamport() {
      return this.localLamport;
    }

    public void setLocalLamport(long lamport) {
      this.localLamport = lamport;
    }

    public OperationType getType() {
      return this.opType;
    }

    boolean isMeta() {
      return opType.isMeta();
    }

    JsonObject getAsJsonObject() {
      JsonObject jo = new JsonObject();
      jo.addProperty("type", opType.name());
      return jo;
    }

    @Override
    public String toString() {
      return opType.name() + id.toString() + " [" + localLamport + "] " + toStringOfParams();
    }

    public String toShortString() {
      return opType.name() + id.toString() + " [" + localLamport + "]";
    }

    /**
     * Two operations match on type, data state and id only; payloads are not compared here, so
     * subclasses add their own checks.
     */
    @Override
    public boolean equals(Object obj) {
      boolean equal = false;
      if (obj != null) {
        if (obj == this) {
          equal = true;
        } else if (obj instanceof Operation) {
          final Operation other = (Operation) obj;
          if (this.opType == other.opType && this.dataState == other.dataState && this.id.equals(other.id)) {
            equal = true;
          }
        }
      }
      return equal;
    }

    abstract String toStringOfParams();
    /**
     * Implementations return true when applied, KaleidoDataTypeImpl.NO_OP when nothing changed,
     * or, in one case, null.
     */
    abstract Object executeLocal(KaleidoDataTypeImpl datatype) throws KaleidoStorageException;
    abstract Object executeRemote(KaleidoDataTypeImpl datatype) throws KaleidoStorageException;
  }

  /**
   * Carries a full copy of a data object's state, its property bytes and an sseq; applying it
   * remotely replaces the target's state wholesale.
   */
  public static final class SnapshotOperation extends Operation {
    private byte[] snapshot;
    private byte[] prop;
    private long sseq;

    public SnapshotOperation(KaleidoDataTypeImpl datatype) {
      this(datatype, 0L);
    }

    /**
     * Holds a one-byte placeholder instead of real snapshot bytes, and leaves the id's lamport and
     * epoch untouched.
     */
    public SnapshotOperation(DataProperty property, long sseq) {
      super(OperationType.SNAPSHOT);
      this.snapshot = new byte[1];
      this.prop = property.toBytes(false);
      this.sseq = sseq;
    }

    /**
     * Captures the data object's current snapshot, lamport and epoch; localLamport is set to sseq,
     * not to the data's lamport.
     */
    public SnapshotOperation(KaleidoDataTypeImpl datatype, long sseq) {
      super(OperationType.SNAPSHOT);
      this.snapshot = datatype.getSnapshot();
      this.prop = datatype.getProperty().toBytes(false);
      this.sseq = sseq;
      setLocalLamport(sseq);
      setLamport(datatype.getLamport());
      setEpoch(datatype.getEpoch());
    }

    /**
     * Used by decode; all fields stay unset until setSnapshot fills them.
     */
    public SnapshotOperation() {
      super(OperationType.SNAPSHOT);
    }

    public byte[] getProperty() {
      return this.prop;
    }

    public byte[] getSnapshotWithoutMeta() {
      return this.snapshot;
    }

    @Override
    public byte[] getSnapshot() {
      // Payload layout is snapshot bytes, sseq, then property bytes, matching the read order in
      // setSnapshot.
      Serializer s = PrivSerializer.SerializerBuilder.getDefault();
      s.write(this.snapshot);
      s.write(this.sseq);
      s.write(this.prop);
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
      this.snapshot = d.readByteArray();
      this.sseq = d.readLong();
      this.prop = d.readByteArray();
    }

    public int getSnapshotSize() {
      return this.snapshot.length + this.prop.length;
    }

    public long getSseq() {
      return this.sseq;
    }

    @Override
    public String toStringOfParams() {
      return "sseq:" + this.sseq + " size:" + this.snapshot.length;
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) {
      return true;
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) {
      // With a snapshot present, overwrites the target's snapshot, property, checkpoint sseq,
      // lamport and epoch from this operation; with none, it changes nothing and reports NO_OP.
      Object result;
      if (this.snapshot != null) {
        datatype.setSnapshot(this.snapshot);
        datatype.setProperty(this.prop);
        datatype.getCheckPoint().setSseq(this.sseq);
        datatype.setLamport(getLamport());
        datatype.setEpoch(getEpoch());
        result = true;
      } else {
        result = KaleidoDataTypeImpl.NO_OP;
      }
      return result;
    }
  }

  /**
   * Carries property changes (access lists, custom entries, owner) to be merged into a data
   * object, each ordered by this operation's timestamp.
   */
  public static final class PropertyOperation extends Operation {
    DataProperty property;

    PropertyOperation(DataProperty property) {
      super(OperationType.PROPERTY);
      this.property = property;
    }

    PropertyOperation() {
      super(OperationType.PROPERTY);
    }

    /**
     * Builds a property with one custom entry stamped Timestamp.oldest, the null uid and null
     * access fields, so only the custom entry and owner go through the update path with real
     * values.
     */
    static PropertyOperation createForCustom(String key, String value) {
      Map<String, Custom> custom = new HashMap<>();
      custom.put(key, new Custom(value, Timestamp.oldest));
      DataProperty property = new DataProperty(Dtuid.nullOne, null, null, null, custom);
      return new PropertyOperation(property);
    }

    public DataProperty getProperty() {
      return this.property;
    }

    public Timestamp getTimestamp() {
      return this.ts;
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = PrivSerializer.SerializerBuilder.getDefault();
      // The payload holds the property bytes with the true flag, then the timestamp, which
      // setSnapshot restores into ts.
      s.write(this.property.toBytes(true));
      s.write(this.ts);
      return s.finish();

    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
      this.property = DataProperty.fromBytes(d.readByteArray(), true);
      this.ts = d.readTimestamp();
    }

    @Override
    String toStringOfParams() {
      return this.ts + property.toString();
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) {
      return executeCommon(datatype);
    }

    /**
     * Each update is called on its own rather than chained with ||, so every part is merged even
     * after an earlier one reported a change. The access and custom updates take ts, but the owner
     * update does not. The result is NO_OP only if none of the five updates reported a change.
     */
    Object executeCommon(KaleidoDataTypeImpl datatype) {
      boolean noOp = true;
      DataProperty targetDataProperty = datatype.getProperty();
      if (targetDataProperty.updatePublicAce(property.getPublicAce(), ts)) {
        noOp = false;
      }
      if (targetDataProperty.updatePermittedUserAcl(property.getPermittedUserAcl(), ts)) {
        noOp = false;
      }
      if (targetDataProperty.updateGroupAcl(property.getGroupAcl(), ts)) {
        noOp = false;
      }
      if (targetDataProperty.updateCustom(property.getCustom(), ts)) {
        noOp = false;
      }
      if (targetDataProperty.updateOwner(property.getOwner())) {
        noOp = false;
      }
      return noOp ? KaleidoDataTypeImpl.NO_OP : true;
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) {
      return executeCommon(datatype);
    }

  }

  /**
   * Carries the initial snapshot and property of a newly created data object.
   */
  public static final class CreateOperation extends Operation {

    byte[] snapshot;
    byte[] prop;

    public CreateOperation(KaleidoDataTypeImpl datatype) {
      super(OperationType.CREATE);
      this.snapshot = datatype.getSnapshot();
      this.prop = datatype.getProperty().toBytes(false);
    }

    public CreateOperation() {
      super(OperationType.CREATE);
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = PrivSerializer.SerializerBuilder.getDefault();
      s.write(this.snapshot);
      s.write(this.prop);
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
      this.snapshot = d.readByteArray();
      this.prop = d.readByteArray();
    }

    public String toStringOfParams() {
      return getAsJsonObject().toString();
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
      // The state moves to LOCALLY_STORED only if it is not already MEMORY_ONLY, ATTACHED or
      // ATTACHING_OR_CREATING.
      if (datatype.getFullState() != FullDataState.MEMORY_ONLY &&
        datatype.getFullState() != FullDataState.ATTACHED &&
        datatype.getFullState() != FullDataState.ATTACHING_OR_CREATING)
        datatype.updateFullState(FullDataState.LOCALLY_STORED);
      return true;
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
      // The remote copy overwrites the local snapshot and property; the state then becomes
      // ATTACHED unless the object is MEMORY_ONLY, which it keeps.
      datatype.setSnapshot(this.snapshot);
      datatype.setProperty(this.prop);
      if (datatype.getFullState() != FullDataState.MEMORY_ONLY)
        datatype.updateFullState(FullDataState.ATTACHED);
      return true;
    }

    public DataProperty getProperty() {
      return DataProperty.fromBytes(this.prop, false);
    }

    public void setProperty(DataProperty prop) {
      this.prop = prop.toBytes(false);
    }

    @Override
    public JsonObject getAsJsonObject() {
      JsonObject jo = super.getAsJsonObject();
      jo.addProperty("length", this.snapshot.length);
      return jo;
    }

    /**
     * Adds a byte-wise snapshot comparison to the base check; the property bytes are not compared.
     */
    @Override
    public boolean equals(Object obj) {
      boolean equal = false;
      if (super.equals(obj) && obj instanceof CreateOperation) {
        CreateOperation other = (CreateOperation) obj;
        if (Arrays.equals(this.snapshot, other.snapshot))
          equal = true;
      }
      return equal;
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(this.snapshot) + 13135;
    }
  }

  /**
   * Has an empty payload, and setSnapshot ignores its input.
   */
  public static final class DeleteOperation extends Operation {

    public DeleteOperation() {
      super(OperationType.DELETE);
    }

    @Override
    byte[] getSnapshot() {
      Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
      return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
    }

    @Override
    public String toStringOfParams() {
      return "";
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
      // ATTACHED goes to DELETING. LOCALLY_STORED goes to MEMORY_ONLY after a create key conflict,
      // otherwise to LOCAL_DELETING. Every other state is left as is.
      switch(datatype.getFullState()) {
      case ATTACHED:
        datatype.updateFullState(FullDataState.DELETING);
        break;
      case LOCALLY_STORED:
        if (datatype.getStateCode() == OnState.Code.ERR_CREATE_KEY_CONFLICT) {
          datatype.updateFullState(FullDataState.MEMORY_ONLY);
        } else {
          datatype.updateFullState(FullDataState.LOCAL_DELETING);
        }
        break;
      default:
        // do nothing
      }
      return true;
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
      // A remote delete always drops the object to MEMORY_ONLY, whatever its state.
      datatype.updateFullState(FullDataState.MEMORY_ONLY);
      return true;
    }
  }

  /**
   * Records a FullDataResult; applying it changes nothing on the target.
   */
  public static final class ErrorOperation extends Operation {
    FullDataResult result;

    public ErrorOperation(FullDataResult result) {
      super(OperationType.ERROR);
      this.result = result;
    }

    public ErrorOperation() {
      super(OperationType.ERROR);
    }

    @Override
    byte[] getSnapshot() {
      Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
      // The payload is the result code alone, read back with readInt and mapped through
      // FullDataResult.fromNum.
      serializer.write(this.result.getCode());
      return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
      this.result = FullDataResult.fromNum(deserializer.readInt());
    }

    @Override
    public String toStringOfParams() {
      return this.result.name();
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) {
      // do nothing
      return true;
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) {
      // do nothing
      return true;
    }

    public FullDataResult getResult() {
      return this.result;
    }

    @Override
    public boolean equals(Object obj) {
      boolean equal = false;
      if (super.equals(obj) && obj instanceof ErrorOperation) {
        ErrorOperation other = (ErrorOperation) obj;
        if (result == other.result )
          equal = true;
      }
      return equal;
    }

    @Override
    public JsonObject getAsJsonObject() {
      JsonObject jo = super.getAsJsonObject();
      jo.addProperty("ErrMsg", this.result.getMessage());
      return jo;
    }

    @Override
    public int hashCode() {
      return result.hashCode() + 13135;
    }
  }

  /**
   * Bundles a data state, an operation queue pack and a checkpoint; applying it changes nothing on
   * the target.
   */
  public static final class OpQueuePackOperation extends Operation {
    FullDataState state;
    OpQueuePack opqp;
    CheckPoint cp;

    public OpQueuePackOperation(FullDataState state, OpQueuePack opqp, CheckPoint cp) {
      super(OperationType.OPQUEUEPACK);
      this.state = state;
      this.opqp = opqp;
      // Stores a clone of the caller's checkpoint instead of keeping the caller's instance.
      this.cp = cp.clone();
    }

    public OpQueuePackOperation() {
      super(OperationType.OPQUEUEPACK);
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = PrivSerializer.SerializerBuilder.getDefault();
      s.write(this.state.getCode());
      s.write(this.opqp.toBytes());
      s.write(this.cp.toBytes());
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
      this.state = FullDataState.fromCode(d.readByte());
      this.opqp = OpQueuePack.fromBytes(d.readByteArray());
      this.cp = CheckPoint.fromBytes(d.readByteArray());
    }

    CheckPoint getCheckPoint() {
      return this.cp;
    }

    OpQueuePack getOpQueuePack() {
      return this.opqp;
    }

    FullDataState getFullDataState() {
      return state;
    }

    @Override
    String toStringOfParams() {
      return "state:" + this.state + " CP:" + this.cp + " OpQueuePack:" + this.opqp.toString();
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) {
      // do nothing
      return null;
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) {
      return true;
    }
  }
}
