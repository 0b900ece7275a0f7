/*
 * Keeps a fixed-length replicated array whose slots each pair a stored value with a timestamp of
 * the last write. Static factories create or attach instances through the client, wrapping the
 * work in acquireAvailability and releaseAvailability. Public setters wrap changes in SetOperation
 * or MSetOperation objects and hand them to execute. Those operations call back into setLocal or
 * setAllLocal for local changes, and into setRemote or setAllRemote for changes from elsewhere.
 * Remote writes land only when their timestamp is newer than the slot's stored one. The slot list
 * and the parallel timestamp array are the shared state, read under readLock, and snapshots
 * serialize both in slot order.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl.DatatypeJson;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/* Capacity Limited */
public final class KaleidoArray<E> extends CapacityLimitedDataType implements KaleidoDataType, Iterable<E> {
    /**
     * One CapacityElement per slot, in slot order; entry i pairs with timestamps[i], and the list
     * length equals size once init() has run.
     */
    private List<CapacityElement> elements;
    /**
     * Per-slot timestamp of the last applied write. Each starts as Timestamp.oldest, so a remote
     * write is applied only if its timestamp compares greater than that.
     */
    private PrivTimestamp.Timestamp[] timestamps;
    /**
     * Fixed slot count. init, the loops, the iterator's hasNext and setAll's truncation are all
     * bounded by it.
     */
    private final int size;
    private Class<E> elemClass;

    /**
     * size must be assigned before init(), because init allocates both the slot list and the
     * timestamp array from it. The limit check runs after the superclass constructor, and any
     * initialSize above Config.getMaxArraySize() throws KaleidoRuntimeException.
     */
    KaleidoArray(Dtuid dtuid, String key, int clientNum, int initialSize, Class<E> elementClass, DataProperty prop) {
        super(dtuid, key, FullDataType.ARRAY, new PrivDataTypeSpec.FullDataTypeSpec(elementClass, initialSize), clientNum, prop);
        if (initialSize > Config.getMaxArraySize()) {
            throw new KaleidoRuntimeException("The size of KaleidoArray cannot be longer than " + Config.getMaxArraySize());
        }
        this.size = initialSize;
        this.elemClass = elementClass;

        init();
    }

    /**
     * Passes a null initial value, so every slot keeps the null value that init() placed in its
     * CapacityElement.
     */
    @Nullable
    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, int size) {
        return create(client, key, options, elementClass, size, null, null);
    }

    @Nullable
    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, int size, DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, options, elementClass, size, null, handler);
    }

    /**
     * The slot count comes from initValue.length; for example, a three-element array yields a
     * three-slot KaleidoArray filled from it.
     */
    @Nullable
    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, @Nonnull E[] initValue) {
        return create(client, key, options, elementClass, initValue.length, initValue, null);
    }

    @Nullable
    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, @Nonnull E[] initValue, DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, options, elementClass, initValue.length, initValue, handler);
    }

    /**
     * Returns null when availability cannot be acquired or a KaleidoStorageException occurs. The
     * finally block calls releaseAvailability on every exit, including the early null return.
     */
    @Nullable
    public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, int size, E[] initialValue, DataHandler<? extends KaleidoDataType> handler) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;

        KaleidoArray<E> array;
        try {
            /* 1. pre-condition */
            if (!kaleido.acquireAvailability()) return null;
            checkCreate(kaleido, key);

            /* 2. create */
            array = new KaleidoArray<>(new Dtuid(), key, kaleido.getClientId().getNum(), size, elementClass, createDataProperty(kaleido, options));
            // Initial values are copied into the slots before createCommon runs, and they bypass
            // the operation path, so no timestamps change.
            array.init(initialValue);

            /* 3. post-condition */
            createCommon(kaleido, array, handler);
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoArray {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }

        return array;
    }

    @Nullable
    public static <E> KaleidoArray<E> attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, int size) {
        return attach(client, key, options, elementClass, size, null);
    }

    @Nullable
    public static <E> KaleidoArray<E> attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, int size, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, elementClass, size, options, handler, false);
    }

    @Nullable
    public static <E> KaleidoArray<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, int initialSize) {
        return doAttachOrCreate(client, key, elementClass, initialSize, options, null, true);
    }

    @Nullable
    public static <E> KaleidoArray<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, int initialSize, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, elementClass, initialSize, options, handler, true);
    }

    /**
     * If checkAttach yields an existing instance, that instance is returned as is. Otherwise a new
     * instance of initialSize slots is built with no initial values and passed to attachCommon
     * along with createIfNotExists. The attach and attachOrCreate entry points differ only in that
     * flag.
     */
    private static <E> KaleidoArray<E> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, @Nonnull Class<E> elementClass, int initialSize, DataTypeOptions options, DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;

        KaleidoArray<E> array;

        try {
            /* 1. pre-condition */
            if (!kaleido.acquireAvailability()) return null;
            // Unchecked cast; the element type is carried separately in the FullDataTypeSpec built
            // from elementClass and initialSize.
            array = (KaleidoArray<E>) checkAttach(kaleido, key, DataType.ARRAY,  new FullDataTypeSpec(elementClass, initialSize), handler, createIfNotExists);
            if (array != null) return array;

            /* 2. attach */
            array = new KaleidoArray<>(new Dtuid(), key, kaleido.getClientId().getNum(), initialSize, elementClass, createDataProperty(kaleido, options));

            /* 3. post-condition */
            attachCommon(kaleido, array, createIfNotExists, options, handler);
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoArray {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }

        return array;
    }

    /**
     * The argument must be an array, or getComponentType yields null. Primitive arrays are boxed
     * element by element through reflection, so int[]{1, 2} becomes Object[]{Integer 1, Integer
     * 2}. Reference arrays are cast and returned as the same object, without a copy.
     */
    static Object[] convertToObjectArray(Object array) {
        Class<?> componentType = array.getClass().getComponentType();
        Object[] os;
        if (componentType.isPrimitive()) {
            List<Object> ar = new ArrayList<>();
            int length = Array.getLength(array);
            for (int i = 0; i < length; i++) {
                ar.add(Array.get(array, i));
            }
            os = ar.toArray();
        } else
            os = (Object[]) array;
        return os;
    }

    private void init() {
        // Both containers are sized from the size field, keeping slot i and timestamps[i] aligned.
        this.timestamps = new Timestamp[size];
        this.elements = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            elements.add(new CapacityElement(this, null));
            timestamps[i] = Timestamp.oldest;
        }
    }

    /**
     * Copies min(size, length) values through GenericUtil.forStore. With size 4 and a two-element
     * array, slots 2 and 3 stay null; with a six-element array, the last two values are ignored.
     * Timestamps are left untouched.
     */
    @Override
    void init(Object initialValue) {
        if (initialValue != null) {
            E[] eArray = (E[]) initialValue;
            for (int i = 0; i < size && i < eArray.length; i++) {
                this.elements.get(i).set(GenericUtil.forStore(eArray[i]));
            }
        }
    }

    /**
     * Removes every CapacityElement and drops the timestamp array. The slot list itself is kept,
     * so size() still reports the slot count.
     */
    @Override
    void doUnload() {
        for(CapacityElement ce : elements) {
            ce.remove();
        }
        timestamps = null;
    }

    @Override
    String getSummary() {
        // Returns a fixed placeholder instead of describing the contents.
        return "-";
    }

    /* array operations */
    public E set(int index, E e) {
        checkValidArrayIndex(index);
        SetOperation set = new SetOperation(index, e);
        Object ret = execute(set);
        return ret != NO_OP ? (E) ret : null;
    }

    /**
     * Truncates the collection to the slots remaining from index. With size 5, index 3 and four
     * items, i checks 3 and 4, adds two items, then breaks when i reaches 5. The result of execute
     * is discarded.
     */
    public void setAll(int index, Collection<E> c) {
        checkValidArrayIndex(index);
        List<E> setList = new ArrayList<>();
        int i = index;
        for (E e : c) {
            if (i++ >= size) break;
            setList.add(e);
        }
        MSetOperation mset = new MSetOperation(index, (Collection) setList);
        execute(mset);
    }

    private void checkValidArrayIndex(int index) {
        // size() reads the slot list's length, which matches the size field after init().
        if (index < 0 || index >= size()) throw new IndexOutOfBoundsException();
    }

    /**
     * The stored form is converted back to elemClass by GenericUtil.forReturn while readLock is
     * held.
     */
    public E get(int index) {
        checkValidArrayIndex(index);

        readLock.lock();
        try {
            return GenericUtil.forReturn(this.elements.get(index).get(), elemClass);
        } finally {
            readLock.unlock();
        }
    }

    public int size() {
        return this.elements.size();
    }

    /**
     * Accepts Java arrays, primitive ones boxed through convertToObjectArray, or another
     * KaleidoArray; any other type gives false. Values are compared slot by slot in stored form,
     * with a null slot matching only null.
     */
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (obj.getClass().isArray()) {
            Object[] o = convertToObjectArray(obj);
            if (size() != o.length) return false;
            for (int i = 0; i < size; i++) {
                Object thisE = this.elements.get(i).get();
                if (thisE == null) {
                    if (o[i] != null) return false;
                } else {
                    if (!thisE.equals(o[i])) return false;
                }
            }
            return true;
        } else if (obj instanceof KaleidoArray<?>) {
            KaleidoArray<?> o2 = (KaleidoArray<?>)obj;
            if (size() != o2.size()) return false;
            for (int i = 0; i < size; i++) {
                Object thisE = this.elements.get(i).get();
                if (thisE == null) {
                    if (o2.elements.get(i).get() != null) return false;
                } else {
                    if (!thisE.equals(o2.elements.get(i).get())) return false;
                }
            }
            return true;
        }
        
        return false;
    }
    
    @Override
    @Nonnull
    public Iterator<E> iterator() {
        // Each call returns a fresh cursor starting at slot 0.
        return new ArrayItrator(0);
    }

    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // A handler that does not implement KaleidoArray.OperationHandler is ignored, and the
        // previous opHandler stays in place.
        if(handler instanceof KaleidoArray.OperationHandler)
            this.opHandler = handler;
    }

    @Override
    public E[] getAsNativeObject() {
        readLock.lock();
        try {
            // The lock is taken here because getAsNativeObjectWithNoLock itself takes none.
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The caller must already hold the lock. Builds a new array of elemClass with size entries,
     * each converted by forReturn.
     */
    E[] getAsNativeObjectWithNoLock() {
        //noinspection unchecked
        final E[] oArr = (E[]) Array.newInstance(elemClass, size);
        int i = 0;
        for (CapacityElement o : this.elements) {
            oArr[i++] = GenericUtil.forReturn(o.get(), elemClass);
        }
        return oArr;
    }

    @Override
    Object[] getPrintJson() {
        readLock.lock();
        try {
            // The slot list is copied to an array before mapping each stored value through
            // GenericUtil.forPrint under readLock.
            CapacityElement[] objArray = new CapacityElement[this.elements.size()];
            this.elements.toArray(objArray);

            List<Object> eArray = new ArrayList<>();
            for (CapacityElement o : objArray) {
                eArray.add(GenericUtil.forPrint(o.get(), elemClass));
            }

            return eArray.toArray(new Object[eArray.size()]);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        // The new snapshot is taken now, when the runnable is built, not when it runs. Both
        // snapshots and the handler are captured so the callback later sees a consistent pair.
        final OperationHandler<E> handler = (OperationHandler<E>) opHandler;
        final E[] oldSnap = (E[])oldSnapshot;
        final E[] newSnap = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoArray.this, oldSnap, newSnap);
            }
        };
    }

    /**
     * hasNext compares against the size field. next validates the index first, so calling next
     * past the end throws IndexOutOfBoundsException, and the index advances only after a
     * successful read.
     */
    class ArrayItrator implements Iterator<E> {
        private int index;
        ArrayItrator(int index) {
            this.index = index;
        }
        public boolean hasNext() {
            return index != size;
        }

        public E next() {
            checkValidArrayIndex(index);
            return GenericUtil.forReturn(KaleidoArray.this.elements.get(index++).get(), elemClass);
        }

        public void remove() {throw new UnsupportedOperationException();}

    }

    /**
     * Carries one slot write. The value is converted with forStore at construction. The
     * no-argument constructor leaves the fields unset until setSnapshot fills them.
     */
    static final class SetOperation extends Operation {
        private Object element;
        private int index;
        SetOperation(int index, Object e) {
            super(OperationType.ARRAY_SET);
            this.element = GenericUtil.forStore(e);
            this.index = index;
        }
        SetOperation() {
            super(OperationType.ARRAY_SET);
        }

        /**
         * The encoding order is index, element, timestamp. setSnapshot reads in the same order, so
         * changing one side without the other breaks decoding.
         */
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(this.index);
            GenericUtil.encode(s, this.element);
            s.write(this.ts);
            return s.finish();
        }

        void setSnapshot(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            this.index = d.readInt();
            this.element = GenericUtil.decode(d);
            this.ts = d.readTimestamp();
        }

        String toStringOfParams() {
            return "[" + ts + "]" + index + "," + element;
        }

        /**
         * A local run applies the write unconditionally, subject only to the overflow check. A
         * remote run also compares timestamps first.
         */
        Object executeLocal(KaleidoDataTypeImpl datatype) {
            KaleidoArray<?> array = (KaleidoArray<?>)datatype;
            return array.setLocal(index, element, ts);
        }

        Object executeRemote(KaleidoDataTypeImpl datatype) {
            KaleidoArray<?> array = (KaleidoArray<?>)datatype;
            return array.setRemote(index, element, ts);
        }
    }

    /**
     * Copies the given values into its own list, each converted by forStore, so later changes to
     * the caller's collection do not affect the operation.
     */
    static final class MSetOperation extends Operation {
        private List<Object> setList;
        private int index;
        MSetOperation(int index, Collection<Object> setList) {
            super(OperationType.ARRAY_MSET);
            this.setList = new ArrayList<>();
            for (Object e : setList) {
                this.setList.add(GenericUtil.forStore(e));
            }
            this.index = index;
        }
        MSetOperation() {
            super(OperationType.ARRAY_MSET);

        }

        /**
         * The layout is index, then timestamp, then values with no count. setSnapshot reads values
         * until the input runs out, so the values must stay last.
         */
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(this.index);

            s.write(this.ts);

            for (Object e : setList) {
                GenericUtil.encode(s, e);

            }
            return s.finish();
        }

        void setSnapshot(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            this.index = d.readInt();
            this.setList = new ArrayList<>();
            this.ts = d.readTimestamp();
            while (d.hasMore()) {
                Object e = GenericUtil.decode(d);
                setList.add(e);
            }
        }

        /**
         * Formats as [ts] index,{ v1 v2 } for logging.
         */
        String toStringOfParams() {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(this.ts).append("] ").append(index).append(",").append("{ ");
            for (Object e : setList) {
                sb.append(e).append(" ");
            }
            sb.append("}");
            return sb.toString();
        }

        Object executeLocal(KaleidoDataTypeImpl datatype) {
            KaleidoArray<?> array = (KaleidoArray<?>)datatype;
            return array.setAllLocal(this.index, this.setList, this.ts);
        }

        Object executeRemote(KaleidoDataTypeImpl datatype) {
            KaleidoArray<?> array = (KaleidoArray<?>)datatype;
            return array.setAllRemote(this.index, this.setList, this.ts);
        }

    }

    private Object setRemote(int index, Object e, Timestamp ts) {
        // Last writer wins per slot, and an equal timestamp counts as stale. If the slot holds T5,
        // an incoming T5 returns NO_OP while T6 is applied. The return value is the handler
        // runnable, which may be null when delivery is off.
        if (this.timestamps[index] != null && this.timestamps[index].compareTo(ts) >= 0) {
            return NO_OP;
        } else {
            // Created before the slot changes, capturing opHandler as it is at this moment.
            RunnableDelivery runnableDelivery = new RunnableDelivery();
            Object oldE = this.elements.get(index).set(e);
            this.timestamps[index] = ts;
            return runnableDelivery.getRunnableOfSetRemote(index, oldE, e);
        }
    }

    /**
     * Timestamps are compared slot by slot, so some slots may take the new value while others keep
     * theirs. For size 4, index 2 and three values, only slots 2 and 3 are covered and the third
     * value is ignored. Returns NO_OP only when no covered slot changed.
     */
    private Object setAllRemote(int index, List<Object> setList, Timestamp ts) {
        boolean isSet = false;
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        List<Object> oldValues = new ArrayList<>();
        List<Object> newValues = new ArrayList<>();
        for (int i = index, j = 0; i < size && j < setList.size(); i++, j++) {
            oldValues.add(j, this.elements.get(i).get());
            // newValues starts as the current value and is overwritten only for slots that accept
            // the write, so refused slots report an unchanged old and new value.
            newValues.add(j, this.elements.get(i).get());
            if (this.timestamps[i] == null || this.timestamps[i].compareTo(ts) < 0) {
                this.elements.get(i).set(setList.get(j));
                newValues.set(j, setList.get(j));
                this.timestamps[i] = ts;
                isSet = true;
            }
        }
        return isSet ? runnableDelivery.getRunnableOfMSetRemote(index, oldValues, newValues) : NO_OP;
    }

    @Override
    byte[] getSnapshot() {
        // Writes a value and timestamp pair for each slot, in slot order, with no leading count.
        Serializer s = SerializerBuilder.getDefault();
        int i = 0;
        for (CapacityElement e : this.elements) {
            GenericUtil.encode(s, e.get());
            s.write(this.timestamps[i++]);
        }
        return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
        // Reads pairs until the input is exhausted. A shorter snapshot leaves the trailing slots
        // untouched; one with more pairs than slots fails in elements.get.
        Deserializer d = DeserializerBuilder.getDefault(bytes);
        int index = 0;
        while (d.hasMore()) {
            Object e = GenericUtil.decode(d);
            this.elements.get(index).set(e);
            this.timestamps[index++] = d.readTimestamp();
        }
    }

    /**
     * Built per remote write; each builder returns null when off() reports delivery disabled, and
     * callers pass that null on as the result.
     */
    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            super(KaleidoArray.this.opHandler);
        }

        Runnable getRunnableOfSetRemote(final int index, final Object oldValue, final Object newValue) {
            if (off()) return null;
            final OperationHandler<E> handler = (OperationHandler<E>)opHandler;
            final E oldV = GenericUtil.forReturn(oldValue, elemClass);
            final E newV = GenericUtil.forReturn(newValue, elemClass);
            return new Runnable() {
                @Override
                public void run() {
                    handler.onSet(KaleidoArray.this, index, oldV, newV);
                }
            };
        }

        /**
         * Both lists are converted element by element with forReturn. newV must be at least as
         * long as oldV, which holds for setAllRemote because it fills both lists in step.
         */
        Runnable getRunnableOfMSetRemote(final int index, final List<Object> oldV, final List<Object> newV) {
            if (off()) return null;
            final OperationHandler<E> handler = (OperationHandler<E>)opHandler;
            final List<E> oldValues = new ArrayList<>();
            final List<E> newValues = new ArrayList<>();
            for (int i = 0; i < oldV.size(); i++) {
                oldValues.add(i, GenericUtil.forReturn(oldV.get(i), elemClass));
                newValues.add(i, GenericUtil.forReturn(newV.get(i), elemClass));
            }
            return new Runnable() {
                @Override
                public void run() {
                    handler.onSetAll(KaleidoArray.this, index, oldValues, newValues);
                }
            };
        }
    }


    private Object setLocal(int index, Object e, Timestamp ts) {
        // The old value is converted for return before the overflow check. On overflow, the slot
        // and its timestamp stay as they were and NO_OP is returned in place of the old value.
        E oldE = GenericUtil.forReturn(this.elements.get(index).get(), elemClass);
        if (overflowWhenReplaceElement(oldE, e)) {
            oldE = (E) NO_OP;
        } else {
            this.elements.get(index).set(e);
            this.timestamps[index] = ts;
        }
        return oldE;
    }

    /**
     * Applies all or nothing: old values for the covered range go through a single overflow check.
     * On success, every covered slot gets the new value and the same timestamp, and Boolean true
     * is returned. Unlike setAllRemote, no timestamps are compared.
     */
    private Object setAllLocal(int index, List<Object> setList, Timestamp ts) {
        List<Object> oldEs = new ArrayList<>();
        for (int i = index, j = 0; i < size && j < setList.size(); i++, j++) {
            oldEs.add(this.elements.get(i).get());
        }
        Object o;
        if (overflowWhenReplaceElements(oldEs, setList)) {
            o = NO_OP;
        } else {
            for (int i = index, j = 0; i < size && j < setList.size(); i++, j++) {
                this.elements.get(i).set(setList.get(j));
                this.timestamps[i] = ts;
            }
            o = true;
        }
        return o;
    }

    @Override
    String getInternalState() {
        readLock.lock();
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++) {
                // Each line reads as the timestamp, a space, then index:value in stored form.
                sb.append(this.timestamps[i]).append(" ").append(i).append(":").append(this.elements.get(i).get()).append("\n");
            }
            return sb.toString();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Replaces elemClass with the spec's value class. Later forReturn conversions and the array
     * type built by getAsNativeObjectWithNoLock follow the new class.
     */
    @Override
    void setTypeClasses(FullDataTypeSpec typeSpec) {
        //noinspection unchecked
        this.elemClass = (Class<E>) typeSpec.getValueClass();
    }

    String getAsJsonString() {
        // A new Gson is built on each call to serialize the DatatypeJson wrapper for this
        // instance.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(new DatatypeJson(this));
    }

    /**
     * onSet and onSetAll fire only for accepted remote writes. onSetAll receives parallel old and
     * new lists starting at index. onSnapshot receives the native arrays from before and after a
     * snapshot load.
     */
    public interface OperationHandler<E> extends com.naver.kaleido.OperationHandler {
        void onSet(KaleidoArray<E> array, int index, E oldValue, E newValue);

        void onSetAll(KaleidoArray<E> array, int index, List<E> oldValues, List<E> newValues);

        void onSnapshot(KaleidoArray<E> array, E[] oldSnapshot, E[] newSnapshot);
    }
}
