/*
 * Holds one distributed value of type V inside a CapacityElement, with a timestamp deciding which
 * remote write wins. The factories take the client's availability, check the key, build and
 * register the variable, and turn a KaleidoStorageException into a logged null. set sends a
 * SetOperation whose value is turned into stored form with GenericUtil.forStore. Its executeLocal
 * runs setLocal, which refuses a write that overflows the capacity, and its executeRemote runs
 * setRemote, which applies only a strictly newer timestamp and yields a handler Runnable. Reads
 * turn the stored form back into V with GenericUtil.forReturn, and snapshots hold the encoded
 * value followed by the timestamp.
 */
package com.naver.kaleido;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Distributed variable with arbitrary value type.
 */
@SuppressWarnings("unchecked")
public final class KaleidoVariable<V> extends CapacityLimitedDataType implements KaleidoDataType {
    /**
     * Used on every read to turn the stored form back into V; setTypeClasses can replace it.
     */
    private Class<V> valueClass;
    /**
     * Holds the value in the stored form produced by GenericUtil.forStore, never the raw V.
     */
    private CapacityElement element;
    /**
     * Timestamp of the last write that was applied; it starts at Timestamp.oldest so the first
     * remote write with a later stamp is accepted.
     */
    private PrivTimestamp.Timestamp ts;

    /**
     * Create and attach a new distributed variable instance.
     */
    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass) {
        // Delegates with a null initial value and no handler.
        return create(client, key, options, valueClass, null, null);
    }

    /**
     * Create and attach a new distributed variable instance.
     * 
     * @param initValue Initial value
     */
    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass, V initValue) {
        return create(client, key, options, valueClass, initValue, null);
    }

    /**
     * Create and attach a new distributed variable instance with handler.
     */
    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass, DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, options, valueClass, null, handler);
    }

    /**
     * Create and attach a new distributed variable instance with handler.
     */
    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass, V initValue,
            DataHandler<? extends KaleidoDataType> handler) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        KaleidoVariable<V> var = null;
        try {
            // Returns null when availability cannot be acquired, before any variable is built.
            if (!kaleido.acquireAvailability()) {
                return null;
            }

            checkCreate(kaleido, key);
            var = new KaleidoVariable<V>(new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(), valueClass,
                    createDataProperty(kaleido, options));
            // initValue may be null when an overload without it was used; it is stored through
            // GenericUtil.forStore before createCommon sees the variable.
            var.init(initValue);
            createCommon(kaleido, var, handler);
        } catch (KaleidoStorageException e) {
            // Any storage failure from checkCreate through createCommon ends here, and the caller
            // gets null.
            logger.error("Failed to attach KaleidoVariable {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }
        return var;
    }

    /**
     * Attach to an existing distributed variable.
     */
    @Nullable
    public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass) {
        return attach(client, key, options, valueClass, null);
    }

    /**
     * Attach to an existing distributed variable with handler.
     */
    @Nullable
    public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, options, valueClass, handler, false);
    }

    /**
     * Attach to an existing distributed variable or create if not exist.
     */
    @Nullable
    public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass) {
        return doAttachOrCreate(client, key, options, valueClass, null, true);
    }

    /**
     * Attach to an existing distributed variable or create if not exist with
     * handler.
     */
    @Nullable
    public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, options, valueClass, handler, true);
    }

    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        final OperationHandler<V> handler = (OperationHandler<V>) opHandler;
        // The old snapshot is cast straight to V, while the new value goes through forReturn; both
        // are captured before the Runnable is built.
        final V oldValue = (V) oldSnapshot;
        final V newValue = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoVariable.this, oldValue, newValue);
            }
        };
    }

    /**
     * Register operation handler.
     */
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // A handler of another OperationHandler type is ignored, which keeps the casts in the
        // Runnable builders valid.
        if (handler instanceof OperationHandler) {
            this.opHandler = handler;
        }
    }

    @Override
    public V getAsNativeObject() {
        try {
            readLock.lock();

            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    V getAsNativeObjectWithNoLock() {
        // Turns the stored form in the element back into an instance of valueClass.
        return GenericUtil.forReturn(element.get(), valueClass);
    }

    /**
     * Starts with an element holding null and the oldest timestamp; valueClass is also recorded in
     * the FullDataTypeSpec passed to the superclass.
     */
    KaleidoVariable(PrivUid.Dtuid id, String key, int clientNum, Class<V> valueClass,
            PrivDataProperty.DataProperty prop) {
        super(id, key, PrivDataType.FullDataType.VARIABLE, new PrivDataTypeSpec.FullDataTypeSpec(valueClass),
                clientNum, prop);

        this.valueClass = valueClass;
        this.element = new CapacityElement(this, null);
        this.ts = PrivTimestamp.Timestamp.oldest;
    }

    /**
     * Shared body of attach and attachOrCreate: a non-null result from checkAttach is returned as
     * it is; otherwise a new empty variable goes to attachCommon with the flag and the options.
     */
    @Nullable
    private static <V> KaleidoVariable<V> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key,
            DataTypeOptions options, @Nonnull Class<V> valueClass, DataHandler<? extends KaleidoDataType> handler,
            boolean createIfNotExists) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        KaleidoVariable<V> var = null;
        try {
            if (!kaleido.acquireAvailability()) {
                return null;
            }

            // checkAttach receives the VARIABLE tag and a spec built from valueClass.
            var = (KaleidoVariable<V>) checkAttach(kaleido, key, DataType.VARIABLE,
                    new PrivDataTypeSpec.FullDataTypeSpec(valueClass), handler, createIfNotExists);

            if (var != null) {
                return var;
            }

            var = new KaleidoVariable<V>(new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(), valueClass,
                    createDataProperty(kaleido, options));
            attachCommon(kaleido, var, createIfNotExists, options, handler);
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoVariable {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }
        return var;
    }

    @Override
    void init(Object initialValue) {
        element.set(GenericUtil.forStore(initialValue));
    }

    @Override
    void doUnload() {
        // Releases the element and clears the timestamp.
        element.remove();
        ts = null;
    }

    @Override
    String getSummary() {
        return "-";
    }

    @Override
    Object getPrintJson() {
        return GenericUtil.forPrint(element.get(), valueClass);
    }

    /**
     * Last writer wins by timestamp: with a local stamp t5, an incoming t7 replaces the value and
     * returns a handler Runnable, while an incoming t5 or older returns NO_OP and leaves value,
     * stamp and handler untouched.
     */
    private Object setRemote(Object v, PrivTimestamp.Timestamp ts) {
        if (this.ts.compareTo(ts) < 0) {
            RunnableDelivery runnableDelivery = new RunnableDelivery();

            // The old stored value is captured before the overwrite so the handler can be given
            // both values.
            Object oldV = element.get();
            element.set(v);
            this.ts = ts;

            return runnableDelivery.getRunnableOfSetRemote(oldV, v);
        }

        return NO_OP;
    }

    @Override
    byte[] getSnapshot() {
        PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
        // The value is written first and the timestamp second; setSnapshot reads them back in that
        // order.
        GenericUtil.encode(serializer, element.get());
        serializer.write(ts);
        return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] snapshot) {
        // Resets the capacity accounting before the value from the snapshot is stored.
        resetCapacity();

        PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
        element.set(GenericUtil.decode(deserializer));
        ts = deserializer.readTimestamp();
    }

    @Override
    String getInternalState() {
        return getKey() + " [" + ts + "]<" + valueClass.getName() + "> " + element.get();
    }

    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        // Takes the value class from the type spec instead of the constructor argument.
        valueClass = (Class<V>) typeSpec.getValueClass();
    }

    /**
     * Set a value to the distributed variable and returns old value.
     * 
     * @return old value
     */
    public V set(V val) {
        SetOperation set = new SetOperation(val);
        // Returns the old value, or null when the set is refused, e.g. past the capacity.
        Object ret = execute(set);

        // NO_OP becomes null, so a refused set and an old value of null look the same to the
        // caller.
        return ret == NO_OP ? null : (V) ret;
    }

    /**
     * Uses the operation's own timestamp, so a local write also moves ts forward.
     */
    private Object setLocal(Object val, PrivTimestamp.Timestamp ts) {
        V oldV = GenericUtil.forReturn(element.get(), valueClass);

        // If swapping oldV for val would exceed the capacity, NO_OP is returned and neither the
        // element nor ts changes; otherwise the old value, already converted to V, is returned.
        if (overflowWhenReplaceElement(oldV, val)) {
            oldV = (V) NO_OP;
        } else {
            element.set(val);
            this.ts = ts;
        }

        return oldV;
    }

    /**
     * Get the value of the variable.
     */
    public V get() {
        // Same conversion as getAsNativeObjectWithNoLock, but without taking readLock.
        return GenericUtil.forReturn(this.element.get(), this.valueClass);
    }

    /**
     * Compares this KaleidoVariable and obj are equal or not.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Only the stored values are compared, not keys or types.
        if (!(obj instanceof KaleidoVariable)) {
            return false;
        }
        KaleidoVariable<?> var = (KaleidoVariable<?>) obj;
        // Two null values are equal; a null here facing a non-null value there falls through to
        // the next line and gives false.
        if (this.element.get() == null && var.element.get() == null) {
            return true;
        }

        // Compares the stored forms, so two variables of different value classes can still be
        // equal.
        return this.element.get() != null && this.element.get().equals(var.element.get());
    }

    /**
     * Carries the new value in stored form plus the timestamp it inherits as ts; its snapshot
     * encodes the value, then the timestamp.
     */
    static final class SetOperation extends PrivOperations.Operation {
        private Object value;

        SetOperation(Object v) {
            super(PrivOperationType.OperationType.VARIABLE_SET);

            this.value = GenericUtil.forStore(v);
        }

        /**
         * Leaves value null until setSnapshot fills it.
         */
        SetOperation() {
            super(PrivOperationType.OperationType.VARIABLE_SET);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            GenericUtil.encode(serializer, value);
            serializer.write(ts);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            value = GenericUtil.decode(deserializer);
            ts = deserializer.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            // For a String "a" this gives "[" + ts + "] a(String)"; a null value shows as
            // "null(null)".
            return "[" + ts + "] " + value + "(" + (value != null ? value.getClass().getSimpleName() : "null") + ")";
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoVariable<?> var = (KaleidoVariable<?>) datatype;
            return var.setLocal(value, ts);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoVariable<?> var = (KaleidoVariable<?>) datatype;
            // The remote path passes the same stored value and timestamp to setRemote, which
            // applies them only if the timestamp is newer.
            return var.setRemote(value, ts);
        }

    }

    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            super(KaleidoVariable.this.opHandler);
        }

        /**
         * Returns null when delivery is off; otherwise both values are turned into V before the
         * Runnable captures them.
         */
        Runnable getRunnableOfSetRemote(Object oldV, Object newV) {
            if (off()) {
                return null;
            }

            final OperationHandler<V> handler = (OperationHandler<V>) KaleidoVariable.this.opHandler;

            final V oldValue = GenericUtil.forReturn(oldV, valueClass);
            final V newValue = GenericUtil.forReturn(newV, valueClass);
            return new Runnable() {
                @Override
                public void run() {
                    handler.onSet(KaleidoVariable.this, oldValue, newValue);
                }
            };
        }
    }

    /**
     * Handles distributed variable operations.
     */
    public static interface OperationHandler<V> extends com.naver.kaleido.OperationHandler {
        /**
         * Passes the old and new value of the distributed variable whenever it is set
         * remotely.
         */
        void onSet(KaleidoVariable<V> var, V oldValue, V newValue);

        /**
         * Passes the old and new value of the distributed variable on a snapshot.
         */
        void onSnapshot(KaleidoVariable<V> var, V oldValue, V newValue);
    }
}
