/*
 * Implements a replicated list and deque as a doubly linked chain of nodes between fixed head and
 * tail sentinels, with a hash table from each node's timestamp key to the node, so that operations
 * name positions by key instead of by index. Public List, Deque and cursor methods find a target
 * node under the read lock, wrap its key in an AddOperation, MAddOperation, SetOperation,
 * RemoveOperation or MRemoveOperation, and hand that to execute. Each operation then calls back
 * into the matching local or remote method here. Removal swaps a live node for a tombstone under
 * the same key, so size counts only live nodes while the table keeps tombstones until
 * garbageCollect drops them. Remote changes build handler callbacks through RunnableDelivery, and
 * snapshots serialize the whole chain, tombstones included.
 */
package com.naver.kaleido;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * A collaborative doubly-linked list data type.
 * <p>
 * Every node is identified by an immutable key made of the timestamp of the operation that created it.
 * Removed nodes are kept as tombstones so that concurrent operations on them can still be resolved,
 * and they are dropped later by the garbage collection.
 */
public final class KaleidoLinkedList<E> extends CapacityLimitedDataType implements KaleidoDataType, Collection<E>, java.util.Deque<E> {
    
    /**
     * Runtime class of the elements. It is used to allocate typed arrays, to turn stored values
     * back into E through GenericUtil.forReturn, and to filter search arguments by exact class.
     * setTypeClasses can replace it, so it is not final.
     */
    private Class<E> eClass;
    /**
     * Maps each key to its current node: head, every live node and every tombstone not yet
     * collected, but never tail. After a removal the same key maps to the tombstone, and that is
     * how stale positions held by operations and cursors are resolved again.
     */
    private Map<HashKey, Node> hashTable;
    /**
     * Front sentinel. Its key is the position used for inserting at the front and is the only
     * table entry of an empty list.
     */
    private final Node head;
    /**
     * End sentinel, never registered in the hash table. Its key carries Timestamp.oldest, so the
     * skip loops in addRemote and maddRemote stop at it for any incoming timestamp that does not
     * compare below Timestamp.oldest.
     */
    private final Node tail;
    /**
     * Count of live nodes only, excluding tombstones and sentinels. size() and isEmpty() read it
     * without taking a lock.
     */
    private int size;
    
    /**
     * Starts with head linked straight to tail and only head in the table, so an empty list has
     * one table entry and size 0.
     */
    KaleidoLinkedList(Dtuid id, String key, int clientNum, Class<E> valueClass, DataProperty prop) {
        super(id, key, FullDataType.LINKEDLIST, new FullDataTypeSpec(valueClass), clientNum, prop);
        
        this.eClass = valueClass;
        this.hashTable = new ConcurrentHashMap<>();
        this.head = new Node(this, null, null, Timestamp.oldest);
        this.tail = new Node(this, head, null, Timestamp.oldest);
        this.head.next = tail;
        // Front inserts name head.key as their position, so head must be resolvable through the
        // table like any other node.
        hashTable.put(head.key, head);
        this.size = 0;
    }

    /**
     * Create a collaborative Data with the specified {@code key} for KaleidoLinkedList.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param options options for this Data
     * @param elementClass the Class object for the element the list has
     * @return the KaleidoLinkedList instance
     */
    @Nullable
    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass) {
        return create(client, key, options, elementClass, null, null);
    }

    /**
     * Create a collaborative Data with the specified {@code key} and attach the given {@code handler} to it.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param options options for this Data
     * @param elementClass the Class object for the element the list has
     * @param handler ad-hoc type handler for remote operations
     * @return the KaleidoLinkedList instance
     */
     @Nullable
    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, options, elementClass, null, handler);
    }

    /**
     * Create a collaborative Data with the specified {@code key} for KaleidoLinkedList.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param initValue initial value of this Data
     * @param options options for this Data
     * @param elementClass the Class object for the element the list has
     * @return the KaleidoLinkedList instance
     */
     @Nullable
    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, Collection<E> initValue) {
        return create(client, key, options, elementClass, initValue, null);
    }

    /**
     * Create a collaborative Data with the specified {@code key} and attach the given {@code handler} to it.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param initValue initial value of this Data
     * @param options options for this Data
     * @param elementClass the Class object for the element the list has
     * @param handler ad-hoc type handler for remote operations
     * @return the KaleidoLinkedList instance
     */
     @Nullable
    public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, Collection<E> initValue, DataHandler<? extends KaleidoDataType> handler) {
        // The cast means a client of any other KaleidoClient implementation fails with a
        // ClassCastException here.
        KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
        KaleidoLinkedList list;

        try {
            // When availability cannot be acquired, no list is built and the caller gets null.
            if (!kaleido.acquireAvailability())
                return null;

            checkCreate(kaleido, key);

            // The new list gets a fresh Dtuid and this client's number, and init loads the initial
            // elements before createCommon is called, so they are present from the start.
            list = new KaleidoLinkedList<>(new Dtuid(), key, kaleido.getClientId().getNum(), elementClass, createDataProperty(kaleido, options));
            list.init(initValue);
            createCommon(kaleido, list, handler);
        }
        catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoLinkedList {}.", key, e);
            return null;
        }
        finally {
            kaleido.releaseAvailability();
        }
        
        return list;
    }

    /**
     * Try to attach to a collaborative Data with the specified {@code key} for KaleidoLinkedList.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param options options for this data
     * @param elementClass the Class object for the element the list has
     * @return the KaleidoLinkedList instance
     */
     @Nullable
    public static <E> KaleidoLinkedList<E> attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass) {
        return attach(client, key, options, elementClass, null);
    }

    /**
     * Try to attach to a collaborative Data with the specified {@code key} and attach the given {@code handler} to it.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param options options for this data
     * @param elementClass the Class object for the element the list has
     * @param handler ad-hoc type handler for remote operations
     * @return the KaleidoLinkedList instance
     */
    @Nullable
    public static <E> KaleidoLinkedList<E> attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, DataHandler<? extends KaleidoDataType> handler) {
        // Plain attach: createIfNotExists is false.
        return doAttachOrCreate(client, key, options, elementClass, handler, false);
    }

    /**
     * Try to attach to a collaborative Data with the specified {@code key} or create a new Data if not exists for KaleidoLinkedList.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param options options for this data
     * @param elementClass the Class object for the element the list has
     * @return the KaleidoLinkedList instance
     */
    @Nullable
    public static <E> KaleidoLinkedList<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass) {
        // Same path as attach but with createIfNotExists set to true and no handler.
        return doAttachOrCreate(client, key, options, elementClass, null, true);
    }

    /**
     * Try to attach to a collaborative Data with the specified {@code key} or create a new Data if not exists for KaleidoLinkedList
     * and attach the given {@code handler} to it.
     *
     * @param client the client instance
     * @param key the key to identify the Data object
     * @param options options for this data
     * @param elementClass the Class object for the element the list has
     * @param handler ad-hoc type handler for remote operations
     * @return the KaleidoLinkedList instance
     */
    @Nullable
    public static <E> KaleidoLinkedList<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, options, elementClass, handler, true);
    }

    /*
     * Package private operations
     */

    @SuppressWarnings("unchecked")
    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {        
        // Both arrays are captured when this method runs; newValue is read with no lock, so it
        // reflects the list at this call, and the handler only sees them later when the returned
        // Runnable is run.
        final OperationHandler<E> handler = (OperationHandler<E>)opHandler;
        final E[] oldValue = (E[])oldSnapshot;
        final E[] newValue = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoLinkedList.this, oldValue, newValue);
            }
        };
    }

    /**
     * A handler that does not implement this class's OperationHandler is ignored without error,
     * and the previous handler stays in place.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        if (handler instanceof OperationHandler)
            opHandler = handler;
    }

    /**
     * Allocates an eClass array of exactly size slots and fills it without locking, so the caller
     * must already keep writers out while it runs.
     */
    @Override
    @SuppressWarnings("unchecked")
    E[] getAsNativeObjectWithNoLock() {
        return toArrayWithNoLock((E[])Array.newInstance(eClass, size));
    }

    /**
     * remote add
     */
    Object addRemote(Object e, HashKey pos, Timestamp ts) {
        // Applies an insert from another replica. Starting at the node named by pos, the loop
        // skips each following node whose key timestamp is newer than ts, so concurrent inserts at
        // one position end up newest first. Example: pos is followed by nodes keyed T9 and T5 and
        // ts is T7; the walk passes T9, stops before T5, and the result is pos, T9, T7, T5.
        RunnableDelivery runnableDelivery = new RunnableDelivery();

        Node target = getNodeFromHashtable(pos);
        while(ts.compareTo(target.next.key.ts) < 0)
            target = target.next;

        Node nextTmp = target.next;
        Node newNode = new LiveNode(this, e, target, nextTmp, ts);
        nextTmp.prev = newNode;
        target.next = newNode;
        size++;
        hashTable.put(newNode.key, newNode);
        
        // The callback cursor is built at target, the node the element was actually placed after,
        // which may lie past pos.
        return runnableDelivery.getRunnableOfAddRemote(target, e);
    }

    /**
     * checkAttach returns an existing instance for the key when there is one, and that instance is
     * returned unchanged. Otherwise a new empty list is built and passed to attachCommon together
     * with createIfNotExists.
     */
    private static <E> KaleidoLinkedList<E> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass, DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
        KaleidoLinkedList list;

        try {
            if (!kaleido.acquireAvailability())
                return null;

            list = (KaleidoLinkedList)checkAttach(kaleido, key, DataType.LINKEDLIST, new FullDataTypeSpec(elementClass), handler, createIfNotExists);
            if (list != null)
                return list;

            list = new KaleidoLinkedList<>(new Dtuid(), key, kaleido.getClientId().getNum(), elementClass, createDataProperty(kaleido, options));
            attachCommon(kaleido, list, createIfNotExists, options, handler);
        }
        catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoLinkedList {}.", key, e);
            return null;
        }
        finally {
            kaleido.releaseAvailability();
        }
        
        return list;
    }

    @SuppressWarnings("unchecked")
    @Override
    void init(Object initialValue) {
        if (initialValue != null) {
            // Each element is converted with GenericUtil.forStore, the same stored form that the
            // operations carry, before the batch is inserted.
            Collection<E> c = (Collection<E>)initialValue;
            List<Object> elements = new ArrayList<>();
            for (E e : c) {
                elements.add(GenericUtil.forStore(e));
            }
            // The initial elements are stored before the first live node, with a timestamp just
            // after Timestamp.oldest so that the first one's key differs from the head's, and go
            // through the same capacity check as any local multi-add.
            Node first = searchNextLiveNodeOrTail(head);
            maddLocal(elements, first.key, new Timestamp(Long.MIN_VALUE, Integer.MIN_VALUE + 1));
        }
    }
    
    /**
     * Disposes every node between the sentinels, tombstones included, then restores the chain and
     * table to the state the constructor creates. next is saved before dispose because dispose
     * clears the node's links.
     */
    @Override
    void doUnload() {
        Node next;
        for (Node current = head.next; current != tail;) {
            next = current.next;
            current.dispose();
            current = next;
        }
        head.next = tail;
        tail.prev = head;
        hashTable.clear();
        hashTable.put(head.key, head);
        size = 0;
    }

    /**
     * Under the write lock, physically unlinks each tombstone whose precedence timestamp has an
     * epoch at or below epoch, and removes it from the table; live nodes and newer tombstones
     * stay. prev only advances over kept nodes, so a run of collected tombstones is spliced out
     * against the same predecessor. Example: head, tomb(epoch 3), live, tomb(epoch 7) collected
     * with epoch 5 leaves head, live, tomb(epoch 7).
     */
    @Override
    void garbageCollect(short epoch) {
        try {
            writeLock.lock();

            Node prev = head;
            Node curr = head.next;
            Node next = null;
            while (curr != tail) {
                // Tombstones made by kill start with the removal timestamp as precedence, and
                // removeRemote can raise it later, so the epoch tested is that of the latest
                // removal that reached the node.
                if (!(curr instanceof LiveNode) && curr.precedence.getEpoch() <= epoch) {
                    next = curr.next;
                    prev.next = next;
                    if (next != null) {
                        next.prev = prev;
                    }
                    // Dropping the key from the table also lowers getNumOfTombstones by one.
                    hashTable.remove(curr.key);
                    // detach the removed tombstone
                    curr.prev = null;
                    curr.next = null;
                    curr.key = null;
                    curr = next;
                }
                else {
                    prev = curr;
                    curr = curr.next;
                }
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    @Override
    String getSummary() {
        return "size: " + size;
    }

    /**
     * Same result as getAsNativeObjectWithNoLock, but toArray takes the read lock around the walk.
     */
    @SuppressWarnings("unchecked")
    @Override
    public E[] getAsNativeObject() {
        return toArray((E[])Array.newInstance(eClass, size));
    }

    /**
     * Local batch insert. The whole batch is rejected with NO_OP when adding all of its elements
     * would break the capacity limit; otherwise it is placed right after the node named by pos.
     * Unlike maddRemote there is no skip over newer nodes.
     */
    Object maddLocal(Collection<Object> elements, HashKey pos, Timestamp ts) {
        if (overflowWhenAddElements(elements)) {
            return NO_OP;
        }
        
        Node target = getNodeFromHashtable(pos);
    	maddCommon(elements, target, ts);
        return true;
    }

    /**
     * The array is sized from size and the walk fills one slot per live node, converting each
     * value with GenericUtil.forPrint; tombstones are skipped.
     */
    @Override
    Object[] getPrintJson() {
        @SuppressWarnings("unchecked")
        Object[] oArr = (Object[])Array.newInstance(Object.class, size);
        int i = 0;
        readLock.lock();
        try {
            Node x = head.next;
            while (x != tail) {
                if (x instanceof LiveNode) {
                    LiveNode ln = (LiveNode)x;
                    oArr[i++] = ln.getPrint(eClass);
                }
                x = x.next;
            }
        }
        finally {
            readLock.unlock();
        }
        return oArr;
    }

    /**
     * Layout: live count, then the number of nodes between the sentinels (table size minus the
     * head entry), then for each node in chain order its meta bytes, followed by the encoded
     * element only for live nodes. Tombstones are written so a restored replica can still resolve
     * positions that name them. Example: two live nodes and one tombstone give 2, then 3, then
     * three meta records with two element encodings.
     */
    @Override
    byte[] getSnapshot() {
        readLock.lock();
        try {
            Serializer s = SerializerBuilder.getDefault();
            s.write(size);
            s.write(hashTable.size() - 1);
            Node node = head.next;
            while (node != tail) {
                s.write(node.getMetaBytes());
                if (node instanceof LiveNode) {
                    LiveNode ln = (LiveNode)node;
                    GenericUtil.encode(s, ln.get());
                }
                node = node.next;
            }
            return s.finish();
        }
        finally {
            readLock.unlock();
        }
    }
    
    /**
     * Rebuilds the chain from bytes written by getSnapshot, under the write lock. The loop runs
     * nodeSize times, appending each node before tail in stored order and registering it under its
     * key; a live node's element is decoded right after its meta bytes. size is taken from the
     * stream, not recounted from the nodes.
     */
    @Override
    void setSnapshot(byte[] bytes) {
        writeLock.lock();
        try {
            // The previous nodes are unlinked and the table is reset first, so nothing from the
            // old state stays reachable by key.
            unlinkAll();
            
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            size = d.readInt();
            int nodeSize = d.readInt();
            
            Node head = this.head;
            Node next = tail;
            
            head.next = next;
            tail.prev = head;
            Node prev = head;
            
            Node newNode;
            for (int i=0; i < nodeSize; i++) {
                byte[] nodeMeta = d.readByteArray();
                // The new node is created with prev and tail as neighbours, and both links are set
                // next, so after each pass the newest node is the last one before tail.
                newNode = Node.constructByMetaBytes(this, nodeMeta, prev, next);
                if (newNode instanceof LiveNode) {
                    Object e = GenericUtil.decode(d);
                    LiveNode ln = (LiveNode)newNode;
                    ln.set(e);
                }

                next.prev = newNode;
                prev.next = newNode;
                prev = newNode; // update prev

                hashTable.put(newNode.key, newNode);
            }

        }
        finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Unlike doUnload, which calls dispose and thus remove() on every node, remove() is called
     * here only on live nodes; tombstones just have their links, key and precedence cleared. The
     * sentinels and the head-only table are restored at the end.
     */
    private void unlinkAll() {
    	Node node = head.next;
    	Node next;
    	while (node != tail) {
    		next = node.next;
    		if (node instanceof LiveNode) {
    			LiveNode ln = (LiveNode)node;
    			ln.remove();
    		}
    		node.prev = null;
    		node.next = null;
    		node.key = null;
    		node.precedence = null;
    		node = next;
    	}
    	hashTable.clear();
    	head.next = tail;
    	tail.prev = head;
    	hashTable.put(head.key, head);
    }
    
    /**
     * A node that currently holds an element, stored and read through CapacityElement's set and
     * get. The shorter constructor uses delimiter 0, the key form for single inserts and for the
     * first element of a batch.
     */
    private static class LiveNode extends Node {
        LiveNode(CapacityLimitedDataType datatype, Object e, Node prev, Node next, Timestamp keyTs) {
            this(datatype, e, prev, next, keyTs, 0);
        }
        LiveNode(CapacityLimitedDataType datatype, Object e, Node prev, Node next, Timestamp keyTs, int delimiter) {
            super(datatype ,prev, next, keyTs, delimiter);
            set(e);
        }
        
        @Override
		public String toString() {
            // The element followed by the key and, when set, the precedence.
            return get() + super.toString();
        }

        /**
         * Turns this live node into a tombstone: a new plain Node takes over the same neighbours
         * and key with ts as its precedence, while this node loses its links, calls remove() and
         * drops its precedence. kill only sets the tombstone's own links, so the caller must point
         * both neighbours at the returned node and replace the table entry for the key.
         */
        Node kill(Timestamp ts) {
        	Node dead = new Node(getDatatype(), prev, next, key, ts);
            next = null;
            prev = null;
            remove();
            setPrecedence(null);
        	return dead;
        }
        
        /**
         * Converts the stored value for printing, as used by getPrintJson.
         */
        Object getPrint(Class<?> eClass) {
            return GenericUtil.forPrint(get(), eClass);
        }
        
        <E> E get(Class<E> eClass) {
            // Converts the stored value back into the element type before it is returned to users
            // or handlers.
            return GenericUtil.forReturn(get(), eClass);
        }
    }

    /**
     * Base chain node. A plain Node is a sentinel or a tombstone, and LiveNode adds an element.
     * key identifies the node across replicas; precedence, when set, is the timestamp of the
     * latest set or removal applied to it. The three flag constants are bit masks combined into
     * the first byte of a meta record.
     */
    private static class Node extends CapacityElement {
        protected static byte IS_LIVENODE = (byte)1;
        protected static byte HAS_DELIMITER = (byte)2;
        protected static byte HAS_PRECEDENCE = (byte)4;
        
        Node prev;
        Node next;
        HashKey key;
        Timestamp precedence;
        
        Node(CapacityLimitedDataType datatype, Node prev, Node next, Timestamp keyTs) {
            this(datatype, prev, next, keyTs, 0);
        }
        
        /**
         * Builds the key from keyTs and delimiter; precedence starts unset, so getPrecedence falls
         * back to the key timestamp.
         */
        Node(CapacityLimitedDataType datatype, Node prev, Node next, Timestamp keyTs, int delimiter) {
            super(datatype, null);
            this.prev = prev;
            this.next = next;
            this.key = new HashKey(keyTs, delimiter);
            this.precedence = null;
        }
        
        /**
         * Used by kill to reuse an existing key object and give the tombstone its precedence
         * directly.
         */
        Node(CapacityLimitedDataType datatype, Node prev, Node next, HashKey key, Timestamp precedence) {
            super(datatype, null);
            this.prev = prev;
            this.next = next;
            this.key = key;
            this.precedence = precedence;
        }

        /**
         * Reads records from getMetaBytes in the same field order: flag byte, key timestamp, then
         * delimiter and precedence only when their bit is set. Example: flag byte 5 means a live
         * node with a precedence and delimiter 0. A LiveNode is created with a null element, which
         * setSnapshot fills right after.
         */
        static Node constructByMetaBytes(CapacityLimitedDataType datatype, byte[] bytes, Node prev, Node next) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            byte type = d.readByte();
            Timestamp precedence = null;
            int delimiter = 0;
            Timestamp ts = d.readTimestamp();
            if ((HAS_DELIMITER & type) == HAS_DELIMITER) {
                delimiter = d.readInt();
            }
            if ((HAS_PRECEDENCE & type) == HAS_PRECEDENCE) {
                precedence = d.readTimestamp();
            }
            final Node node; 
            if ((IS_LIVENODE & type) == IS_LIVENODE) {
                node = new LiveNode(datatype, null, prev, next, ts, delimiter);
            }
            else {
                node = new Node(datatype, prev, next, ts, delimiter); 
            }
            node.setPrecedence(precedence);
            return node;
        }
        
        /**
         * Clears links, key and precedence and calls remove(); used by doUnload on every node.
         */
        void dispose() {
            this.prev = null;
            this.next = null;
            this.key = null;
            remove();
            precedence = null;
        }
        
        /**
         * Until a set or a removal assigns a precedence, a node competes with its creation time,
         * so a node created at T3 and never set has precedence T3.
         */
        Timestamp getPrecedence() {
            return precedence == null ? key.ts : precedence;
        }
        
        void setPrecedence(Timestamp precedence) {
            this.precedence = precedence;
        }
        
        @Override
        public String toString() {
            String ret = " [K:" + key;
            if (precedence != null) {
                ret += ", P:" + precedence;
            }
            ret += "]";
            return ret;
        }
        
        /**
         * Delimiter and precedence are written only when present, and the flag bits tell the
         * reader which ones follow. Example: a live node with delimiter 2 and no precedence writes
         * flag byte 3, its timestamp, then 2.
         */
        byte[] getMetaBytes() {
            Serializer s = SerializerBuilder.getDefault();
            byte type = 0; 
            if (this instanceof LiveNode) {
                type |= IS_LIVENODE;
            }
            if (key.delimiter != 0) {
                type |= HAS_DELIMITER;
            }
            if (precedence != null) {
                type |= HAS_PRECEDENCE;
            }
            s.write(type);
            s.write(key.ts);
            if (key.delimiter != 0) {
                s.write(key.delimiter);
            }
            if (precedence != null) {
                s.write(precedence);
            }
            return s.finish();
        }
    }
    
    /*
     * Remote operation handler
     */
    public static interface OperationHandler<E> extends com.naver.kaleido.OperationHandler {
        /**
         * Callbacks for operations that came from other replicas. Where a position applies, the
         * cursor sits at the node after which the change happened. onClear reports every element
         * removed by one multi-remove, which clear, removeAll and retainAll all produce.
         */
        public void onAdd(KaleidoLinkedList<E> list, Cursor<E> cursor, E element);
        public void onAddAll(KaleidoLinkedList<E> list, Cursor<E> cursor, List<E> elements);
        public void onRemove(KaleidoLinkedList<E> list, Cursor<E> cursor, E oldElement);
        public void onClear(KaleidoLinkedList<E> list, List<E> oldElements);
        public void onSet(KaleidoLinkedList<E> list, Cursor<E> cursor, E oldElement, E newElement);
        /**
         * Called with the whole old and new contents when a snapshot replaces the state.
         */
        public void onSnapshot(KaleidoLinkedList<E> list, E[] oldValue, E[] newValue);
    }
    
    /* ***************************
     * List and Deque Interface
     *************************** */

    /*
     * Modification Operation
     */
    
    /**
     * Appends the specified element to the last of this list.
     */
    @Override
    public boolean add(E e) {
        // Delegates to addLast and returns true whatever execute did with the operation.
        addLast(e);
        return true;
    }

    /**
     * Removes the first occurrence of the specified element.
     */
    @Override
    public boolean remove(Object o) {
        // Same as removeFirstOccurrence, so the element is compared in stored form with deepEquals
        // and must be of class eClass unless eClass is Object.
        return removeFirstOccurrence(o);
    }

    /**
     * Finds the last live node, or head when the list is empty, under the read lock and releases
     * the lock before execute. Locally the batch goes right after that node, so any trailing
     * tombstones before tail end up behind it.
     */
    @Override
    public boolean addAll(Collection<? extends E> c) {
        Objects.requireNonNull(c);
        final Node target;
        
        try {
            readLock.lock();
            target = searchPrevLiveNodeOrHead(tail);
        }
        finally {
            readLock.unlock();
        }
        
        // The operation copies c into stored form, and a null element makes its constructor throw
        // before anything is executed.
        MAddOperation madd = new MAddOperation(target.key, c);
        execute(madd);
        return true;
    }
    
    /**
     * Carries a batch insert: the position key and the elements in stored form. All elements share
     * the operation timestamp and receive delimiters 0, 1, 2 and so on when applied.
     */
    static final class MAddOperation extends Operation {
        private HashKey pos;
        private Collection<Object> elements;
        
        /**
         * Leaves pos and elements null until setSnapshot fills them.
         */
        MAddOperation() {
        	super(OperationType.LIST_MADD);
        }
        
        @SuppressWarnings("unchecked")
        MAddOperation(HashKey pos, Collection<?> c) {
        	super(OperationType.LIST_MADD);
        	this.elements = new ArrayList<>();
        	for (Object e : c) {
        		Objects.requireNonNull(e);
        		this.elements.add(GenericUtil.forStore(e));
        	}
        	this.pos = pos;
        }
        
        /**
         * Layout: position key bytes, timestamp, then each encoded element until the end. No count
         * is written; setSnapshot reads elements while hasMore is true, so nothing may follow the
         * elements.
         */
        @Override
        byte[] getSnapshot() {
        	Serializer s = SerializerBuilder.getDefault();
        	s.write(pos.getBytes());
        	s.write(ts);
        	for (Object e : elements) {
        		GenericUtil.encode(s, e);
        	}
        	return s.finish();
        }

        @Override
        @SuppressWarnings("unchecked")
        void setSnapshot(byte[] bytes) {
        	Deserializer d = DeserializerBuilder.getDefault(bytes);
        	this.elements = new ArrayList<>();
        	this.pos = new HashKey(d.readByteArray());
        	ts = d.readTimestamp();
        	while(d.hasMore()) {
        		elements.add(GenericUtil.decode(d));
        	}
        }
        
        @Override
        String toStringOfParams() {
        	StringBuilder elementsSb = new StringBuilder();
        	for (Object e : elements) {
        		elementsSb.append(e).append(" ");
        	}
            return "TS[" + ts + "] pos:" + pos + ", value:" + elementsSb;
        }
        
        @Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.maddLocal(elements, pos, ts);
        }
        
        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.maddRemote(elements, pos, ts);
        }
    }
    
    /**
     * Uses the same ordering rule as addRemote: the walk skips nodes whose key timestamp is newer
     * than ts, and the whole batch is then inserted contiguously at that spot. The handler data is
     * recorded before maddCommon runs, so the callback cursor is placed at the node just before
     * the batch.
     */
    Object maddRemote(Collection<Object> elements, HashKey pos, Timestamp ts) {
    	RunnableDelivery runnableDelivery = new RunnableDelivery();

        Node target = getNodeFromHashtable(pos);
        while(ts.compareTo(target.next.key.ts) < 0)
            target = target.next;
        runnableDelivery.maddRemote(target, elements);
        maddCommon(elements, target, ts);
        
        return runnableDelivery.getRunnableOfMAddRemote();
    }
    
    /**
     * Inserts the elements one after another, each after the previous new node, so they keep
     * collection order; each gets the same ts and its own delimiter. Example: three elements at
     * timestamp T follow target with keys T, T:1 and T:2. No capacity check is made here;
     * maddLocal checks before calling and maddRemote does not.
     */
    void maddCommon(Collection<Object> elements, Node target, Timestamp ts) {
        int delimiter = 0;
        for (Object e : elements) {
            Node nextTmp = target.next; //back up next for the last insertion
            Node newNode = new LiveNode(this, e, target, nextTmp, ts, delimiter++);
            nextTmp.prev = newNode;
            target.next = newNode;
            size++;
            hashTable.put(newNode.key, newNode); //push to HashTable
            target = newNode;
        }
    }
    
    /**
     * Collects the keys of all live nodes under the read lock and removes them with one
     * MRemoveOperation, so other replicas see a single batch. An empty list sends no operation,
     * and nodes added after the keys were collected are not removed.
     */
    @Override
	public void clear() {
        List<HashKey> posList = new ArrayList<>(size);
        try {
            readLock.lock();
            Node n = head.next;
            while(n != tail) {
                if (n instanceof LiveNode) {
                    LiveNode ln = (LiveNode)n;
                    posList.add(ln.key);
                }
                n = n.next;
            }
        }
        finally {
            readLock.unlock();
        }
        
        if (posList.size() > 0) {
            MRemoveOperation mremove = new MRemoveOperation(posList);
            execute(mremove);
        }
        
    }
    
    /**
     * Carries a list of keys to tombstone under a single timestamp.
     */
    static final class MRemoveOperation extends Operation {
    	private List<HashKey> posList;
        
    	public MRemoveOperation() {
        	super(OperationType.LIST_MREMOVE);
        }
        
    	MRemoveOperation(List<HashKey> posList) {
            super(OperationType.LIST_MREMOVE);
            this.posList = posList;
        }
        
        /**
         * Layout: timestamp first, then each key's bytes until the end; setSnapshot reads keys
         * while hasMore is true.
         */
        @Override
        byte[] getSnapshot() {
        	Serializer s = SerializerBuilder.getDefault();
        	s.write(ts);
        	for (HashKey pos : posList) {
        		s.write(pos.getBytes());
        	}
        	return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
        	Deserializer d = DeserializerBuilder.getDefault(bytes);
        	ts = d.readTimestamp();
        	posList = new ArrayList<>();
        	while(d.hasMore()) {
        	    posList.add(new HashKey(d.readByteArray()));
        	}
        }
        
        @Override
        String toStringOfParams() {
        	StringBuilder posListSb = new StringBuilder();
        	for (HashKey pos : posList) {
        		posListSb.append(pos).append(" ");
        	}
            return "TS[" + ts + "] pos:" + posListSb;
        }
        
        @Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.mremoveLocal(posList, ts);
        }
        
        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.mremoveRemote(posList, ts);
        }
    }
    
    /**
     * Checked exception with the same simple name as java.lang.IndexOutOfBoundsException; inside
     * this class the nested one is meant, so the index methods declare it and callers must catch
     * it. msg is not passed to the Exception constructor, so getMessage returns null and only
     * toString yields the text.
     */
    public static class IndexOutOfBoundsException extends Exception {
        final String msg;
        IndexOutOfBoundsException(String msg) {
            this.msg = msg;
        }
        @Override
		public String toString() {
            return msg;
        }
    }

    /**
     * remove based on the provided logical index in the linked list.
     * If the index is out of its range, then it throws a custom {@code KaleidoLinkedList.IndexOutOfBoundsException}
     * @return the removed element
     */
    public E remove(int index) throws IndexOutOfBoundsException {
        // The index is turned into a key under the read lock, and the removal is then executed by
        // key. The removed element is returned, or null when the operation gave NO_OP.
        LiveNode target = searchLiveNodeByIndexWithReadLock(index);

        RemoveOperation remove = new RemoveOperation(target.key);
        Object ret = execute(remove);

        if (ret == NO_OP) {
            return null;
        }
        else {
            return (E)ret;
        }
    }

    /**
     * set based on the given logical index in the linked list.
     * If the index is out of its range, then it throws a custom {@code KaleidoLinkedList.IndexOutOfBoundsException}
     *
     * @return the replaced element
     */
	public E set(int index, E element) throws IndexOutOfBoundsException {
        // Rejects null, resolves the index to a key, and returns the replaced element from
        // setLocal, or null when it gave NO_OP, for example on a capacity overflow.
        Objects.requireNonNull(element);
        LiveNode target = searchLiveNodeByIndexWithReadLock(index);

        SetOperation set = new SetOperation(target.key, element);
        Object ret = execute(set);
        if (ret == NO_OP) {
            return null;
        }
        else {
            return (E)ret;
        }
    }

    /**
     * Retrieves, but does not remove, the head (first element) of this list.
     *
     * @return first element of this list
     * @throws {@link NoSuchElementException} when this list is empty
     */
    @Override
	public E getFirst() {
        // A null from peekFirst is treated as an empty list and turned into
        // NoSuchElementException.
        E e = peekFirst();
        if (e == null)
            throw new NoSuchElementException();
        else
            return e;
    }

    /**
     * Retrieves, but does not remove, the head (first element) of this list.
     *
     * @return first element of this list
     * @return {@code null} when this list is empty
     */
    @Override
	public E peekFirst() {
        // Skips tombstones after head; reaching tail means there is no live element.
        Node first;
        try {
            readLock.lock();
            first = searchNextLiveNodeOrTail(head);
        }
        finally {
            readLock.unlock();
        }

        if(first == tail) {
            return null;
        } else {
            LiveNode ln = (LiveNode)first;
            return ln.get(eClass);
        }
    }
    
    
    /**
     * Retrieves, but does not remove, the head (first element) of this list.
     *
     * @return first element of this list
     * @return {@code null} when this list is empty
     */
    @Override
	public E peek() {
        return peekFirst();
    }

    /**
     * Retrieves, but does not remove, the head (first element) of this list.
     *
     * @return first element of this list
     * @throws {@link NoSuchElementException} when this list is empty
     */
    @Override
	public E element() {
        return getFirst();
    }

    /**
     * Retrieves, but does not remove, the tail(last) element of this list.
     *
     * @return last element of this list
     * @throws {@link NoSuchElementException} when this list is empty
     */
    @Override
	public E getLast() {
        E e = peekLast();
        if (e == null)
            throw new NoSuchElementException();
        else
            return e;
    }

    /**
     * Retrieves, but does not remove, the tail(last) element of this list.
     *
     * @return last element of this list
     * @return {@code null} when this list is empty
     */
    @Override
	public E peekLast() {
        // Walks back from tail over tombstones; reaching head means there is no live element.
        final Node target;
        try {
            readLock.lock(); 
            target = searchPrevLiveNodeOrHead(tail);
        }
        finally {
            readLock.unlock();
        }
        
        if(target == head) {
            return null;
        } else {
            LiveNode ln = (LiveNode)target;
            return ln.get(eClass);
        }
    }

    /**
     * Appends the specified element to the last of this list
     */
    @Override
	public void addLast(E e) {
        // The position is the last live node or head, found under the read lock; the lock is
        // released before execute, so the operation names a key, not a node reference.
        Objects.requireNonNull(e);
        final Node target;
        
        try {
            readLock.lock(); 
            target = searchPrevLiveNodeOrHead(tail);
        }
        finally {
            readLock.unlock();
        }
        
        AddOperation add = new AddOperation(target.key, e);
        execute(add);
    }

    /**
     * Inserts the specified element at the first of this list
     */
    @Override
	public void addFirst(E e) {
        Objects.requireNonNull(e);
        // head.key as position makes a local insert land straight after head, before any
        // tombstones at the front; on other replicas addRemote walks past newer inserts after
        // head.
        AddOperation add = new AddOperation(head.key, e);
        execute(add);
    }

    /**
     * Carries a single insert: the position key and one element in stored form.
     */
    static final class AddOperation extends Operation {
    	private HashKey pos;
        private Object element;
        
        AddOperation() {
            super(OperationType.LIST_ADD);
        }
        
        @SuppressWarnings("unchecked")
        AddOperation(HashKey pos, Object element) {
            super(OperationType.LIST_ADD);
            this.element = GenericUtil.forStore(element);
            this.pos = pos;
        }
        
        /**
         * Layout: encoded element, key bytes, timestamp. setSnapshot reads them back in exactly
         * this order.
         */
        @Override
        byte[] getSnapshot() {
        	Serializer s = SerializerBuilder.getDefault();
        	GenericUtil.encode(s, element);
        	s.write(pos.getBytes());
        	s.write(ts);
        	return s.finish();
        }

        @Override
        @SuppressWarnings("unchecked")
        void setSnapshot(byte[] bytes) {
        	Deserializer d = DeserializerBuilder.getDefault(bytes);
        	this.element = GenericUtil.decode(d);
        	this.pos = new HashKey(d.readByteArray());
        	ts = d.readTimestamp();
        }
        
        @Override
        String toStringOfParams() {
            return "TS[" + ts + "] pos:" + pos + ", value:" + element;
        }

        @Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.addLocal(element, pos, ts);
        }
        
        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.addRemote(element, pos, ts);
        }
    }
    
    /**
     * Inserts the element right after the node at {@code pos} unless the capacity would overflow.
     */
    Object addLocal(Object element, HashKey pos, Timestamp ts) {
        // Capacity is checked before the lookup, so a rejected add leaves the chain untouched and
        // returns NO_OP.
        if (overflowWhenAddElement(element)) {
            return NO_OP;
        }
        
        // Local inserts go immediately after target, without addRemote's skip over newer nodes.
        Node target = getNodeFromHashtable(pos);
        
        Node nextTmp = target.next;
        Node newNode = new LiveNode(this, element, target, nextTmp, ts);
        nextTmp.prev = newNode;
        target.next = newNode;
        size++;
        hashTable.put(newNode.key, newNode);
        
        return true;
    }
    
    /**
     * Inserts the specified element at the first of this list
     */
    @Override
	public boolean offerFirst(E e) {
        addFirst(e);
        return true;
    }

    /**
     * Appends the specified element to the last of this list
     */
    @Override
	public boolean offerLast(E e) {
        addLast(e);
        return true;
    }

    @Override
	public boolean offer(E e) {
        return offerLast(e);
    }

	/**
	 * searchPositionByIndexWithReadLock returns the live node at index - 1, or head for index 0,
	 * and the element is inserted after it so that it lands at index. Example: with a, b, c and
	 * index 2 the target is b, giving a, b, x, c; index equal to size appends.
	 */
	public void add(int index, E element) throws IndexOutOfBoundsException {
        Objects.requireNonNull(element);
        final Node target = searchPositionByIndexWithReadLock(index);
        
        AddOperation add = new AddOperation(target.key, element);
        execute(add);
    }

	/**
	 * Same positioning as add(int, E); the batch goes after the live node at index - 1, or after
	 * head for index 0, and the method returns true whatever execute did.
	 */
	public boolean addAll(int index, Collection<? extends E> c) throws IndexOutOfBoundsException {
        Objects.requireNonNull(c);
        final Node target = searchPositionByIndexWithReadLock(index);
        
        MAddOperation madd = new MAddOperation(target.key, c);
        execute(madd);
        return true;
    }

    /**
     * Removes the first occurrence of the specified element. Return false if no item is removed.
     */
    @Override
	public boolean removeFirstOccurrence(Object o) {
        // Finds the matching live node under the read lock, then removes it by key. It returns
        // true only when the removal did not come back as NO_OP, which happens if the node was
        // removed in between.
        Objects.requireNonNull(o);
        final LiveNode target;
        try {
            readLock.lock();
            target = searchFirstOccurrenceLiveNode(o);
        }
        finally {
            readLock.unlock();
        }

        if (target != null) {
            RemoveOperation remove = new RemoveOperation(target.key);
            Object ret = execute(remove);
            return ret != NO_OP; 
        }
        else {
            return false;
        }
    }

    /**
     * Removes the last occurrence of the specified element. Return false if no item is removed.
     */
    @Override
	public boolean removeLastOccurrence(Object o) {
        // Mirror of removeFirstOccurrence, searching backward from tail for the last match.
        Objects.requireNonNull(o);
        final LiveNode target;
        try {
            readLock.lock();
            target = searchLastOccurrenceLiveNode(o);
        }
        finally {
            readLock.unlock();
        }

        if (target != null) {
            RemoveOperation remove = new RemoveOperation(target.key);
            Object ret = execute(remove);
            return ret != NO_OP;
        }
        else {
            return false;
        }
    }

    /**
     * Removes the first element.
     *
     * @return removed element
     * @throws {@link NoSuchElementException} when this queue is empty
     */
    @Override
	public E removeFirst() {
        E e = pollFirst();
        if (e == null) {
            throw new NoSuchElementException();
        } else {
            return e;
        }
    }

    /**
     * Removes the first element.
     *
     * @return removed element
     * @return {@code null} when this queue is empty
     */
    @Override
	public E pollFirst() {
        // Removes the first live node by key. It returns null for an empty list and also when
        // execute gives NO_OP.
        final Node target;
        try {
            readLock.lock();
            target = searchNextLiveNodeOrTail(head);
        }
        finally {
            readLock.unlock();
        }
        
        if (target == tail) {
            return null;
        }
        else {
            RemoveOperation remove = new RemoveOperation(target.key);
            Object ret = execute(remove);
            if (ret == NO_OP) {
                return null;
            }
            else {
                return (E)ret;
            }
        }
    }

    @Override
	public E poll() {
        return pollFirst();
    }

    @Override
	public E remove() {
        return removeFirst();
    }

    /**
     * Identifies a node across replicas by its creation timestamp plus a delimiter that separates
     * the elements of one batch insert. Equality and hash use both fields, so T and T:1 are
     * distinct table keys.
     */
    private static class HashKey {
        HashKey(Timestamp ts) {
            this.ts = ts;
            this.delimiter = 0;
        }
        HashKey(Timestamp ts, int delimiter) {
            this.ts = ts;
            this.delimiter = delimiter;
        }
        /**
         * Reads the form written by getBytes: a delimiter is present only when bytes remain after
         * the timestamp, otherwise it is 0.
         */
        HashKey(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            ts = d.readTimestamp();
            if (d.hasMore()) {
                delimiter = d.readInt();
            }
            else {
                delimiter = 0;
            }
        }
        
        /**
         * The delimiter is omitted when it is 0, so a single-insert key serializes as its
         * timestamp alone.
         */
        byte[] getBytes() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(ts);
            if (delimiter != 0){
                s.write(delimiter);
            }
            return s.finish();
        }
        
        final Timestamp ts;
        final int delimiter;
        
        @Override
        public boolean equals(Object obj) {
            boolean ret = false;
            if (obj != null) {
                if (obj == this) {
                    ret = true;
                }
                else if (obj instanceof HashKey) {
                    HashKey other = (HashKey)obj;
                    ret = ts.equals(other.ts) && delimiter == other.delimiter;
                }
            }
            return ret;
        }
        
        @Override
        public int hashCode() {
            // Keys T and T:1 with the same timestamp get hashes exactly one apart.
            return ts.hashCode()*31 + delimiter;
        }
        
        @Override
        public String toString() {
            return ts.toString() + (delimiter == 0 ? "" : ":" + delimiter);
        }
    }

   
    
    /*
     * Search Function
     */
    
    private Node searchPrevLiveNodeOrHead(Node node) {
        // Steps backward at least once and stops at the first live node or at head; given head it
        // returns head unchanged. Called with tail, it yields the last live node, or head when the
        // list is empty.
        if (node != head) {
            do {
                node = node.prev;
            } while (!(node instanceof LiveNode) && node != head);
        }
        return node;
    }
    
    /**
     * Mirror of searchPrevLiveNodeOrHead: steps forward at least once and stops at the first live
     * node or tail; given tail it returns tail.
     */
    private Node searchNextLiveNodeOrTail(Node node) {
        if (node != tail) {
            do {
                node = node.next;
            } while (!(node instanceof LiveNode) && node != tail);
        }
        return node;
    }
    
    /**
     * Returns -1 at once when o's class is not exactly eClass (unless eClass is Object), so an
     * instance of a subclass never matches. The index counts only live nodes, and values are
     * compared in stored form with Objects.deepEquals, which compares array contents.
     */
    private int searchFirstOccurrenceIndex(Object o) {
        if (eClass == Object.class || o.getClass() == eClass) {
        	Object e = GenericUtil.forStore(o);
            int idx = 0;
            Node node = head.next;
            while (node != tail) {
                if (node instanceof LiveNode) {
                    LiveNode ln = (LiveNode)node;
                    if (Objects.deepEquals(ln.get(), e)) {
                        return idx;
                    }
                    idx++;
                }
                node = node.next;
            }
        }
        return -1;
    }
    
    private LiveNode searchFirstOccurrenceLiveNode(Object o) {
        return searchFirstNextOccurrenceLiveNodeFromNode(head.next, o);
    }
    
    private int searchLastOccurrenceIndex(Object o) {
        if (eClass == Object.class || o.getClass() == eClass) {
        	Object e = GenericUtil.forStore(o);
            // Counting starts at size - 1 and drops by one for each live node walked back from
            // tail, which relies on size matching the live count.
            int idx = size - 1;
            Node node = tail.prev;
            while (node != head) {
                if (node instanceof LiveNode) {
                    LiveNode ln = (LiveNode)node;
                    if (Objects.deepEquals(ln.get(), e)) {
                        return idx;
                    }
                    idx--;
                }
                node = node.prev;
            }
        }
        return -1;
    }

    private LiveNode searchLastOccurrenceLiveNode(Object o) {
        return searchFirstPrevOccurrenceLiveNodeFromNode(tail.prev, o);
    }
    
    /**
     * The walk starts at fromNode itself, so a match at fromNode is returned; it stops before
     * tail.
     */
    private LiveNode searchFirstNextOccurrenceLiveNodeFromNode(Node fromNode, Object o) {
        Node node;
        if (eClass == Object.class || o.getClass() == eClass) {
        	Object e = GenericUtil.forStore(o);
            node = fromNode;
            while (node != tail) {
                if (node instanceof LiveNode) {
                    LiveNode ln = (LiveNode)node;
                    if (Objects.deepEquals(ln.get(), e)) {
                        return ln;
                    }
                }
                node = node.next;
            }
        }
        return null;
    }
    
    /**
     * Backward mirror, inclusive of fromNode and stopping before head.
     */
    private LiveNode searchFirstPrevOccurrenceLiveNodeFromNode(Node fromNode, Object o) {
        Node node;
        if (eClass == Object.class || o.getClass() == eClass) {
        	Object e = GenericUtil.forStore(o);
            node = fromNode;
            while (node != head) {
                if (node instanceof LiveNode) {
                    LiveNode ln = (LiveNode)node;
                    if (Objects.deepEquals(ln.get(), e)) {
                        return ln;
                    }
                }
                node = node.prev;
            }
        }
        return null;
    }
    
    /**
     * encapsulate the hashmap
     */
    private Node getNodeFromHashtable(HashKey pos) {
        // Returns the node currently registered for the key, which is the tombstone once that node
        // has been removed, or null when the key is not in the table.
        return hashTable.get(pos);
    }
    
    /**
     * Replace the specified element with the given element. Return the original element if succeed otherwise return NO_OP
     */
    Object setLocal(HashKey pos, Object element, Timestamp ts) {
        // The old value is read first so the capacity check sees both the old and the new element.
        // On success the element is replaced and precedence set to ts, which later remote sets
        // must beat. A tombstone or unknown key gives NO_OP.
        Node target = getNodeFromHashtable(pos);
        Object o;
        if (target instanceof LiveNode) {
            LiveNode ln = (LiveNode)target;
            o = ln.get(eClass);
            
            if (overflowWhenReplaceElement(o, element)) {
                o = NO_OP;
            }
            else {
                ln.set(element);
                ln.setPrecedence(ts);
            }
        }
        else {
            o = NO_OP;
        }
        return o;
    }
    
    /**
     * Removes each key through removeRemote with one shared delivery, so a single onClear callback
     * reports every removed element. NO_OP is returned when none of the keys was still live.
     */
    Object mremoveRemote(List<HashKey> posList, Timestamp ts) {
    	RunnableDelivery runnableDelivery = new RunnableDelivery();
    	boolean deleted = false;
    	
    	for (HashKey pos : posList) {
    		Object ret = removeRemote(pos, ts, runnableDelivery);
    		if (ret != NO_OP) {
    			deleted = true;
    		}	
    	}
    	return (deleted ? runnableDelivery.getRunnableOfMRemoveRemote() : NO_OP);
    }
    
    
    /**
     * Returns, as an Integer, how many keys were still live and got removed; keys that already
     * name tombstones are skipped.
     */
    Object mremoveLocal(List<HashKey> posList, Timestamp ts) {
    	int removed = 0;
    	
    	for (HashKey pos : posList) {
    		Object ret = removeLocal(pos, ts);
    		if (ret != NO_OP) {
    			removed++;
    		}	
    	}
        return removed;
    }
    
    /**
     * Remove the specified element. Return the removed element if succeed otherwise return NO_OP
     */
    Object removeLocal(HashKey pos, Timestamp ts) {
        // Returns the removed element, or NO_OP when the key names a tombstone or is unknown.
        Node target = getNodeFromHashtable(pos);
        Object o;
        if (target instanceof LiveNode) {
            LiveNode ln = (LiveNode)target;
            o = ln.get(eClass);
            
            // execute remove
            Node deadNode = ln.kill(ts);
            // kill only set the tombstone's own links, so both neighbours are pointed at it here;
            // the table entry for the same key is then overwritten, keeping the key resolvable.
            deadNode.prev.next = deadNode;
            deadNode.next.prev = deadNode;
            size--;
            // push dead node to HashTable
            hashTable.put(deadNode.key, deadNode);
        }
        else {
            o = NO_OP;
        }
        return o;
    }
    
    /**
     * Last writer wins: a remote value is applied only when the node is live and its precedence is
     * older than ts. Example: a node created at T3 and set locally at T8 ignores a remote set at
     * T6 but accepts one at T9. A set aimed at a tombstone is dropped.
     */
    Object setRemote(HashKey pos, Object element, Timestamp ts) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        Node target = getNodeFromHashtable(pos);
        Object o;
        if (target instanceof LiveNode && target.getPrecedence().compareTo(ts) < 0) {
            LiveNode ln = (LiveNode)target;
            runnableDelivery.setRemote(target, ln, element);
            ln.set(element);
            ln.setPrecedence(ts);
            o = runnableDelivery.getRunnableOfSetRemote();
        }
        else {
            o = NO_OP;
        }

        return o;
    }

    /**
     * Applies a remote removal. With a non-null mremoveRunnableDelivery the removed element is
     * recorded there and Boolean true is returned, so mremoveRemote can build one callback;
     * otherwise a separate removal callback is returned.
     */
    Object removeRemote(HashKey pos, Timestamp ts, RunnableDelivery mremoveRunnableDelivery) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        Node target = getNodeFromHashtable(pos);
        Object o;
        if (target instanceof LiveNode) {
            LiveNode ln = (LiveNode)target;
            
            if (mremoveRunnableDelivery != null) {
            	mremoveRunnableDelivery.mremoveRemote(ln);
            }
            else {
            	runnableDelivery.removeRemote(target, ln);
            }
            // execute remove
            Node deadNode = ln.kill(ts);
            deadNode.prev.next = deadNode;
            deadNode.next.prev = deadNode;
            size--;
            
            // push dead node to HashTable
            hashTable.put(deadNode.key, deadNode);

            o = (mremoveRunnableDelivery != null) ? Boolean.valueOf(true) : runnableDelivery.getRunnableOfRemoveRemote();
        }
        else {
            // Already a tombstone: precedence is raised to ts when newer, so garbageCollect judges
            // the node by the latest removal that reached it.
            if (target.getPrecedence().compareTo(ts) < 0) {
                target.setPrecedence(ts);
            }
            o = NO_OP;
        }

        return o;
    }
    
    /**
     * Remote Operation Delivery class that remembers operation parameters and
     * invokes corresponding remote operation handler.
     */
    class RunnableDelivery extends BaseRunnableDelivery {
        /**
         * Each delivery takes opHandler at construction. Record methods queue values in parameters
         * and the matching getRunnableOf method polls them in the same order, so a record call
         * must come before its getter. When off() is true nothing is queued and the getters return
         * null.
         */
        RunnableDelivery() {
            super(opHandler);
        }
        
        void mremoveRemote(LiveNode ln) {
            if (!off()) {
                parameters.add(ln.get(eClass));
            }
        }
        
        /**
         * Copies every queued element into one list, so the onClear callback is unaffected by
         * later queue changes.
         */
        Runnable getRunnableOfMRemoveRemote() {
            Runnable result;
            if (off()) {
                result = null;
            }
            else {
                final OperationHandler<E> handler = (OperationHandler) opHandler;
                final List<E> removedElements = new ArrayList<>(parameters);
                result = new Runnable() {
                    
                    @Override
                    public void run() {
                        handler.onClear(KaleidoLinkedList.this, removedElements);
                    }
                };
            }
            return result;
        }
        
        void removeRemote(Node target, LiveNode ln) {
            if (!off()) {
                // The cursor is built without the read lock, at the node being removed, while that
                // node is still live. Later cursor moves look its key up again, find the
                // tombstone, and step back to the previous live node or head.
                parameters.add(new LinkedListCursor(target, false));
                parameters.add(ln.get(eClass));
            }
        }
        
        Runnable getRunnableOfRemoveRemote() {
            Runnable result;
            if (off()) {
                result = null;
            }
            else {
                final OperationHandler<E> handler = (OperationHandler) opHandler;
                final Cursor<E> cursor = (Cursor<E>)parameters.poll();
                final E oldElement = (E)parameters.poll();
                result = new Runnable() {
                    
                    @Override
                    public void run() {
                        handler.onRemove(KaleidoLinkedList.this, cursor, oldElement);
                    }
                };
            }
            return result;
        }
    
        /**
         * Records a cursor at the node before the batch and the elements converted to E, in that
         * order, for getRunnableOfMAddRemote to poll.
         */
        void maddRemote(Node target, Collection<Object> elements) {
            if (!off()) {
            	parameters.add(new LinkedListCursor(target, false));
            	List<E> list = new ArrayList<>();
            	for (Object o : elements) {
            		list.add(GenericUtil.forReturn(o, eClass));
            	}
            	parameters.add(list);
            }
        }
        
        Runnable getRunnableOfMAddRemote() {
            Runnable result;
            if (off()) {
                result = null;
            }
            else {
                final OperationHandler<E> handler = (OperationHandler) opHandler;
                final Cursor<E> cursor = (Cursor<E>)parameters.poll();
                final List<E> elements = (List<E>) parameters.poll();
                
                result = new Runnable() {
                    
                    @Override
                    public void run() {
                        handler.onAddAll(KaleidoLinkedList.this, cursor, elements);
                    }
                };
            }
            return result;
        }
        
        /**
         * Unlike the other getters, this one builds the cursor and converted element from its
         * arguments and does not use parameters.
         */
        Runnable getRunnableOfAddRemote(Node target, Object e) {
            Runnable result;
            if (off()) {
                result = null;
            }
            else {
                final OperationHandler<E> handler = (OperationHandler) opHandler;
                final Cursor<E> cursor = new LinkedListCursor(target, false);
                final E element = GenericUtil.forReturn(e, eClass);
                
                result = new Runnable() {
                    
                    @Override
                    public void run() {
                        handler.onAdd(KaleidoLinkedList.this, cursor, element);
                    }
                };
            }
            return result;
        }

        /**
         * Queues the cursor at the set node, the old value and the new value, in the order
         * getRunnableOfSetRemote polls them.
         */
        void setRemote(Node target, LiveNode ln, Object element) {
            if (!off()) {
                parameters.add(new LinkedListCursor(target, false));
                parameters.add(ln.get(eClass));
                parameters.add(GenericUtil.forReturn(element, eClass));
            }
        }

        Runnable getRunnableOfSetRemote() {
            Runnable result;
            if (off()) {
                result = null;
            }
            else {
                final OperationHandler<E> handler = (OperationHandler) opHandler;
                final Cursor<E> cursor = (Cursor<E>)parameters.poll();
                final E oldElement = (E)parameters.poll();
                final E newElement = (E)parameters.poll();
                result = new Runnable() {
                    
                    @Override
                    public void run() {
                        handler.onSet(KaleidoLinkedList.this, cursor, oldElement, newElement);
                    }
                };
            }
            return result;
        }
        
    }

    /**
     * Carries a single removal by key.
     */
    static final class RemoveOperation extends Operation {
    	HashKey pos;
        
        RemoveOperation() {
            super(OperationType.LIST_REMOVE);
        }
        
        RemoveOperation(HashKey pos) {
            super(OperationType.LIST_REMOVE);
            this.pos = pos;
        }
        
        /**
         * Layout: key bytes then timestamp, read back in the same order by setSnapshot.
         */
        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(pos.getBytes());
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            this.pos = new HashKey(d.readByteArray());
            ts = d.readTimestamp();
        }
        
        @Override
        String toStringOfParams() {
            return "TS[" + ts + "] pos:" + pos;
        }
        
        @Override
        Object executeLocal(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.removeLocal(pos, ts);
     	}
        
        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.removeRemote(pos, ts, null);
        }
    }
    
    /**
     * Carries a replacement: the key and the new element in stored form.
     */
    static final class SetOperation extends Operation {
    	
    	private HashKey pos;
        private Object element;

        SetOperation() {
            super(OperationType.LIST_SET);
        }

        @SuppressWarnings("unchecked")
        SetOperation(HashKey pos, Object element) {
            super(OperationType.LIST_SET);
            this.pos = pos;
            this.element = GenericUtil.forStore(element);
        }

        /**
         * Layout: encoded element, key bytes, timestamp.
         */
        @Override
        byte[] getSnapshot() {
        	Serializer s = SerializerBuilder.getDefault();
        	GenericUtil.encode(s, this.element);
            s.write(pos.getBytes());
            s.write(ts);
            return s.finish();
        }

        @Override
        @SuppressWarnings("unchecked")
        void setSnapshot(byte[] bytes) {
        	Deserializer d = DeserializerBuilder.getDefault(bytes);
        	this.element = GenericUtil.decode(d);
            this.pos = new HashKey(d.readByteArray());
            ts = d.readTimestamp();
        }

        @Override
        public String toStringOfParams() {
            return "TS[" + ts + "] pos:" + pos + ", value:" + element;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.setLocal(pos, element, ts);
        }
        
        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
        	KaleidoLinkedList<?> list = (KaleidoLinkedList<?>)datatype;
        	return list.setRemote(pos, element, ts);
        }
    }
    
    /**
     * Removes all elements that are contained in the specified collection {@code c}. Return false if no item is removed.
     */
    @Override
	public boolean removeAll(Collection<?> c) {
        return doRemoveOrRetainAll(true, c);
    }
    
    /**
     * Return false if no item is removed.
     * Only elements that are both in this list and not in the specified collection {@code c} are going to be removed.
     */
    @Override
	public boolean retainAll(Collection<?> c) {
        return doRemoveOrRetainAll(false, c);
    }
    
    /**
     * Under the read lock, collects the keys of live nodes whose converted element is in c
     * (remove) or not in c (retain), then removes them with one MRemoveOperation. Membership uses
     * c.contains, so c's own equality rules apply. It returns true whenever a node was selected,
     * even if some were removed elsewhere before the operation ran.
     */
    private boolean doRemoveOrRetainAll(boolean isRemove, Collection<?> c) {
        Objects.requireNonNull(c);
        List<HashKey> posList;
        List<Object> valueList;
        boolean modified = false;
        readLock.lock();
        posList = new ArrayList<>();
        valueList = new ArrayList<>();
        try {
            Node n = head.next;
            while(n != tail) {
               if (n instanceof LiveNode) {
                   LiveNode ln = (LiveNode)n;
                   if (isRemove) {
                       if (c.contains(ln.get(eClass))) {
                           posList.add(ln.key);
                           valueList.add(ln.get());
                           modified = true;
                       }
                   }
                   else {
                       if (!c.contains(ln.get(eClass))) {
                           posList.add(ln.key);
                           valueList.add(ln.get());
                           modified = true;
                       }
                   }
               }
               n = n.next;
           }
       }
       finally {
           readLock.unlock();
       }
       
       if (modified) {
           MRemoveOperation mremove = new MRemoveOperation(posList);
           execute(mremove);
       }
       return modified;
    }

    /*
     * Read Operation
     */

    /**
     * look up based on the logical index in the list. Throw custom {@code KaleidoLinkedList.IndexOutOfBoundsException}
     * when out of range
     */
	public E get(int index) throws IndexOutOfBoundsException {
        // The read lock covers only the index search; the value is read from the found node after
        // the lock is released.
        LiveNode target = searchLiveNodeByIndexWithReadLock(index);
        return target.get(eClass);
    }

	public int indexOf(Object o) {
        // Returns the live-node index of the first match, or -1 when there is none or o's class
        // does not match eClass.
        Objects.requireNonNull(o);
        try {
            readLock.lock();
            return searchFirstOccurrenceIndex(o);
        }
        finally {
            readLock.unlock();
        }
    }

	public int lastIndexOf(Object o) {
        Objects.requireNonNull(o);
        try {
            readLock.lock();
            return searchLastOccurrenceIndex(o);
        }
        finally {
            readLock.unlock();
        }
    }
    
    @Override
    @Nonnull
	@SuppressWarnings("unchecked")
    public <T> T[] toArray(@Nonnull T[] a) {
        Objects.requireNonNull(a);
        readLock.lock();
        try {
            return toArrayWithNoLock(a);
        }
        finally {
            readLock.unlock();
        }
    }
    
    /**
     * Follows the Collection.toArray contract: an array that is too small is replaced by a new one
     * of the same component type and length size, and a larger array gets null in the slot after
     * the last element. Example: an array of length 5 for 3 elements gets a[3] = null.
     */
    private <T> T[] toArrayWithNoLock(@Nonnull T[] a) {
    	int i = 0;
        if (a.length < size) {
            @SuppressWarnings("unchecked")
            T[] x = (T[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
            a = x;
        }
        T[] result = a;
        Node x = head.next;
        while (x != tail) {
        	if (x instanceof LiveNode) {
        		LiveNode ln = (LiveNode)x;
        		result[i++] = (T) ln.get(eClass);
        	}
        	x = x.next;
        }
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    @Nonnull
	@Override
    public Object[] toArray() {
        // Passes an array of the current size; toArrayWithNoLock allocates a bigger one if size
        // has grown before the lock is taken.
        Object[] result = new Object[size];
        return toArray(result);
    }

    /**
     * Returns the index of the given live node by walking the linked list, or -1 for head.
     */
    private int searchIndexByNode(Node target) {
    	// Counts live nodes from head until target and returns its index; head gives -1, and a
    	// node that is not found among the live nodes gives the live count.
    	if (target == head) {
    		return -1;
    	}
    	int idx = 0;
        Node node = head;
        
        while (node != tail) {
        	if (node instanceof LiveNode) {
        		if (node == target) {
        			return idx;
        		}
        		idx++;
        	}
        	node = node.next;
        }
        return idx;
    }
    
    /**
     * Element indices run from 0 to size - 1.
     */
    private void checkIndexValid(int index) throws IndexOutOfBoundsException {
        if (!isValidIndex(index)) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + size);
        }
    }
    
    private boolean isValidIndex(int index) {
        return index >= 0 && index < size;
    }
    
    /**
     * Insert positions also allow size, meaning after the last element.
     */
    private void checkIndexPositionValid(int index) throws IndexOutOfBoundsException {
        if (!isValidIndexPosition(index)) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + size);
        }
    }
    private boolean isValidIndexPosition(int index) {
        return index >= 0 && index <= size;
    }

    /**
     * Walks from the nearer end: indices below size / 2 count up from head, others count down from
     * tail starting at size. Example: size 6, index 4 walks back from tail; the last live node is
     * 5 and the next one is 4.
     */
    private LiveNode searchLiveNodeByIndexWithReadLock(int index) throws IndexOutOfBoundsException {
        try {
            readLock.lock();
            checkIndexValid(index);
            if (index < (size >> 1)) {
                int idx = -1;
                Node n = head.next;
                while (n != tail) {
                   if (n instanceof LiveNode) {
                       if (++idx == index) {
                           return (LiveNode)n;
                       }
                   }
                   n = n.next;
                }
            }
            else {
                int idx = size;
                Node n = tail.prev;
                while (n != head) {
                   if (n instanceof LiveNode) {
                       if (--idx == index) {
                           return (LiveNode)n;
                       }
                   }
                   n = n.prev;
                }
            }
            return null;
        }
        finally {
            readLock.unlock();
        }
    }
    
    /**
     * Returns the node after which an element at index would be inserted: head for 0, otherwise
     * the live node at index - 1. From the front it takes index live steps; from the back it takes
     * size - index + 1 live steps starting at tail. Example: size 5, index 4 takes two backward
     * steps and stops at the live node at index 3.
     */
    private Node searchPositionByIndexWithReadLock(int index) throws IndexOutOfBoundsException {
        try {
            readLock.lock();
            checkIndexPositionValid(index);
            if (index == 0) {
                return head;
            }
            else {
                Node n;
                if (index < (size >> 1)) { // search from head
                    n = head;
                    for (int i = 1; i <= index; i++) {
                        do {
                            n = n.next;
                        } while (!(n instanceof LiveNode));
                    }
                }
                else { // search from tail
                    n = tail;
                    for (int i = size; i >= index; --i) {
                        do {
                            n = n.prev;
                        } while (!(n instanceof LiveNode));
                    }
                }
                return (LiveNode)n;
            }
        }
        finally {
            readLock.unlock();
        }
    }
    
    /*
     * Iterator related functions
     */
    
    public interface Cursor<E> extends ListIterator<E> {
        /**
         * A position between elements that, unlike a plain ListIterator, can read either neighbour
         * without moving, remove or replace either neighbour, insert on either side, and jump to
         * an end or to a matching element.
         */
        public boolean hasNext();
        public E next();
        public E nextInPlace();
        public boolean hasPrevious();
        public E previous();
        public E previousInPlace();
        public int nextIndex();
        public int previousIndex();
        public void remove();
        public E removeNext();
        public E removePrevious();
        public E setNext(E e);
        public E setPrevious(E e);
        public void addNext(E e);
        public void addPrevious(E e);
        public void addNextAll(Collection<E> c);
        public void addPreviousAll(Collection<E> c);
        public void gotoTail();
        public void gotoHead();
        public boolean gotoNext(Object o);
        public boolean gotoPrevious(Object o);
        public Cursor<E> copy();
        public void add(E e);
        public void set(E e);
    }
    
    /**
     * Returns a cursor placed before the first element.
     */
    @Override
    @Nonnull
    public Iterator<E> iterator() {
        return listIterator();
    }
    
    /**
     * Iterates from the last element toward the first through a cursor started at tail.
     */
    @Override
    @Nonnull
    public Iterator<E> descendingIterator() {
        return new DescendingIterator();
    }
    
    @Nonnull
    public ListIterator<E> listIterator() {
        return new LinkedListCursor();
    }
    
    @Nonnull
    public ListIterator<E> listIterator(int index) throws IndexOutOfBoundsException {
        return new LinkedListCursor(index);
    }
    
    /**
     * The cursor starts after the last live element, so previous() returns it first.
     */
    public ListIterator<E> listIteratorFromTail() {
        return new LinkedListCursor(tail);
    }
    
    public Cursor<E> cursor() {
    	return new LinkedListCursor();
    }
    
    public Cursor<E> cursor(int index) throws IndexOutOfBoundsException {
    	return new LinkedListCursor(index);
    }
    
    public Cursor<E> cursorFromLast() {
   	 	return new LinkedListCursor(tail);
    }

    /**
     * pos is the live node or head just before the cursor: next() reads the live node after pos
     * and previous() reads pos itself. Each method first resolves pos again through
     * adjustPositionAsLiveOrHead, so when pos has been removed by any replica the cursor falls
     * back to the nearest earlier live node or head.
     */
    private class LinkedListCursor implements Cursor<E> {
        private Node pos;
        // whether the last next() or previous() moved forward, for remove() and set()
        private boolean movedForward = false;
        
        /**
         * pos becomes the node before index, so the first next() returns the element at index.
         */
        LinkedListCursor(int index) throws IndexOutOfBoundsException {
            pos = searchPositionByIndexWithReadLock(index);
        }
        
        LinkedListCursor(Node node) {
            gotoNode(node);
        }
        
        /**
         * With lock false, pos is resolved without taking the read lock; RunnableDelivery uses
         * this form while building handler callbacks.
         */
        LinkedListCursor(Node node, boolean lock) {
        	if (lock) {
        		gotoNode(node);
        	}
        	else {
        		this.pos = adjustPositionAsLiveOrHead(node);
        	}
        }
        
        LinkedListCursor() {
            this(head);
        }
        
        /**
         * The cursor has a next element when a live node follows pos before tail.
         */
        @Override
        public boolean hasNext() {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                return searchNextLiveNodeOrTail(pos) != tail;
            }
            finally {
                readLock.unlock();
            }
        }
        
        /**
         * inPlace reads the next element without moving. When moving, pos becomes the returned
         * node and movedForward is set, which remove() and set() use to pick the last returned
         * element. next() and nextInPlace() both pass true for ifHasNext, so they return null at
         * the end instead of throwing.
         */
        E doNext(boolean inPlace, boolean ifHasNext) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                Node nextPos = searchNextLiveNodeOrTail(pos);
                if (nextPos == tail) {
                    if (ifHasNext) { // next() returns null at end of list
                        return null;
                    }
                    else {
                        throw new NoSuchElementException();
                    }
                }
                else {
                    if (!inPlace) {
                        pos = nextPos;
                        movedForward = true;
                    }
                    LiveNode liveCurrent = (LiveNode)nextPos;
                    return liveCurrent.get(eClass);
                }
            }
            finally {
                readLock.unlock();
            }
        }
        
        @Override
        public E next() {
            return doNext(false, true);
        }
        
        @Override
        public E nextInPlace() {
            return doNext(true, true);
        }

        /**
         * pos is always live or head after adjusting, so anything other than head has an element
         * before the cursor.
         */
        @Override
        public boolean hasPrevious() {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                return pos != head;
            }
            finally {
                readLock.unlock();
            }
        }
        
        /**
         * Returns pos's element and, unless inPlace, moves pos back to the previous live node or
         * head and clears movedForward.
         */
        E doPrevious(boolean inPlace, boolean ifHasPrevious) {
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                if (pos == head) {
                    if (ifHasPrevious) { // previous() returns null at head of list
                        return null;
                    }
                    else {
                        throw new NoSuchElementException();
                    }
                }
                else {
                    LiveNode liveCurrent = (LiveNode)pos;
                    if (!inPlace) {
                        pos = searchPrevLiveNodeOrHead(pos);
                        movedForward = false;
                    }
                    return liveCurrent.get(eClass);
                }
            }
            finally {
                readLock.unlock();
            }
        }
        
        @Override
        public E previous() {
            return doPrevious(false, true);
        }
        
        @Override
        public E previousInPlace() {
        	return doPrevious(true, true);
        }

        /**
         * The gap after pos; with pos at head this is 0.
         */
        @Override
        public int nextIndex() {
            return previousIndex() + 1;
        }

        /**
         * Index of pos among live nodes, or -1 when the cursor is at the front.
         */
        @Override
        public int previousIndex() {
            readLock.lock();
            try {
                pos = adjustPositionAsLiveOrHead(pos);
                return searchIndexByNode(pos);
            }
            finally {
                readLock.unlock();
            }
        }
        
        /**
         * Executes the removal by key and then resolves pos again, since pos may be the very node
         * just removed. Returns the removed element, or null when nothing was removed.
         */
        E doRemove(boolean isNext) {
        	final Object o;
    		Node target = findTarget(isNext);
        	if (target != null) {
        		RemoveOperation remove = new RemoveOperation(target.key);
        		Object ret = execute(remove);
        		try {
        			readLock.lock();
        			// move the cursor to the closest previous live node (or head) if its node was removed
        			pos = adjustPositionAsLiveOrHead(pos);
        		}
        		finally {
        			readLock.unlock();
        		}
        		o = ret == NO_OP ? null : ret;
        	}
        	else {
        		o = null;
        	}
        	return (E) o;
        }
        
        @Override
        public void remove() {
        	// the element last returned: before the cursor after next(), after it after previous()
        	doRemove(!movedForward);
        }
        
        @Override
        public E removeNext() {
        	return doRemove(true);
        }
        
        @Override
        public E removePrevious() {
        	return doRemove(false);
        }
        
        /**
         * isNext picks the live node after pos, otherwise pos itself. Head or tail means there is
         * no element on that side, so null is returned and nothing is executed.
         */
        private Node findTarget(boolean isNext) {
        	final Node target;
        	try {
        		readLock.lock();
        		pos = adjustPositionAsLiveOrHead(pos);
        		if (isNext) {
        			target = searchNextLiveNodeOrTail(pos);
        		}
        		else {
        			target = pos;
        		}
        		if (target == head) {
                    return null;
                }
        		else if (target == tail) {
                    return null;
                }
        	}
        	finally {
        		readLock.unlock();
        	}
        	return target;
        }
        
        /**
         * Rejects null, then replaces the chosen neighbour by key; returns the old element or null
         * when nothing was replaced.
         */
        private E doSet(E e, boolean isNext) {
        	final Object o;
        	Objects.requireNonNull(e);
        	Node target = findTarget(isNext);
        	if (target != null) {
        		SetOperation set = new SetOperation(target.key, e);
        		Object ret = execute(set);
            	o = ret == NO_OP ? null : ret;
        	}
        	else {
        		o = null;
        	}
            return (E) o;
        }

        /**
         * After next() the element before the cursor is replaced; after previous() the one after
         * it.
         */
        @Override
        public void set(E e) {
            doSet(e, !movedForward);
        }
        
        @Override
        public E setNext(E e) {
            return doSet(e, true);
        }
        
        @Override
        public E setPrevious(E e) {
        	return doSet(e, false);
        }

        @Override
        public void add(E e) {
        	addNext(e);
        }

        /**
         * Inserts right after pos, so the cursor stays before the new element and next() returns
         * it.
         */
        @Override
        public void addNext(E e) {
        	try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
            }
            finally {
                readLock.unlock();
            }
        	
        	
        	AddOperation add = new AddOperation(pos.key, e);
            execute(add);
        }

		/**
		 * The element is inserted after pos exactly as in addNext, and the cursor then steps over
		 * it so that it ends up before the cursor.
		 */
		@Override
		public void addPrevious(E e) {
			try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
            }
            finally {
                readLock.unlock();
            }
            AddOperation add = new AddOperation(pos.key, e);
            execute(add);
            next(); // advance position past the added element
		}

		@Override
		public void addNextAll(Collection<E> c) {
			Objects.requireNonNull(c);
			try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
            }
            finally {
                readLock.unlock();
            }
			MAddOperation madd = new MAddOperation(pos.key, c);
            execute(madd);
		}

		@Override
		public void addPreviousAll(Collection<E> c) {
			Objects.requireNonNull(c);
			final Node target;
            try {
                readLock.lock();
                pos = adjustPositionAsLiveOrHead(pos);
                // The batch is inserted right after pos, and the loop below steps over it. That loop
                // assumes the add took effect and that nothing else was inserted there meanwhile.
                target = pos;
            }
            finally {
                readLock.unlock();
            }
            MAddOperation madd = new MAddOperation(target.key, c);
            execute(madd);
            // advance position past the added elements
            for (int i=0; i<c.size(); i++) {
            	next();
            }
		}
        
        @Override
        public void gotoTail() {
        	gotoNode(tail);
        }
        
        @Override
        public void gotoHead() {
        	gotoNode(head);
        }
        
        /**
         * A target of tail becomes the last live node and head stays head, so the cursor is always
         * placed on a live node or head.
         */
        private void gotoNode(Node node) {
        	try {
        		readLock.lock();
        		pos = adjustPositionAsLiveOrHead(node);
        	}
        	finally {
        		readLock.unlock();
        	}
        }

		@Override
		public boolean gotoNext(Object o) {
			try {
        		readLock.lock();
        		// The search starts after the cursor, which is placed just before the match, so the
        		// next call to next() returns the matched element.
        		pos = adjustPositionAsLiveOrHead(pos);
        		Node newPos = searchFirstNextOccurrenceLiveNodeFromNode(pos.next,o);
        		if (newPos == null) {
        			return false;
        		}
        		pos = searchPrevLiveNodeOrHead(newPos);
        		return true;
        	}
        	finally {
        		readLock.unlock();
        	}
		}
		
        /**
         * Searches backward starting at pos itself and leaves the cursor just after the match, so
         * previous() returns the match. On a miss the method returns false and pos keeps its
         * adjusted value.
         */
        @Override
		public boolean gotoPrevious(Object o) {
        	try {
        		readLock.lock();
        		pos = adjustPositionAsLiveOrHead(pos);
        		Node newPos = searchFirstPrevOccurrenceLiveNodeFromNode(pos,o);
        		if (newPos == null) {
        			return false;
        		}
        		pos = newPos;
        		return true;
        	}
        	finally {
        		readLock.unlock();
        	}
		}
        
        /**
         * The copy starts at the same position and moves independently afterwards.
         */
        @Override
        public Cursor<E> copy() {
            return new LinkedListCursor(pos);
        }
        
        /**
         * tail is mapped to the last live node before any lookup, since tail is not in the table.
         * Any other node is looked up by key: a live entry is used as is, and a tombstone entry
         * sends the walk back to the previous live node or head.
         */
        private Node adjustPositionAsLiveOrHead(Node current) {
        	if (current != head) {
        		if (current == tail) {
        			current = searchPrevLiveNodeOrHead(tail);
        		}
        		else {
        			Node n = getNodeFromHashtable(current.key);
        			if (n instanceof LiveNode) {
        				current = n;
                    } else if (n == null) {
                    	// a garbage-collected tombstone leaves nothing to walk from
                    	current = head;
                    } else {
                    	current = searchPrevLiveNodeOrHead(n);
                    }
        		}
            }
        	return current;
        }
    }
    
    /**
     * Runs a cursor from the end backwards: hasNext and next map to hasPrevious and previous, and
     * remove removes the element last returned, because previous() clears movedForward.
     */
    private class DescendingIterator implements Iterator<E> {
        private final LinkedListCursor cursor = new LinkedListCursor(tail);
        
        @Override
        public boolean hasNext() {
            return cursor.hasPrevious();
        }
        
        @Override
        public E next() {
            return cursor.previous();
        }
        
        @Override
        public void remove() {
            cursor.remove();
        }
    }
    
    /**
     * An element whose class is not exactly eClass fails at once unless eClass is Object; any
     * other element is checked with contains. An empty c gives true.
     */
    @Override
    public boolean containsAll(@Nonnull Collection<?> c) {
        Objects.requireNonNull(c);
        try {
            readLock.lock();
            for (Object e : c) {
            	Objects.requireNonNull(e);
            	if (eClass == Object.class || e.getClass() == eClass) {
            		if (!contains(e)) {
            			return false;
            		}
            	}
            	else {
            		return false;
            	}
            }
        }
        finally {
            readLock.unlock();
        }
        return true;
    }

    /**
     * Uses the same class filter and deepEquals comparison as the other searches, so a subclass
     * instance is not found.
     */
    @Override
	public boolean contains(Object o) {
        Objects.requireNonNull(o);
        try {
            readLock.lock();
            return searchFirstOccurrenceLiveNode(o) != null;
        }
        finally {
            readLock.unlock();
        }
    }
    
    /**
     * Reads size without a lock.
     */
    @Override
	public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Stack push works at the front through addFirst.
     */
    @Override
	public void push(E e) {
        addFirst(e);
    }
    
    @Override
	public E pop() {
        return removeFirst();
    }

    @Override
	public E removeLast() {
    	E e = pollLast();
        if (e == null) {
            throw new NoSuchElementException();
        } else {
            return e;
        }
    }
    
    /**
     * Removes the last live node by key. It returns null for an empty list and also when execute
     * gives NO_OP.
     */
    @Override
    public E pollLast() {
        final Node target;
        try {
            readLock.lock();
            target = searchPrevLiveNodeOrHead(tail);
        }
        finally {
            readLock.unlock();
        }
        
        if (target == head) {
            return null;
        }
        else {
            RemoveOperation remove = new RemoveOperation(target.key);
            Object ret = execute(remove);
            if (ret == NO_OP) {
                return null;
            }
            else {
                return (E)ret;
            }
        }
    }

    @Override
	public int size() {
        return size;
    }
    
    /**
     * Follows next links until null, so the walk ends after tail, which prints as TAIL; tombstones
     * print their key and precedence.
     */
    @Override
    String getInternalState() {
        readLock.lock();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(super.getInternalState());
            sb.append("HEAD");
            Node n = head.next;
            while (n != null) {
                sb.append("\n-> ");
                if (n instanceof LiveNode) {
                    LiveNode ln = (LiveNode)n;
                    sb.append(ln.toString());
                }
                else if (n == tail) {
                    sb.append("TAIL");
                }
                else {
                    sb.append(n.toString());
                }
                n = n.next;
            }
            return sb.toString();
        }
        finally {
            readLock.unlock();
        }
    }
    
    /**
     * Resets the element class from the type spec.
     */
    @SuppressWarnings("unchecked")
    @Override
    void setTypeClasses(FullDataTypeSpec typeSpec) {
        eClass = (Class<E>)typeSpec.getValueClass();
    }
    
    /**
     * Compares with any Collection element by element in iteration order with equals, so order and
     * length must both match; the list side is read through its own iterator.
     */
    @Override
	public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Collection)) {
            return false;
        }
        try {
            readLock.lock();
            final Iterator<E> e1 = this.iterator();
            final Iterator<?> e2 = ((Collection<?>) o).iterator();
            E o1;
            Object o2;
            while(e1.hasNext() && e2.hasNext()) {
                o1 = e1.next();
                o2 = e2.next();
                if (!(o1 == null ? o2 == null : o1.equals(o2))) {
                    return false;
                }
            }
            return !(e1.hasNext() || e2.hasNext());
        }
        finally {
            readLock.unlock();
        }
    }

	/*
	 * Number of tombstones kept in the hash table (the head node is not counted)
	 */
    
	int getNumOfTombstones() {
		// Every table entry except head is a live node or a tombstone. Example: head, three live
		// nodes and two tombstones give 6 - 3 - 1 = 2.
		return hashTable.size() - size - 1;
	}
}
