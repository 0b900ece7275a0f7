/*
 * Keeps a distributed real-number counter whose whole state is one double that changes only by
 * adding a delta. The static factories cast the client to KaleidoClientImpl and hold its
 * availability while they work. They either build a fresh counter set to an initial value, or ask
 * checkAttach for an existing instance and otherwise register a new one through attachCommon; a
 * KaleidoStorageException is logged and turned into a null result. Local changes go through
 * execute with an IncOperation whose executeLocal calls incLocal, while remote deltas go through
 * incRemote, which also builds a Runnable for the registered handler. Multiplication and division
 * are turned into one increment, and snapshots carry only the double.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Distributed real number counter.
 * 
 */
public final class KaleidoRealCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {
    /**
     * The counter's only state; get, getSnapshot, getSummary and getPrintJson all read this field
     * directly, without locking.
     */
    private double value;

    /**
     * Create and attach a new distributed number counter instance.
     */
    @Nullable
    public static KaleidoRealCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
        // Delegates with an initial value of 0.0 and no handler.
        return create(client, key, options, 0.0, null);
    }

    /**
     * Create and attach a new distributed number counter instance.
     * 
     * @param initValue Initial value
     */
    @Nullable
    public static KaleidoRealCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
            double initValue) {
        return create(client, key, options, initValue, null);
    }

    /**
     * Create and attach a new distributed number counter instance with handler.
     */
    @Nullable
    public static KaleidoRealCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
            DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, options, 0.0, handler);
    }

    /**
     * Create and attach a new distributed number counter instance with handler.
     * 
     * @param initValue Initial value
     */
    @Nullable
    public static KaleidoRealCnt create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
            double initValue, DataHandler<? extends KaleidoDataType> handler) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        KaleidoRealCnt cnt = null;
        try {
            // Returns null when availability cannot be acquired, before any counter is built.
            if (!kaleido.acquireAvailability()) {
                return null;
            }

            // Any KaleidoStorageException thrown from here through createCommon is caught below,
            // logged with the key, and turned into a null result.
            checkCreate(kaleido, key);

            cnt = new KaleidoRealCnt(new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(),
                    createDataProperty(kaleido, options));
            // Overwrites the 0.0 set by the constructor, so the counter handed to createCommon
            // already holds initValue; the double is boxed to a Double, which init casts back.
            cnt.init(initValue);
            createCommon(kaleido, cnt, handler);
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoRealCnt {}.", key, e);
            return null;
        } finally {
            // Runs on every exit path, including the early null return and the storage-failure
            // return.
            kaleido.releaseAvailability();
        }
        return cnt;
    }

    /**
     * Attach to an existing distributed number counter.
     */
    @Nullable
    public static KaleidoRealCnt attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
        return attach(client, key, options, null);
    }

    /**
     * Attach to an existing distributed number counter with handler.
     */
    @Nullable
    public static KaleidoRealCnt attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
            DataHandler<? extends KaleidoDataType> handler) {
        // Passing false means a missing counter is not created.
        return doAttachOrCreate(client, key, options, handler, false);
    }

    /**
     * Attach to an existing distributed number counter or create if not exist.
     */
    @Nullable
    public static KaleidoRealCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options) {
        return doAttachOrCreate(client, key, options, null, true);
    }

    /**
     * Attach to an existing distributed number counter or create if not exist with
     * handler.
     */
    @Nullable
    public static KaleidoRealCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, options, handler, true);
    }

    /**
     * Builds the callback fired after a snapshot replaces the value; the new value is read without
     * taking the read lock.
     */
    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        final OperationHandler handler = (OperationHandler) opHandler;
        // oldSnapshot must be a Double (the value before the snapshot was applied); a null here throws
        // NullPointerException on unboxing.
        final double oldValue = (Double) oldSnapshot;
        final double newValue = getAsNativeObjectWithNoLock();
        // Both values are captured now, so the handler sees them as they were when the Runnable
        // was built, even if it runs later.
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoRealCnt.this, oldValue, newValue);
            }
        };
    }

    /**
     * Register operation handler.
     */
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // A handler that does not implement this class's OperationHandler is ignored and the
        // previous one stays, which keeps the casts in the snapshot and increment Runnables valid.
        if (handler instanceof OperationHandler) {
            this.opHandler = handler;
        }
    }

    /**
     * Returns the same number as get(), but boxed and read while holding readLock.
     */
    @Override
    public Double getAsNativeObject() {
        try {
            readLock.lock();

            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Double getAsNativeObjectWithNoLock() {
        return this.value;
    }

    /**
     * Starts every counter at 0.0 with the REALCNT type tag and an argument-less FullDataTypeSpec;
     * the factories set the real starting value afterwards.
     */
    KaleidoRealCnt(PrivUid.Dtuid id, String key, int clientNum, PrivDataProperty.DataProperty prop) {
        super(id, key, PrivDataType.FullDataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(), clientNum, prop);
        this.value = 0.0;
    }

    /**
     * Shared body of attach and attachOrCreate: a non-null result from checkAttach is returned as
     * it is; otherwise a new counter at 0.0 is built and passed to attachCommon with
     * createIfNotExists and the options.
     */
    @Nullable
    private static KaleidoRealCnt doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        KaleidoRealCnt cnt = null;
        try {
            if (!kaleido.acquireAvailability()) {
                return null;
            }

            // checkAttach receives the REALCNT tag and an empty spec, and its result is cast to
            // this class.
            cnt = (KaleidoRealCnt) checkAttach(kaleido, key, DataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(),
                    handler, createIfNotExists);
            if (cnt != null) {
                return cnt;
            }

            cnt = new KaleidoRealCnt(new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(),
                    createDataProperty(kaleido, options));
            attachCommon(kaleido, cnt, createIfNotExists, options, handler);
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoRealCnt {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }
        return cnt;
    }

    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        // do nothing
    }

    /**
     * A snapshot is exactly one double written by the default serializer; setSnapshot reads it
     * back in the same form.
     */
    @Override
    byte[] getSnapshot() {
        PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
        serializer.write(this.value);
        return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] snapshot) {
        PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
        // Replaces the value without notifying anyone; the handler is told through
        // getSnapshotOperationHandlerRunnable.
        this.value = deserializer.readDouble();
    }

    @Override
    void init(Object initialValue) {
        // initialValue must be a Double: a null fails on unboxing and any other type fails on the
        // cast.
        this.value = (Double) initialValue;
    }

    @Override
    void doUnload() {
        // do nothing
    }

    @Override
    String getSummary() {
        return "value: " + this.value;
    }

    /**
     * Adds the delta and returns the new total, shared by the local and remote paths; for example
     * 2.5 with delta -1.0 becomes 1.5.
     */
    private double incLocal(double delta) {
        this.value += delta;
        return this.value;
    }

    /**
     * Unlike the local path, this returns the handler Runnable rather than the new total, or null
     * when delivery is off; for value 3.0 and delta 2.0 the handler is told 3.0 → 5.0.
     */
    Object incRemote(double delta) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();

        double oldValue = this.value;
        double newValue = incLocal(delta);

        return runnableDelivery.getRunnableOfIncRemote(oldValue, newValue);
    }

    @Override
    public int getCapacityInBytes() {
        // The payload is a single double, 8 bytes.
        return Double.BYTES;
    }

    @Override
    Double getPrintJson() {
        return this.value;
    }

    /**
     * Returns current counter value.
     */
    public double get() {
        return this.value;
    }

    /**
     * Increments the counter by 1.0.
     * 
     * @return the incremented counter value.
     */
    public double inc() {
        return inc(1.0);
    }

    /**
     * Increments the counter by the delta.
     * 
     * @return the incremented counter value.
     */
    public double inc(double delta) {
        // When execute yields NO_OP, the current field is returned unchanged; otherwise the result
        // is the boxed new total produced by executeLocal.
        Object ret = execute(new IncOperation(delta));
        return (ret == NO_OP ? this.value : (Double) ret);
    }

    /**
     * Decrements the counter by 1.0.
     * 
     * @return the decremented counter value.
     */
    public double dec() {
        // Decrement is an increment by the negated delta, so it travels as the same IncOperation.
        return inc(-1.0);
    }

    /**
     * Decrements the counter by the delta.
     * 
     * @return the decremented counter value.
     */
    public double dec(double delta) {
        return inc(-delta);
    }

    /**
     * Multiplication.
     * 
     * @return the result
     */
    public double multi(double val) {
        double diff;
        try {
            readLock.lock();

            // Multiplication becomes a delta so it can travel as an IncOperation: value 4.0 times
            // 3.0 gives diff 8.0, and inc returns 12.0. The lock is released before inc, so a
            // change that lands in between is added to rather than replaced.
            diff = this.value * val - this.value;
        } finally {
            readLock.unlock();
        }
        return inc(diff);
    }

    /**
     * Division.
     * 
     * @return the result
     */
    public double div(double val) {
        double diff;
        try {
            readLock.lock();

            // Value 9.0 divided by 3.0 gives diff -6.0, and inc returns 3.0; with val 0.0, IEEE
            // arithmetic makes the diff infinite or NaN, and that is what gets added.
            diff = (this.value / val) - this.value;
        } finally {
            readLock.unlock();
        }
        return inc(diff);
    }

    /**
     * Carries only the delta, and its snapshot is that one double; executeLocal and executeRemote
     * apply it to the given counter.
     */
    static final class IncOperation extends PrivOperations.Operation {
        private double value;

        IncOperation(double val) {
            super(PrivOperationType.OperationType.REALCNT_INC);

            this.value = val;
        }

        /**
         * Leaves the delta at 0.0 until setSnapshot fills it.
         */
        public IncOperation() {
            super(PrivOperationType.OperationType.REALCNT_INC);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(this.value);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            this.value = deserializer.readDouble();
        }

        @Override
        String toStringOfParams() {
            return "delta:" + this.value;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoRealCnt realCnt = (KaleidoRealCnt) datatype;
            return realCnt.incLocal(value);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoRealCnt realCnt = (KaleidoRealCnt) datatype;
            return realCnt.incRemote(value);
        }

        @Override
        JsonObject getAsJsonObject() {
            // Adds the delta under the "value" key to the base JSON of the operation.
            JsonObject jo = super.getAsJsonObject();
            jo.addProperty("value", value);
            return jo;
        }
    }

    /**
     * Captures opHandler when it is constructed; off() decides whether any Runnable is produced.
     */
    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            super(KaleidoRealCnt.this.opHandler);
        }

        Runnable getRunnableOfIncRemote(final double oldValue, final double newValue) {
            if (off()) {
                return null;
            }

            final OperationHandler handler = (OperationHandler) KaleidoRealCnt.this.opHandler;
            return new Runnable() {
                @Override
                public void run() {
                    handler.onValueChanged(KaleidoRealCnt.this, oldValue, newValue);
                }
            };
        }
    }

    /**
     * Handles distributed real number counter operations.
     * 
     */
    public interface OperationHandler extends com.naver.kaleido.OperationHandler {
        /**
         * Passes the old and new value of the distributed real number counter on a
         * snapshot.
         */
        void onSnapshot(KaleidoRealCnt cnt, double oldValue, double newValue);

        /**
         * Passes the old and new value of the distributed real number counter whenever
         * it is changed remotely.
         */
        void onValueChanged(KaleidoRealCnt cnt, double oldValue, double newValue);
    }
}
