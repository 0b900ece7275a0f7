/*
 * Coordinates push-pull cycles between the code that changes datatypes and the worker that sends
 * them. addUpdatedDatatype and suspendWaitForPushPull call fire, which wakes a worker blocked in
 * waitForPushPull. createPushPullRequest then moves updated datatypes into packedDatatypes, tagged
 * with the new request id, and builds op queue packs for every packed entry. receiveReply drops
 * the entries whose id is at or below the acknowledged number, so unacknowledged entries are
 * packed again on the next request.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivProtocol.ClientPushPull;

class PushPullTask {
	static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    enum PushPullType {
        HAS_UPDATED,
        SUSPENDED,
    }

    private Map<String, KaleidoDataTypeImpl> updatedDatatypes;
    /**
     * Key to (push-pull id of the request that last packed it, datatype); entries stay until a
     * reply with that id or a higher one arrives.
     */
    private Map<String, SimpleEntry<Integer,KaleidoDataTypeImpl>> packedDatatypes;

    private AtomicInteger pushPullId;
    private ClientId clientId;

    private final Semaphore semaphore;
    private boolean suspendWait;

    public PushPullTask(ClientId clientId) {
        updatedDatatypes = new ConcurrentHashMap<String, KaleidoDataTypeImpl>();
        packedDatatypes = new ConcurrentHashMap<String, SimpleEntry<Integer,KaleidoDataTypeImpl>>();
        pushPullId = new AtomicInteger(1);
        this.clientId = clientId;
        // Created with one permit and then drained, so the task starts with zero permits and the
        // first waitForPushPull blocks until fire.
        semaphore = new Semaphore(1);
        semaphore.drainPermits();
        suspendWait = false;
    }

    void finish() {
        updatedDatatypes.clear();
        updatedDatatypes = null;

        packedDatatypes.clear();
        packedDatatypes = null;

        clientId = null;
    }

    void makeWait() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The check and release happen under the lock, so permits never exceed one and several fires
     * before a wait collapse into one wake-up.
     */
    synchronized void fire() {
        if (semaphore.availablePermits() == 0)
            semaphore.release();
    }

    /**
     * waits for next cycle of push-pull
     *
     * this method is a blocking call
     * it is blocked until fire() is called, e.g. when there are updated datatypes/packs
     */
    public PushPullType waitForPushPull() {
        makeWait();
        PushPullType type;
        // The flag is cleared on the way out, so one suspend produces exactly one SUSPENDED
        // result.
        if (suspendWait) {
            suspendWait = false;
            type = PushPullType.SUSPENDED;
            // TODO: exceptional case when a client suspend push-pull cycle
        } else {
            type = PushPullType.HAS_UPDATED;
        }

        return type;
    }

    public void resetWait() {
        // Drops any pending wake-up, then fires again if work is still queued, so queued updates
        // are not lost by the drain.
        semaphore.drainPermits();
        log.info("{}resetWait: packed({}) updated({}))",
        		new LogHeader(clientId).get(),
        		packedDatatypes.size(),
        		updatedDatatypes.size());
        if (packedDatatypes.size() > 0 || updatedDatatypes.size() > 0)
            fire();
    }

    public void suspendWaitForPushPull() {
        // The flag is set before fire, so the waiter that wakes already sees it.
        suspendWait = true;
        fire();
    }

    public void addUpdatedDatatype(KaleidoDataTypeImpl datatype) {
        // Keyed by getKey, so adding the same datatype twice keeps a single entry.
        updatedDatatypes.put(datatype.getKey(), datatype);
        fire();
    }

    public void receiveReply(int num) {
        removeFinishedDatatypes(num);
    }

    /**
     * Example: packed ids 3, 4 and 5 with num 4 remove the first two and keep 5; ConcurrentHashMap
     * lets the loop remove keys while it iterates.
     */
    private void removeFinishedDatatypes(int num) {
        for (String key: packedDatatypes.keySet()) {
            SimpleEntry<Integer, KaleidoDataTypeImpl> pair = packedDatatypes.get(key);
            if (pair.getKey() <= num)
                packedDatatypes.remove(key);
        }
    }

    boolean hasUpdatedDatatype() {
        return updatedDatatypes.size() > 0;
    }

    public boolean contains(KaleidoDataTypeImpl data) {
        return updatedDatatypes.containsKey(data.getKey()) || packedDatatypes.containsKey(data.getKey());
    }

    public void removeDatatypes(KaleidoDataTypeImpl data) {
        updatedDatatypes.remove(data.getKey());
        packedDatatypes.remove(data.getKey());
    }

    public ClientPushPull createPushPullRequest() {
        // getAndIncrement hands out 1, 2, 3 and so on, one id per request.
        int currentPushPullId = pushPullId.getAndIncrement();
        ClientPushPull request = new ClientPushPull(clientId.getNum(), currentPushPullId, createOpQueuePacks(currentPushPullId));

        // Drained after packing, since the updates that fired the permit are now in this request.
        semaphore.drainPermits();
        return request;
    }

    List<OpQueuePack> createOpQueuePacks(int currentPushPullId) {
        List<OpQueuePack> opQueuePacks = new ArrayList<OpQueuePack>();

        // Copies the values so that removing from updatedDatatypes inside the loop does not
        // disturb the iteration.
        Set<KaleidoDataTypeImpl> datatypesToBeSent = new HashSet<KaleidoDataTypeImpl>(updatedDatatypes.values());
        for (KaleidoDataTypeImpl datatype : datatypesToBeSent) {

            if (!datatype.validateClientId(clientId)) {
                // Skips the remove below, so a datatype that fails this check stays in
                // updatedDatatypes.
                continue;
            }

            if (datatype != null && datatype.getFullState().isSyncable()) {
                String key = datatype.getKey();
                SimpleEntry<Integer, KaleidoDataTypeImpl> pair = new AbstractMap.SimpleEntry<Integer, KaleidoDataTypeImpl>(currentPushPullId, datatype);
                // Re-packing a key that is already packed replaces its older id with the current
                // one.
                packedDatatypes.put(key, pair);
            }
            // Non-syncable datatypes leave the updated map here without being packed.
            updatedDatatypes.remove(datatype.getKey());
        }

        // Covers every packed entry, including entries from earlier requests that no reply has
        // acknowledged yet.
        for (SimpleEntry<Integer,KaleidoDataTypeImpl> pair : packedDatatypes.values()) {
            OpQueuePack opqp = pair.getValue().createOpQueuePack();
            // a datatype should be filtered here
            if (opqp != null) {
                opQueuePacks.add(opqp);
            }
        }

        return opQueuePacks;
    }
}
