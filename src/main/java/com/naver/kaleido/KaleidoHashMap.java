/*
 * Keeps a replicated key-value map in which every change is wrapped in an operation object (put,
 * multi-put, remove, multi-remove) that can be serialized and then applied either as a local call
 * or as a change from another client. Live entries sit in a capacity-tracked ConcurrentHashMap. A
 * parallel timestamp map records the last applied timestamp for each key, including keys already
 * removed, so a remote change is applied only when its timestamp is newer than the local one.
 * Local paths return results to the caller, while remote paths build Runnables that later invoke
 * the registered OperationHandler callbacks. Snapshot methods serialize both maps, garbageCollect
 * drops old tombstones, and the Map views convert stored objects back through
 * GenericUtil.forReturn.
 */
package com.naver.kaleido;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link java.util.HashMap} type of {@link KaleidoData}.
 *
 * Each {@code KaleidoHashMap} object represents a value of {@link HashMap<K,V>} type
 *
 * @param <K> The class of a key of a HashMap instance
 * @param <V> The class of a value of a HashMap instance
 *
 * @see KaleidoData
 * @see KaleidoClient
 */
public final class KaleidoHashMap<K,V> extends CapacityLimitedDataType implements KaleidoDataType, Map<K, V> {
    /**
     * Key and value classes that GenericUtil.forReturn uses to turn stored objects back into K and
     * V; setTypeClasses can replace them after construction.
     */
    private Class<K> keyClass;
    private Class<V> valueClass;

    /**
     * Holds the live entries in stored form and charges every size change to this object's
     * capacity count.
     */
    private CapacityValueMap valueMap;
    /**
     * Last applied timestamp per key. A removal keeps the key here with the removal timestamp, so
     * this key set covers every key in valueMap, and the surplus keys are the tombstones.
     */
    private HashMap<Object, PrivTimestamp.Timestamp> tsMap;

    /**
     * Lazily created view objects. They have no fields of their own and read the outer maps
     * directly, so if two threads race and each builds one, both views behave the same.
     */
    private transient volatile Set<Map.Entry<K,V>> entrySet;
    private transient volatile Set<K> keySet;
    private transient volatile Collection<V> values;

    /**
     * Passes a FullDataTypeSpec built from the two classes to the superclass; both maps start
     * empty and the views are created on first use.
     */
    KaleidoHashMap(PrivUid.Dtuid id, String key, int clientNum, Class<K> keyClass, Class<V> valueClass, PrivDataProperty.DataProperty prop) {
        super(id, key, PrivDataType.FullDataType.HASHMAP, new PrivDataTypeSpec.FullDataTypeSpec(keyClass, valueClass), clientNum, prop);
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        this.valueMap = new CapacityValueMap(this);
        this.tsMap = new HashMap<>();
        this.entrySet = null;
        this.keySet = null;
        this.values = null;
    }

    @Override
    public int size() {
        // Counts only live entries; tombstones held in tsMap are not counted.
        return this.valueMap.map.size();
    }

    /**
     * This method creates a KaleidoHashMap data and attach and return the data when it successfully created.<p>
     * If {@code initValue} is not {@code null}, this method inserts all the Map entries.
     *
     * @param <K> A class of a key of a HashMap instance
     * @param <V> A class of a value of a HashMap instance
     * @param client A kaleido client instance
     * @param key A key to associate this object with this KaleidoHashMap data
     * @param options {@link DataTypeOptions} of this data
     * @param keyClass A class of a key of this instance
     * @param valueClass A class of a value of this instance
     * @param initValue An initial value Map
     * @return A {@code KaleidoHashMap} object
     */
    @Nullable
    public static <K, V> KaleidoHashMap<K,V> create(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass
    ) {
        // The cast on null selects the overload taking an initial Map rather than the one taking a
        // DataHandler, and null stands for "no initial entries".
        return create(client, key, options, keyClass, valueClass,(Map<K,V>)null, null);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K,V> create(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler
    ) {
        return create(client, key, options, keyClass, valueClass,(Map<K,V>)null, handler);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K,V> create(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass,
            Map<K,V> initValue
    ) {
        return create(client, key, options, keyClass, valueClass, initValue, null);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K,V> create(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass,
            Map<K,V> initValue,
            DataHandler<? extends KaleidoDataType> handler)
    {
        // The client is cast to KaleidoClientImpl, so any other KaleidoClient implementation fails
        // here with ClassCastException.
        KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
        KaleidoHashMap<K, V> map;
        try {
            // If availability cannot be acquired, null is returned; the finally block still runs
            // on this exit and calls releaseAvailability.
            if (!kaleido.acquireAvailability()) return null;

            // Order matters: the key is checked before an object is built, and init fills the
            // initial entries before createCommon runs, so createCommon sees the map already
            // filled.
            checkCreate(kaleido, key);
            map = new KaleidoHashMap<>(new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(), keyClass, valueClass, createDataProperty(kaleido, options));
            map.init(initValue);
            createCommon(kaleido, map, handler);
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoHashMap {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }
        return map;
    }

    /**
     * This method attaches a KaleidoHashMap data.
     *
     * @param <K> A class of a key of a HashMap instance
     * @param <V> A class of a value of a HashMap instance
     * @param client A kaleido client instance
     * @param key A key to associate this object with this KaleidoHashMap data
     * @param options {@link DataTypeOptions} of this data
     * @param keyClass A class of a key of this instance
     * @param valueClass A class of a value of this instance
     * @return A {@code KaleidoHashMap} object
     */
    @Nullable
    public static <K,V> KaleidoHashMap<K,V> attach(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass
    ) {
        // attach is doAttachOrCreate with createIfNotExists false; attachOrCreate passes true.
        return attach(client, key, options, keyClass, valueClass, null);
    }

    @Nullable
    public static <K,V> KaleidoHashMap<K,V> attach(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler
    ) {
        return doAttachOrCreate(client, key, options, keyClass, valueClass, handler, false);
    }

    /**
     * This method attaches a KaleidoHashMap data. If the data is not created, the data will be created.<p>
     *
     * @param <K> A class of a key of a HashMap instance
     * @param <V> A class of a value of a HashMap instance
     * @param client A kaleido client instance
     * @param key A key to associate this object with this KaleidoHashMap data
     * @param options {@link DataTypeOptions} of this data
     * @param keyClass A class of a key of this instance
     * @param valueClass A class of a value of this instance
     * @return A {@code KaleidoHashMap} object
     */
    @Nullable
    public static <K,V> KaleidoHashMap<K,V> attachOrCreate(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass
    ) {
        return doAttachOrCreate(client, key, options, keyClass, valueClass, null, true);
    }

    @Nullable
    public static <K,V> KaleidoHashMap<K,V> attachOrCreate(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler
    ) {
        return doAttachOrCreate(client, key, options, keyClass, valueClass, handler, true);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <K, V> KaleidoHashMap<K,V> doAttachOrCreate(
            @Nonnull KaleidoClient client,
            @Nonnull String key,
            DataTypeOptions options,
            @Nonnull Class<K> keyClass,
            @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler,
            boolean createIfNotExists) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
        KaleidoHashMap<K, V> map = null;
        try {
            if (!kaleido.acquireAvailability()) return null;

            // A non-null result from checkAttach is an existing instance and is returned as is;
            // null means a new object must be built and handed to attachCommon.
            map = (KaleidoHashMap<K, V>)checkAttach(kaleido, key, DataType.HASHMAP, new PrivDataTypeSpec.FullDataTypeSpec(keyClass, valueClass), handler, createIfNotExists);
            if (map != null) {
                return map;
            }

            // A new object gets a fresh Dtuid and this client's number; attachCommon receives
            // createIfNotExists and options and decides the rest.
            map = new KaleidoHashMap<>(new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(), keyClass, valueClass, createDataProperty(kaleido, options));
            attachCommon(kaleido, map, createIfNotExists, options, handler);
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoHashMap {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }

        return map;
    }

    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        // The cast assumes opHandler is the nested OperationHandler type, which
        // setRemoteOperationHandler enforces for handlers set through it.
        final OperationHandler<K, V> handler = (OperationHandler<K, V>)this.opHandler;

        HashMap<K,V> oldValue = (HashMap<K,V>)oldSnapshot;
        // The new value is copied now, so the Runnable reports the state at creation time even if
        // it runs after further changes.
        final HashMap<K,V> newValue = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoHashMap.this, oldValue, newValue);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // A handler of any other OperationHandler type is ignored without error, and the previous
        // handler stays in place.
        if (handler instanceof OperationHandler) {
            this.opHandler = handler;
        }
    }

    @Override
    public boolean isEmpty() {
        return this.valueMap.map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // The argument goes through GenericUtil.forStore first, so it is matched in the same form
        // that PutOperation stores.
        return valueMap.map.containsKey(GenericUtil.forStore(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return valueMap.map.containsValue(GenericUtil.forStore(value));
    }

    /**
     * This method returns the value associated with the key.
     * Return null when no value found.
     *
     * @param key A key of a value you want to get
     * @return The associated value.
     */
    @Override
    public V get(Object key) {
        // The key is converted with forStore before the lookup, and the raw stored result is
        // converted back with forReturn using valueClass.
        return GenericUtil.forReturn(valueMap.map.get(GenericUtil.forStore(key)), valueClass);
    }

    /**
     * Applies a put from another client with last-writer-wins: it takes effect only if no
     * timestamp is recorded for the key or the recorded one is older. Example: local ts 5 and
     * remote 5 gives NO_OP, so ties keep the local value; local 5 and remote 7 replaces it. Within
     * a multi-put the change is queued on the shared delivery and true is returned; alone, an
     * onPut Runnable (null when delivery is off) is returned.
     */
    private Object putRemote(Object key, Object value, PrivTimestamp.Timestamp remoteTs, RunnableDelivery mputRunnableDelivery) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        Object oldV = this.valueMap.map.get(key);
        PrivTimestamp.Timestamp localTs = this.tsMap.get(key);
        // A live value without a timestamp breaks the rule that tsMap covers every key in
        // valueMap; it is logged, and the put then proceeds as if no timestamp existed.
        if(oldV!=null && localTs == null) {
            log.error("[FATAL] KaleidoHashMap \"{}\" state is corrupt due to no local timestamp in putRemote:  key-{} ts-{}",
                    getKey(), key, remoteTs);
        }
        Object result;
        if(localTs!=null && localTs.compareTo(remoteTs)>=0){ // ignore put
            result = NO_OP;
        }
        else { // apply put
            // Remote puts are not passed through overflowWhenPut; only the timestamp decides
            // whether they apply.
            this.valueMap.put(key,value);
            this.tsMap.put(key, remoteTs);
            if(mputRunnableDelivery != null) {
                mputRunnableDelivery.mputRemote(key, oldV,value);
                result = true;
            }
            else {
                result = runnableDelivery.getRunnableOfPutRemote(key, oldV,value);
            }
        }
        return result;
    }

    /**
     * Local put: returns NO_OP before any change if the size growth would exceed capacity;
     * otherwise writes the value, records ts and returns the previous value converted to V, which
     * is null for a new key.
     */
    private Object putLocal(Object k, Object v, PrivTimestamp.Timestamp ts) {
        Object result;
        if(this.valueMap.overflowWhenPut(k, v)) {
            result = NO_OP ;
        }
        else {
            result = GenericUtil.forReturn(this.valueMap.put(k, v), this.valueClass);
            this.tsMap.put(k, ts);
        }

        return result;
    }

    /**
     * This method maps the specified key to the specified value in this KaleidoHashMap data.
     * If this KaleidoHashMap data previously contained a mapping for the key, the old value of the key is replaced by the specified value.<p>
     * @param key A key with which the specified value is to be associated (non-null)
     * @param value A value to be associated with the specified key (non-null)
     * @return The previous value associated with key, or NULL if there was no mapping for key.
     */
    @Override
    public V put(@Nonnull K key, @Nonnull V value) {
        // Nulls are rejected here, before an operation is built; the ConcurrentHashMap underneath
        // would reject them too.
        if(key == null || value == null) throw new NullPointerException();

        PutOperation put = new PutOperation(key, value);
        // PutOperation stores key and value in forStore form, and its executeLocal calls putLocal;
        // execute's result is cast to V without a check.
        return (V)execute(put);
    }

    /**
     * Applies a remote multi-put in which one timestamp covers all entries. Each entry passes the
     * same per-key test as putRemote, and applied entries are queued on one shared delivery. The
     * result is NO_OP if no entry applied, otherwise a single onPutAll Runnable covering only the
     * applied entries.
     */
    private Object mPutRemote(List<Map.Entry<Object, Object>> entries, PrivTimestamp.Timestamp ts) {
        boolean isPut = false;
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        for(Map.Entry<Object, Object> e: entries) {
            if (putRemote(e.getKey(), e.getValue(), ts, runnableDelivery)!=NO_OP) {
                isPut = true ;
            }
        }

        return !isPut ? NO_OP : runnableDelivery.getRunnableOfMPutRemote();
    }

    /**
     * Local multi-put is all-or-nothing on capacity: overflowWhenMPut checks the total growth
     * first, and only then is each entry written with ts. Returns the number written, e.g. 3 for a
     * three-entry map, or NO_OP when nothing was written.
     */
    private Object mPutLocal(List<Map.Entry<Object, Object>> entries, PrivTimestamp.Timestamp ts) {
        Object result;
        if(this.valueMap.overflowWhenMPut(entries)) {
            result = NO_OP;
        }
        else {
            for (Map.Entry<Object, Object> e : entries) {
                this.valueMap.put(e.getKey(), e.getValue());
                this.tsMap.put(e.getKey(), ts);
            }
            result = entries.size();
        }

        return result;
    }

    /**
     * This method removes the value associated with the key.
     * Return null if the key is non-exists.
     *
     * @param key A key of a value you want to remove
     * @return The associated value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        // Null keys are rejected before an operation is built.
        if(key == null) throw new NullPointerException();

        RemoveOperation remove = new RemoveOperation(key);
        Object ret = execute(remove);

        // NO_OP from removeLocal means the key had no timestamp, so an unknown key returns null
        // like a plain Map.
        if(ret==NO_OP)ret = null;
        return (V)ret;
    }

    /**
     * Applies a remote removal, which wins only when the key's recorded timestamp is strictly
     * older. The key stays in tsMap with the remote timestamp as a tombstone, so a put that
     * arrives later with an older timestamp is rejected by putRemote. A key with no timestamp is
     * logged and ignored.
     */
    private Object removeRemote(Object key, PrivTimestamp.Timestamp remoteTs, RunnableDelivery mremoveRunnableDelivery) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        PrivTimestamp.Timestamp oldTs = this.tsMap.get(key);

        Object result;
        if(oldTs==null){ // ignore remove
            log.error("[FATAL] KaleidoHashMap \"{}\" state is corrupt due to no exist key in removeRemote:  key-{} ts-{}",
                    getKey(),key, remoteTs);
            result = NO_OP;
        }
        else if(oldTs.compareTo(remoteTs)<0){  // apply removes
            // The timestamp is updated before the value is removed; a key that was already a
            // tombstone gets a newer tombstone and oldV is null.
            this.tsMap.put(key,remoteTs);
            Object oldV = this.valueMap.remove(key);
            if(mremoveRunnableDelivery != null) {
                mremoveRunnableDelivery.mremoveRemote(key, oldV);
                result = true;
            }
            else {
                result = runnableDelivery.getRunnableOfRemoveRemote(key, oldV);
            }
        }
        else {// ignore removes
            result = NO_OP;
        }

        return result;
    }

    /**
     * Remote multi-remove under one timestamp: each key goes through removeRemote with one shared
     * delivery, and a single onClear Runnable is built only if at least one key applied; otherwise
     * NO_OP.
     */
    private Object mRemoveRemote(Object[] keyList, PrivTimestamp.Timestamp ts) {
        boolean isRemoved = false;
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        for(Object k: keyList) {
            if(removeRemote(k, ts, runnableDelivery) != NO_OP) {
                isRemoved = true;
            }
        }

        return !isRemoved ? NO_OP : runnableDelivery.getRunnableOfMRemoveRemote();
    }

    /**
     * Local removal is decided by tsMap, not valueMap: a key without a timestamp yields NO_OP,
     * while a key that is already a tombstone is removed again, returning its null value and
     * refreshing its tombstone timestamp.
     */
    private Object removeLocal(Object key, PrivTimestamp.Timestamp ts) {
        V oldV = GenericUtil.forReturn(this.valueMap.map.get(key), this.valueClass);
        PrivTimestamp.Timestamp oldTs = tsMap.get(key);
        Object result;
        if(oldTs==null){
            result = NO_OP ;
        }
        else {
            this.tsMap.put(key, ts);
            this.valueMap.remove(key);
            result = oldV;
        }

        return result;
    }

    /**
     * Uses the same per-key rule as removeLocal and counts every key that had a timestamp,
     * tombstones included; e.g. keys {a,b,c} where only a and b have timestamps returns 2.
     */
    private int mRemoveLocal(Object[] keyList, PrivTimestamp.Timestamp ts) {
        int removed = 0;

        for(Object k: keyList) {
            PrivTimestamp.Timestamp oldTs = this.tsMap.get(k);
            if(oldTs!=null) {
                this.tsMap.put(k, ts);
                this.valueMap.remove(k);
                ++removed;
            }
        }

        return removed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clear() {
        // Keys are copied into an array first, so the multi-remove covers exactly the keys live at
        // this moment; an empty map still issues an operation with an empty key list.
        Object[] keyArray = this.valueMap.map.keySet().toArray();
        MRemoveOperation mremove = new MRemoveOperation(keyArray);
        execute(mremove);
    }

    @Override
    public boolean equals(Object obj) {
        // Follows the Map equality contract: same size, and every local entry is found in the
        // other map with an equal value. An exception from the other map's get or containsKey
        // counts as not equal.
        boolean result = false;
        if(obj != null) {
            if(obj == this) result = true;
            else if(obj instanceof Map) {
                Map<?, ?> other = (Map<?, ?>)obj;
                if(size()==other.size()) {
                    try {
                        // Iteration yields forReturn-converted keys and values, so the other map
                        // is probed with those forms, not with the stored ones.
                        Iterator<Entry<K, V>> iterator = entrySet().iterator();
                        while (iterator.hasNext()) {
                            Entry<K, V> e = iterator.next();
                            K k = e.getKey();
                            V v = e.getValue();
                            if (v == null) {
                                if (!(other.get(k) == null && other.containsKey(k))) return false;
                            } else {
                                if (!v.equals(other.get(k))) return false;
                            }
                        }
                        result = true;
                    } catch (ClassCastException | NullPointerException ignored) {
                    }
                }
            }
        }
        return result;
    }

    @Override
    public HashMap<K,V> getAsNativeObject() {
        try {
            // The copy is taken under the read lock; getAsNativeObjectWithNoLock itself takes no
            // lock.
            this.readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            this.readLock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // A null map is rejected here; null keys or values inside it are rejected by the
        // MPutOperation constructor.
        if(m == null) throw new NullPointerException();

        MPutOperation mput = new MPutOperation((Map<Object, Object>)m);
        execute(mput);
    }

    @Override
    String getInternalState() {
        StringBuilder sb = new StringBuilder();

        sb.append(super.getInternalState());

        // Lists every timestamped key: entries without a live value are tombstones and are
        // prefixed with DELETED, then key, value if any, and timestamp, separated by tabs.
        for(Entry<Object, PrivTimestamp.Timestamp> e: this.tsMap.entrySet()) {
            Object v = valueMap.map.get(e.getKey());
            if(v == null) {
                sb.append("DELETED").append("\t");
            }
            sb.append(e.getKey());
            if(v != null) sb.append("\t").append(v);
            sb.append("\t").append(e.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Replaces the classes used by every later forReturn and forPrint conversion; the casts are
     * unchecked, so the spec must carry classes matching K and V.
     */
    @SuppressWarnings("unchecked")
    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        this.keyClass = (Class<K>)typeSpec.getKeyClass();
        this.valueClass = (Class<V>)typeSpec.getValueClass();
    }

    @Override
    public Set<K> keySet() {
        Set<K> ks;
        // The volatile field is read once into a local, and the view is created only if that read
        // was null.
        return (ks = keySet) == null ? (keySet = new KeySet()) : ks;
    }

    @Override
    public Collection<V> values() {
        Collection<V> vs;
        return (vs = values) == null ? (values = new Values()) : vs;
    }

    @Override
    public Set<Map.Entry<K,V>> entrySet() {
        Set<Map.Entry<K,V>> es;
        return (es = entrySet) == null ? (entrySet = new EntrySet()) : es;
    }

    @Override
    public void forEach(BiConsumer<? super K, ? super V> action) {
        // Each stored key and value is converted with forReturn before the action sees it;
        // traversal follows ConcurrentHashMap's forEach.
        valueMap.map.forEach(new BiConsumer<Object, Object>() {
            @Override
            public void accept(Object ko, Object vo) {
                K k = GenericUtil.forReturn(ko, keyClass);
                V v = GenericUtil.forReturn(vo, valueClass);
                action.accept(k, v);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    HashMap<K, V> getAsNativeObjectWithNoLock() {
        // Copies the stored entries as they are, without forReturn conversion; changes to the copy
        // do not touch valueMap.
        return new HashMap(valueMap.map);
    }

    @Override
    void doUnload() {
        // Clearing valueMap also resets the capacity count; clearing tsMap drops every tombstone
        // too.
        this.valueMap.clear();
        this.tsMap.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    void init(Object initValue) {
        if(initValue != null) {
            Map<K,V> map = (Map<K,V>)initValue;

            for (Entry<K,V> e : map.entrySet()) {
                putLocal(e.getKey(), e.getValue(), PrivTimestamp.Timestamp.oldest);
            }
        }
    }

    @Override
    HashMap<Object,Object> getPrintJson() {
        HashMap<Object, Object> hashMap;
        try {
            // Built under the read lock; keys and values are passed through forPrint with the
            // current key and value classes.
            this.readLock.lock();

            hashMap = new HashMap<>();
            for(Entry<Object, Object> e: this.valueMap.map.entrySet()) {
                hashMap.put(GenericUtil.forPrint(e.getKey(), keyClass), GenericUtil.forPrint(e.getValue(), valueClass));
            }
        } finally {
            this.readLock.unlock();
        }

        return hashMap;
    }

    /**
     * Writes the tsMap size, then each timestamped key's timestamp, key and value; tombstones are
     * written with a null value. setSnapshot reads in exactly this order, so the two must change
     * together.
     */
    byte[] getSnapshot() {
        PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
        s.write(this.tsMap.size());
        for(Object k: this.tsMap.keySet()) {
            s.write(this.tsMap.get(k));
            Object v = this.valueMap.map.get(k);
            GenericUtil.encode(s, k);
            GenericUtil.encode(s, v);
        }
        return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
        // Both maps are emptied first so the snapshot replaces the current state rather than
        // merging into it.
        this.valueMap.clear();
        this.tsMap.clear();

        PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
        int tsMapSize = d.readInt();
        for(int i = 0; i < tsMapSize; i++) {
            PrivTimestamp.Timestamp ts = d.readTimestamp();
            Object k = GenericUtil.decode(d);
            Object v = GenericUtil.decode(d);
            this.tsMap.put(k, ts);
            // A null value marks a tombstone: only its timestamp is restored, which keeps removed
            // keys able to reject older remote puts.
            if(v != null) this.valueMap.put(k, v);
        }
    }

    /**
     * Drops tombstones, that is timestamped keys with no live value, whose timestamp epoch is at
     * or below the given epoch; live keys are kept whatever their epoch. Runs under the write
     * lock.
     */
    void garbageCollect(short epoch) {
        try {
            this.writeLock.lock();

            ArrayList<Object> toBeDeleted = new ArrayList<>();
            for(Entry<Object, PrivTimestamp.Timestamp> e: this.tsMap.entrySet()) {
                PrivTimestamp.Timestamp ts = e.getValue();
                if(ts.getEpoch() <= epoch && !this.valueMap.map.containsKey(e.getKey())) toBeDeleted.add(e.getKey());
            }
            // Keys are gathered first and removed afterwards because removing from a HashMap while
            // iterating its entrySet throws ConcurrentModificationException.
            for(Object k: toBeDeleted) {
                this.tsMap.remove(k);
            }
            // The logged epoch is shifted by subtracting Short.MIN_VALUE, mapping the short range
            // onto 0..65535: epoch -32768 logs as 0 and epoch 0 as 32768.
            log.info("garbage-collects {} tombstones up to {} epoch", toBeDeleted.size(), epoch - Short.MIN_VALUE);
        } finally {
            this.writeLock.unlock();
        }
    }

    int getNumOfTombstones() {
        // Relies on tsMap holding every live key; e.g. 5 timestamps and 3 live values gives 2
        // tombstones.
        return this.tsMap.size() - this.valueMap.map.size();
    }

    @Override
    String getSummary() {
        return "size: " + this.size();
    }

    /**
     * View of the live keys; its changes go back through the map's own remove and clear, so they
     * become operations.
     */
    final class KeySet extends AbstractSet<K> {
        public final int size() {
            return valueMap.map.size();
        }

        public final boolean isEmpty() {
            return KaleidoHashMap.this.isEmpty();
        }

        public final boolean contains(Object o) {
            return KaleidoHashMap.this.containsKey(o);
        }

        public final boolean remove(Object key) {
            // True only when a present key was removed.
            if (!KaleidoHashMap.this.containsKey(key)) return false;
            // Goes through KaleidoHashMap.remove, so the removal is recorded as an operation; the
            // check after it confirms the key is really gone.
            KaleidoHashMap.this.remove(key);
            return !KaleidoHashMap.this.containsKey(key);
        }

        public final void clear() {
            KaleidoHashMap.this.clear();
        }

        public final Iterator<K> iterator() {
            return new KeyIterator();
        }

        @Override
        public final Spliterator<K> spliterator() {
            // Spliterators are refused for all three views, so stream() on any of them throws.
            throw new UnsupportedOperationException("Spliterator is not supported");
        }

        /**
         * Walks the raw ConcurrentHashMap key set and converts each key with forReturn.
         */
        public final void forEach(final Consumer<? super K> action) {
            valueMap.map.keySet().forEach(new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    K k = GenericUtil.forReturn(o, keyClass);
                    action.accept(k);
                }
            });
        }
    }

    final class Values extends AbstractCollection<V> {
        public final int size() {
            return valueMap.map.size();
        }

        public final boolean isEmpty() {
            return valueMap.map.isEmpty();
        }

        /**
         * Here v is compared as given against the stored values; a ClassCastException is reported
         * as not found.
         */
        public final boolean contains(Object v) {
            boolean result = false;
            try {
                result = valueMap.map.containsValue(v);
            } catch (ClassCastException ignored) { }
            return result;
        }

        public final void clear() {
            KaleidoHashMap.this.clear();
        }

        public final Iterator<V> iterator() {
            return new ValueIterator();
        }

        @Override
        public final Spliterator<V> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }

        public final void forEach(final Consumer<? super V> action) {
            valueMap.map.values().forEach(new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    V v = GenericUtil.forReturn(o, valueClass);
                    action.accept(v);                }
            });
        }
    }

    /**
     * Shared base of the three iterators: walks the live ConcurrentHashMap entry set, whose
     * iterators are weakly consistent and do not throw ConcurrentModificationException, and
     * remembers the last entry returned so remove can act on it.
     */
    class CommonIterator {
        Iterator<Map.Entry<Object,Object>> it;

        Entry<Object,Object> current;

        CommonIterator() {
            it = valueMap.map.entrySet().iterator();
            current = null;
        }

        public boolean hasNext() {
            return it.hasNext();
        }

        Entry<Object, Object> nextEntry() {
            return current = it.next();
        }

        /**
         * Removal goes through KaleidoHashMap.remove and so becomes a remove operation; calling
         * this before next leaves current null and throws NullPointerException.
         */
        public void remove() {
            KaleidoHashMap.this.remove(current.getKey());
        }
    }

    final class KeyIterator extends CommonIterator implements Iterator<K> {
        KeyIterator() {
            super();
        }

        public final K next() {
            Entry<Object, Object> e = nextEntry();
            return GenericUtil.forReturn(e.getKey(), keyClass);
        }
    }

    final class ValueIterator extends CommonIterator implements Iterator<V> {
        ValueIterator() {
            super();
        }

        public final V next() {
            Map.Entry<Object, Object> e = nextEntry();
            return GenericUtil.forReturn(e.getValue(), valueClass);
        }
    }

    final class EntryIterator extends CommonIterator implements Iterator<Entry<K, V>> {
        EntryIterator() {
            super();
        }

        /**
         * Each call builds a detached SimpleEntry of converted copies, so setValue on it does not
         * write back to the map.
         */
        public final Entry<K, V> next() {
            Entry<Object, Object> e = nextEntry();
            return new AbstractMap.SimpleEntry<>(
                    GenericUtil.forReturn(e.getKey(), keyClass),
                    GenericUtil.forReturn(e.getValue(), valueClass));
        }
    }

    /**
     * Entry view whose membership test compares the stored form of both key and value.
     */
    final class EntrySet extends AbstractSet<Entry<K, V>> {
        public final int size() {
            return valueMap.map.size();
        }

        public final boolean isEmpty() {
            return KaleidoHashMap.this.isEmpty();
        }

        public final boolean contains(Object o) {
            boolean result = false;
            if (o instanceof Entry) {
                Entry<?, ?> e = (Entry<?, ?>) o;
                try {
                    Object key = GenericUtil.forStore(e.getKey());
                    Object value = GenericUtil.forStore(e.getValue());
                    Object storedV = valueMap.map.get(key);
                    // An absent key matches only an entry whose value converts to null; stored
                    // values are never null because ConcurrentHashMap rejects nulls.
                    if (storedV == null) {
                        if (value == null) result = true;
                    } else {
                        result = storedV.equals(value);
                    }
                } catch (ClassCastException ignored) {
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        public final boolean add(Entry<K,V> e) {
            // Delegates to put, which rejects a null key or value; the result compares the
            // previous value with the added one by reference.
            return KaleidoHashMap.this.put(e.getKey(), e.getValue()) == e.getValue();
        }

        @SuppressWarnings("unchecked")
        public final boolean remove(Object o) {
            boolean result = false;
            // Removes only when the exact key-value pair is present; the result then confirms the
            // key is gone.
            if (contains(o)) {
                Entry<K, V> e = (Entry<K, V>) o;
                KaleidoHashMap.this.remove(e.getKey());
                result = !KaleidoHashMap.this.containsKey(e.getKey());
            }
            return result;
        }

        public final void clear() {
            KaleidoHashMap.this.clear();
        }

        public final Iterator<Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        @Override
        public final Spliterator<Entry<K,V>> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }

        /**
         * Passes a new SimpleEntry of the converted key and value for each stored entry.
         */
        public final void forEach(final Consumer<? super Entry<K, V>> action) {
            valueMap.map.entrySet().forEach(new Consumer<Entry<Object, Object>>() {
                @Override
                public void accept(Entry<Object, Object> e) {
                    K k = GenericUtil.forReturn(e.getKey(), keyClass);
                    V v = GenericUtil.forReturn(e.getValue(), valueClass);
                    action.accept(new AbstractMap.SimpleEntry<>(k, v));
                }
            });
        }
    }

    /**
     * Callbacks for changes that arrive from other clients; onPut, onPutAll, onRemove and onClear
     * run through Runnables built by RunnableDelivery, and onSnapshot through
     * getSnapshotOperationHandlerRunnable.
     */
    public interface OperationHandler<K,V> extends com.naver.kaleido.OperationHandler {
        /**
         * This method is called when the associated KaleidoHashMap object is updated with different data.
         *
         * @param map The KaleidoHashMap object
         * @param oldValue An old value before updating
         * @param newValue A new value after updating
         */
        void onSnapshot(KaleidoHashMap<K,V> map, HashMap<K,V> oldValue, HashMap<K,V> newValue);

        /**
         * This method is called when another client put a value.
         *
         *
         * @param map The KaleidoHashMap object that this data is updated
         * @param key The key of the data
         * @param oldValue An old value before updating
         * @param newValue A new updated value
         */
        void onPut(KaleidoHashMap<K,V> map, K key, V oldValue, V newValue);

        /**
         * This method is called when another client put values.
         *
         * @param map The KaleidoHashMap object
         * @param oldEntries A map of key and value before updating
         * @param newEntries A map of key and value after updating. Each key in this map also exists in {@code oldEntries} one.
         */
        void onPutAll(KaleidoHashMap<K,V> map, HashMap<K,V> oldEntries, HashMap<K,V> newEntries);

        /**
         * This method is called when another client remove a value.
         *
         * @param map The KaleidoHashMap object that this data is updated
         * @param key The key of the data
         * @param oldValue A value removed by the client
         */
        void onRemove(KaleidoHashMap<K,V> map, K key, V oldValue);

        /**
         * This method is called when another client remove values.
         *
         * @param map The KaleidoHashMap object
         * @param oldValues A map of key and value removed by another client
         */
        void onClear(KaleidoHashMap<K,V> map, HashMap<K,V> oldValues);
    }

    /**
     * Turns applied remote changes into Runnables for the handler captured at construction. A
     * single change gets its Runnable at once; a batch is first queued into parameters by
     * mputRemote or mremoveRemote and then gathered into one Runnable. When off() is true nothing
     * is queued and null is returned.
     */
    class RunnableDelivery extends BaseRunnableDelivery {

        RunnableDelivery(){
            super(KaleidoHashMap.this.opHandler);
        }

        /**
         * Key and values are converted when the Runnable is built, not when it runs, so later map
         * changes do not alter what the handler receives.
         */
        Runnable getRunnableOfPutRemote(final Object k, final Object oldV, final Object newV){
            Runnable result;
            if(off()) {
                result=null;
            }
            else {
                final OperationHandler<K,V> handler = (OperationHandler<K,V>) KaleidoHashMap.this.opHandler;
                final K key = GenericUtil.forReturn(k, KaleidoHashMap.this.keyClass);
                final V oldValue = GenericUtil.forReturn(oldV, KaleidoHashMap.this.valueClass);
                final V newValue = GenericUtil.forReturn(newV, KaleidoHashMap.this.valueClass);

                result = new Runnable() {
                    @Override
                    public void run() {
                        handler.onPut(KaleidoHashMap.this, key, oldValue, newValue);
                    }
                };
            }

            return result;
        }

        /**
         * Queues the pair key, removed value; getRunnableOfMRemoveRemote polls pairs back in the
         * same order, so the two must stay aligned.
         */
        void mremoveRemote(Object k, Object v) {
            if (!off()) {
                parameters.add(GenericUtil.forReturn(k, keyClass));
                parameters.add(GenericUtil.forReturn(v, valueClass));
            }
        }

        Runnable getRunnableOfRemoveRemote(Object k, Object oldV) {
            Runnable result;
            if (off()) {
                result = null;
            } else {
                final OperationHandler<K, V> handler = (OperationHandler<K, V>) KaleidoHashMap.this.opHandler;
                final K key = GenericUtil.forReturn(k, KaleidoHashMap.this.keyClass);
                final V oldValue = GenericUtil.forReturn(oldV, KaleidoHashMap.this.valueClass);

                result = new Runnable() {
                    @Override
                    public void run() {
                        handler.onRemove(KaleidoHashMap.this, key, oldValue);
                    }
                };
            }

            return result;
        }

        /**
         * Queues the triple key, old value, new value; getRunnableOfMPutRemote polls three at a
         * time in this order.
         */
        void mputRemote(Object k, Object oldV, Object newV) {
            if (!off()) {
                parameters.add(GenericUtil.forReturn(k, keyClass));
                parameters.add(GenericUtil.forReturn(oldV, valueClass));
                parameters.add(GenericUtil.forReturn(newV, valueClass));
            }
        }

        Runnable getRunnableOfMPutRemote() {
            Runnable result;
            if (off()) {
                result = null;
            } else {
                final OperationHandler<K, V> handler = (OperationHandler<K, V>) KaleidoHashMap.this.opHandler;
                final HashMap<K, V> oldValues = new HashMap<>();
                final HashMap<K, V> newValues = new HashMap<>();
                // Drains the queue in triples; for a key that was new, oldV is null, so oldValues
                // maps that key to null and still contains every key of newValues.
                while (!parameters.isEmpty()) {
                    K k = (K) parameters.poll();
                    V oldV = (V) parameters.poll();
                    V newV = (V) parameters.poll();
                    oldValues.put(k, oldV);
                    newValues.put(k, newV);
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        handler.onPutAll(KaleidoHashMap.this, oldValues, newValues);
                    }
                };
            }

            return result;
        }

        Runnable getRunnableOfMRemoveRemote() {
            Runnable result;
            if (off()) {
                result = null;
            } else {
                final OperationHandler<K, V> handler = (OperationHandler<K, V>) KaleidoHashMap.this.opHandler;
                final HashMap<K, V> oldValues = new HashMap<>();
                K k = null;
                V v = null;
                // Drains the queue in pairs into the map handed to onClear.
                while (!parameters.isEmpty()) {
                    k = (K) parameters.poll();
                    v = (V) parameters.poll();
                    oldValues.put(k, v);
                }

                result = new Runnable() {
                    @Override
                    public void run() {
                        handler.onClear(KaleidoHashMap.this, oldValues);
                    }
                };
            }

            return result;
        }
    }

    /**
     * Wraps the value store and keeps the owning data's capacity count in step with each change;
     * keys and values are charged separately through capacityChange with the replaced and the new
     * object.
     */
    static class CapacityValueMap {
        Map<Object,Object> map;
        CapacityLimitedDataType datatype;

        CapacityValueMap(CapacityLimitedDataType datatype) {
            // ConcurrentHashMap lets the views iterate while entries change; it rejects null keys
            // and values.
            this.map = new ConcurrentHashMap<>();
            this.datatype = datatype;
        }

        /**
         * Computes the byte growth a put would cause without changing anything. A replaced value
         * keeps its key, so only the value difference counts; a new key has null old key and
         * value, so both key and value are charged. E.g. replacing a 4-byte value with a 10-byte
         * one gives diff 6. On overflow the capacity-overflow handler is invoked and true is
         * returned.
         */
        boolean overflowWhenPut(Object k, Object v) {
            Object oldKey, oldV;

            oldV = map.get(k);
            oldKey = (oldV==null ? null : k);
            int diff = GenericUtil.getSizeInByte(k) - GenericUtil.getSizeInByte(oldKey);
            diff += GenericUtil.getSizeInByte(v) - GenericUtil.getSizeInByte(oldV);

            boolean overflowed;
            if(datatype.affordableCapacity(diff)) {
                overflowed = false;
            } else {
                datatype.invokeDataHandlerForErrorCapacityOverflow();
                overflowed = true;
            }
            return overflowed;
        }

        /**
         * Sums the same per-entry growth as overflowWhenPut over all entries and checks the total
         * once, so one oversized entry rejects the whole batch.
         */
        boolean overflowWhenMPut(List<Map.Entry<Object, Object>> entries) {
            int diff = 0;
            for(Map.Entry<Object,Object> e: entries) {

                Object k = e.getKey();
                Object v = e.getValue();
                Object oldKey, oldV;

                oldKey = k;
                oldV = map.get(k);
                if(oldV==null) oldKey = null;

                diff += GenericUtil.getSizeInByte(k) - GenericUtil.getSizeInByte(oldKey);
                diff += GenericUtil.getSizeInByte(v) - GenericUtil.getSizeInByte(oldV);
            }

            boolean overflowed;
            if(datatype.affordableCapacity(diff)) {
                overflowed = false;
            } else {
                datatype.invokeDataHandlerForErrorCapacityOverflow();
                overflowed = true;
            }
            return overflowed;
        }

        /**
         * The old value returned by the put shows whether the key is new: with a previous value
         * the key is charged as old key to key, otherwise as null to key.
         */
        Object put(Object k, Object v) {
            Object oldKey, oldV;
            oldV = map.put(k, v);

            oldKey = (oldV==null ? null : k);
            datatype.capacityChange(oldKey, k);
            datatype.capacityChange(oldV, v);

            return oldV;
        }

        /**
         * The containsKey check keeps an absent key from changing the capacity count; on removal
         * both key and value are uncharged.
         */
        Object remove(Object key) {
            Object oldV = null;
            if(map.containsKey(key)) {
                oldV= map.remove(key);
                datatype.capacityChange(key, null);
                datatype.capacityChange(oldV, null);
            }
            return oldV;
        }

        /**
         * Entries and capacity count are reset together so they stay consistent.
         */
        void clear() {
            map.clear();
            datatype.resetCapacity();
        }
    }

    /**
     * A single put carried as an operation; key and value are held in forStore form, and the
     * timestamp ts comes from the base Operation.
     */
    static final class PutOperation extends PrivOperations.Operation {
        private Object key;
        private Object value;

        PutOperation(Object k, Object v) {
            super(PrivOperationType.OperationType.HASHMAP_PUT);
            key = GenericUtil.forStore(k);
            value = GenericUtil.forStore(v);
        }

        /**
         * Leaves key and value unset for setSnapshot to fill from bytes.
         */
        PutOperation() {
            super(PrivOperationType.OperationType.HASHMAP_PUT);
        }

        @Override
        byte[] getSnapshot() {
            // Byte layout: key, value, timestamp; setSnapshot reads in the same order.
            PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            GenericUtil.encode(s, key);
            GenericUtil.encode(s, value);
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            key = GenericUtil.decode(d);
            value = GenericUtil.decode(d);
            ts = d.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key + ":" + value;
        }

        /**
         * Local execution runs the capacity-checked putLocal; remote execution runs the
         * timestamp-checked putRemote without a batch delivery, so it yields an onPut Runnable or
         * NO_OP.
         */
        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.putLocal(key, value, ts);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.putRemote(key, value, ts, null);
        }
    }

    static final class MPutOperation extends PrivOperations.Operation {
        private List<Map.Entry<Object,Object>> entries;

        /**
         * Each entry is converted with forStore and nulls are rejected after conversion, before
         * anything is written, so a bad entry fails the whole call instead of leaving a partial
         * put.
         */
        MPutOperation(Map<Object,Object> m) {
            super(PrivOperationType.OperationType.HASHMAP_MPUT);

            entries = new ArrayList<>();
            for(Entry<Object,Object> e: m.entrySet()) {
                Object k = GenericUtil.forStore(e.getKey());
                Object v = GenericUtil.forStore(e.getValue());
                if(k==null || v==null) throw new NullPointerException("null is not allowed for KaleidoHashMap");
                entries.add(new AbstractMap.SimpleEntry<>(k,v));
            }
        }

        MPutOperation() {
            super(PrivOperationType.OperationType.HASHMAP_MPUT);
        }

        @Override
        byte[] getSnapshot() {
            // Layout: timestamp, entry count, then key and value per entry; the one ts applies to
            // every entry.
            PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(ts);
            s.write(entries.size());
            for(Entry<Object,Object> e: entries) {
                GenericUtil.encode(s, e.getKey());
                GenericUtil.encode(s, e.getValue());
            }
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            ts = d.readTimestamp();
            int entrySize = d.readInt();
            entries = new ArrayList<>();
            for(int i = 0; i < entrySize; i++) {
                Object key = GenericUtil.decode(d);
                Object value = GenericUtil.decode(d);
                entries.add(new AbstractMap.SimpleEntry<>(key, value));
            }
        }

        @Override
        String toStringOfParams() {
            StringBuilder sb = new StringBuilder();
            String head = "[" + ts + "]" + entries.size() + " puts { ";
            sb.append(head);
            for(Entry<Object,Object> e: entries) {
                sb.append(e.getKey()).append(":").append(e.getValue()).append(" ");
            }
            sb.append("}");
            return sb.toString();
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.mPutLocal(entries, ts);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.mPutRemote(entries, ts);
        }
    }

    static final class RemoveOperation extends PrivOperations.Operation {
        private Object key;

        RemoveOperation(Object k) {
            super(PrivOperationType.OperationType.HASHMAP_REMOVE);
            // The key is kept in forStore form so it matches keys stored by PutOperation.
            key = GenericUtil.forStore(k);
        }

        RemoveOperation() {
            super(PrivOperationType.OperationType.HASHMAP_REMOVE);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            // Layout: key then timestamp, read back in that order by setSnapshot.
            GenericUtil.encode(s, key);
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            key = GenericUtil.decode(d);
            ts = d.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            // Local execution returns the removed value or NO_OP; remote execution returns an
            // onRemove Runnable, possibly null, or NO_OP.
            return ((KaleidoHashMap<?, ?>)datatype).removeLocal(key, ts);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            return ((KaleidoHashMap<?, ?>)datatype).removeRemote(key, ts, null);
        }
    }

    static final class MRemoveOperation extends PrivOperations.Operation {
        private Object[] keyList;

        MRemoveOperation(Object[] kArray) {
            super(PrivOperationType.OperationType.HASHMAP_MREMOVE);
            // Copies and converts every key, so later changes to the caller's array do not affect
            // the operation.
            keyList = new Object[kArray.length];
            for(int i = 0; i < kArray.length; i++) {
                keyList[i] = GenericUtil.forStore(kArray[i]);
            }
        }

        MRemoveOperation() {
            super(PrivOperationType.OperationType.HASHMAP_MREMOVE);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            // Layout: timestamp, key count, then each key.
            s.write(ts);
            s.write(keyList.length);
            for(Object k: keyList) {
                GenericUtil.encode(s,k);
            }
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            ts = d.readTimestamp();
            int keyListSize = d.readInt();
            // A local list of the same name shadows the field until the final assignment.
            List<Object> keyList = new ArrayList<>();
            for(int i = 0; i < keyListSize; i++) {
                keyList.add(GenericUtil.decode(d));
            }

            this.keyList = keyList.toArray();
        }

        @Override
        String toStringOfParams() {
            StringBuilder sb = new StringBuilder();
            String head = "[" + ts + "]" + keyList.length + " removes { ";
            sb.append(head);
            for(Object k: keyList) {
                sb.append(k).append(" ");
            }
            sb.append("}");
            return sb.toString();
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            // mRemoveLocal returns how many keys had a timestamp and were removed, as an int;
            // remote execution applies every key with the single ts.
            return hashMap.mRemoveLocal(keyList, ts);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;

            return hashMap.mRemoveRemote(keyList, ts);
        }
    }
}
