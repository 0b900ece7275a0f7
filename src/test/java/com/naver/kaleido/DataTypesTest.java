/*
 * Exercises the six data types on clients that never connect to a server. Each test uses its own
 * client name in one workspace, so stored data does not mix. Most tests run operations, then
 * unload the client and load it back to check that values, permissions, history and states
 * survive. Two tests hand a client a crafted push-pull reply carrying an operation of client 7, to
 * see remote operations applied over local ones and reported to the handlers. Other tests check
 * list iterators and cursors, byte-array comparison by content, ACL edits, deletion while offline,
 * and the error messages for bad input.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The six data types on a local client with no server: operations, options, ACL, handlers,
 * history replay, and what a reload of the client gives back.
 */
public class DataTypesTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final Authentication USER =
            Authentication.createNormalUser("kaleido-test", "test-key", "user-1", "token-1");
    /**
     * Every data type here is created with this public ACL; intCnt checks that it survives a
     * reload.
     */
    private static final DataTypeOptions OPTIONS =
            new DataTypeOptions.Builder().setPublicAcl(PublicPermission.ALL_READ_LOGIN_READ_WRITE).build();

    @BeforeClass
    public static void init() throws Exception {
        // The configuration is written before init, so the manager reads this timeout.
        TestConfiguration.use(tmp, "{\"Kaleido\":{\"Timeout\":5000}}");
        KaleidoManager.init(new KaleidoContextJava(DataTypesTest.class, tmp.newFolder("db")));
    }

    /** Unloads the client and gets it again from its stored data. */
    private static KaleidoClient reload(KaleidoClient client, String name) throws Exception {
        // The unload must complete within 10 s and report success before the stored data is read
        // again.
        assertTrue(KaleidoManager.unloadClient(client).get(10, TimeUnit.SECONDS));
        // The same workspace and name give back the client whose data was stored.
        return KaleidoManager.getClient(USER, "ws-types", name);
    }

    private static KaleidoClient newClient(String name) {
        return KaleidoManager.getClient(USER, "ws-types", name);
    }

    @Test
    public void intCnt() throws Exception {
        KaleidoClient client = newClient("intcnt");
        KaleidoIntCnt cnt = KaleidoIntCnt.create(client, "cnt", OPTIONS, 10);
        // 10 + 5 = 15, then 14 after dec, 28 after multi(2), and 28 / 3 = 9 by integer division.
        assertEquals(15, cnt.inc(5));
        assertEquals(14, cnt.dec());
        assertEquals(28, cnt.multi(2));
        assertEquals(9, cnt.div(3));
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ_WRITE, cnt.getPublicPermission());

        KaleidoIntCnt again = reload(client, "intcnt").getDataType("cnt");
        assertEquals(9, again.get());
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ_WRITE, again.getPublicPermission());
    }

    @Test
    public void realCnt() throws Exception {
        KaleidoClient client = newClient("realcnt");
        KaleidoRealCnt cnt = KaleidoRealCnt.create(client, "cnt", OPTIONS);
        // Starting from 0: 2.5, then 1.5 after dec, then 1.5 × 4 = 6.0.
        assertEquals(2.5, cnt.inc(2.5), 0);
        assertEquals(1.5, cnt.dec(), 0);
        assertEquals(6.0, cnt.multi(4), 0);

        // Loads every stored data type of the client, keyed by name.
        Map<String, KaleidoDataType> all = reload(client, "realcnt").getAndLoadAllDataTypes();
        assertEquals(6.0, ((KaleidoRealCnt) all.get("cnt")).get(), 0);
    }

    @Test
    public void variable() throws Exception {
        KaleidoClient client = newClient("variable");
        KaleidoVariable<String> var = KaleidoVariable.create(client, "var", OPTIONS, String.class, "first");
        // set returns the value it replaced.
        assertEquals("first", var.set("second"));
        assertEquals("second", var.set("third"));
        assertEquals("third", var.get());
        // equals compares the data type object, not the value it holds.
        assertFalse(var.equals("third"));

        final BlockingQueue<OnState.Code> codes = new LinkedBlockingQueue<>();
        KaleidoVariable<String> again = reload(client, "variable").getDataType("var", new DataHandler<KaleidoVariable<String>>() {
            @Override
            public void onStateChanged(OnState<KaleidoVariable<String>> state) {
                codes.add(state.getCode());
            }

            @Override
            public void onRemoteOperations(OnRemote<KaleidoVariable<String>> remote) {
            }
        });
        assertEquals("third", again.get());
        // Loading from storage reports OK_LOAD to the handler passed with getDataType.
        assertEquals(OnState.Code.OK_LOAD, codes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void array() throws Exception {
        KaleidoClient client = newClient("array");
        KaleidoArray<Integer> array = KaleidoArray.create(client, "array", OPTIONS, Integer.class, new Integer[] {1, 2, 3});
        // set returns the old 2. setAll from index 0 then overwrites 1 and 20, giving {10, 11, 3}.
        assertEquals(Integer.valueOf(2), array.set(1, 20));
        array.setAll(0, Arrays.asList(10, 11));
        assertArrayEquals(new Integer[] {10, 11, 3}, array.getAsNativeObject());

        KaleidoArray<Integer> again = reload(client, "array").getDataType("array");
        assertEquals(3, again.size());
        assertArrayEquals(new Integer[] {10, 11, 3}, again.getAsNativeObject());
    }

    @Test
    public void hashMap() throws Exception {
        KaleidoClient client = newClient("hashmap");
        KaleidoHashMap<String, Long> map = KaleidoHashMap.create(client, "map", OPTIONS, String.class, Long.class);
        // put returns the previous value, or null for a new key.
        assertNull(map.put("a", 1L));
        assertEquals(Long.valueOf(1L), map.put("a", 2L));
        Map<String, Long> more = new HashMap<>();
        more.put("b", 3L);
        more.put("c", 4L);
        map.putAll(more);
        assertEquals(Long.valueOf(3L), map.remove("b"));
        // "b" is already gone, so removing it through the key set returns false.
        assertFalse(map.keySet().remove("b"));
        Map<String, Long> expected = new HashMap<>();
        expected.put("a", 2L);
        expected.put("c", 4L);
        assertEquals(expected, map.getAsNativeObject());

        KaleidoHashMap<String, Long> again = reload(client, "hashmap").getDataType("map");
        assertEquals(expected, again.getAsNativeObject());
    }

    @Test
    public void linkedList() throws Exception {
        KaleidoClient client = newClient("linkedlist");
        KaleidoLinkedList<String> list = KaleidoLinkedList.create(client, "list", OPTIONS, String.class, Arrays.asList("b", "d"));
        // Traced: [b, d], then [a, b, d] and [a, b, c, d]; set makes [a, b, C, d] and remove(0)
        // gives [b, C, d].
        list.addFirst("a");
        list.add(2, "c");
        assertEquals("c", list.set(2, "C"));
        assertEquals("a", list.remove(0));
        // The cursor passes b. addNext then inserts x after it, removeNext takes x back out, and
        // setNext turns C into c, so after add("e") the list is [b, c, d, e].
        KaleidoLinkedList.Cursor<String> cursor = list.cursor();
        assertEquals("b", cursor.next());
        cursor.addNext("x");
        assertEquals("x", cursor.removeNext());
        assertEquals("C", cursor.setNext("c"));
        assertTrue(list.add("e"));
        assertArrayEquals(new String[] {"b", "c", "d", "e"}, list.toArray(new String[0]));

        KaleidoLinkedList<String> again = reload(client, "linkedlist").getDataType("list");
        assertArrayEquals(new String[] {"b", "c", "d", "e"}, again.toArray(new String[0]));
    }

    @Test
    public void iteratorsAndCursorsActBesideTheirPosition() throws Exception {
        KaleidoClient client = newClient("cursors");
        KaleidoLinkedList<String> list = KaleidoLinkedList.create(client, "list", OPTIONS, String.class,
                Arrays.asList("a", "b", "c", "d"));
        // remove and set act on the element just returned, forwards and backwards
        ListIterator<String> forward = list.listIterator();
        // [a, b, c, d]: remove drops a, set turns b into B, and the descending iterator removes d,
        // which leaves [B, c].
        assertEquals("a", forward.next());
        forward.remove();
        assertEquals("b", forward.next());
        forward.set("B");
        Iterator<String> backward = list.descendingIterator();
        assertEquals("d", backward.next());
        backward.remove();
        assertArrayEquals(new String[] {"B", "c"}, list.toArray(new String[0]));

        // the batch goes before the cursor, which stays before the element after it
        KaleidoLinkedList.Cursor<String> cursor = list.cursor();
        assertEquals("B", cursor.next());
        // The cursor sits after the first B. x and B go before it, giving [B, x, B, c], and c is
        // the element after it.
        cursor.addPreviousAll(Arrays.asList("x", "B"));
        assertEquals("c", cursor.nextInPlace());
        assertArrayEquals(new String[] {"B", "x", "B", "c"}, list.toArray(new String[0]));

        // gotoNext looks after the cursor only; gotoPrevious from a removed position
        cursor.gotoHead();
        // gotoNext skips x and stops before the second B, at index 2. That B is then removed, and
        // gotoPrevious finds the B at index 0.
        assertEquals("B", cursor.next());
        assertTrue(cursor.gotoNext("B"));
        assertEquals(2, cursor.nextIndex());
        assertEquals("B", cursor.next());
        list.remove(2);
        assertTrue(cursor.gotoPrevious("B"));
        assertEquals(0, cursor.previousIndex());

        // a position whose tombstone was collected falls back to the head
        assertEquals("x", cursor.next());
        // The list is [B, x, c] before x is removed. Collecting with Short.MAX_VALUE clears x's
        // tombstone, so the cursor restarts at the head and next returns B from [B, c].
        list.remove(1);
        list.garbageCollect(Short.MAX_VALUE);
        assertEquals("B", cursor.next());
    }

    @Test
    public void listSearchesCompareByteArraysByContent() throws Exception {
        KaleidoClient client = newClient("searches");
        KaleidoLinkedList<byte[]> bytes = KaleidoLinkedList.create(client, "bytes", OPTIONS, byte[].class,
                Arrays.asList(new byte[] {1}, new byte[] {2}, new byte[] {1}));
        // Byte arrays are compared by content, so new {1} instances match indexes 0 and 2;
        // removing the last occurrence leaves two elements.
        assertEquals(0, bytes.indexOf(new byte[] {1}));
        assertEquals(2, bytes.lastIndexOf(new byte[] {1}));
        assertTrue(bytes.removeLastOccurrence(new byte[] {1}));
        assertEquals(2, bytes.size());

        // In a list of mixed types, a string is found among byte-array elements, at index 1.
        KaleidoLinkedList<Object> objects = KaleidoLinkedList.create(client, "objects", OPTIONS, Object.class,
                Arrays.<Object>asList(new byte[] {1}, "s", new byte[] {2}));
        assertTrue(objects.contains("s"));
        assertEquals(1, objects.lastIndexOf("s"));
    }

    @Test
    public void handlersGetTheOperationsOfAnotherClientAsASyncReplyBringsThem() throws Exception {
        KaleidoClient client = newClient("handlers");
        final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
        // The counter starts at 1 and the local inc makes 2; client 7's increment by 5 brings it
        // to 7.
        KaleidoIntCnt cnt = KaleidoIntCnt.create(client, "cnt", OPTIONS, 1, new DataHandler<KaleidoIntCnt>() {
            @Override
            public void onStateChanged(OnState<KaleidoIntCnt> state) {
                calls.add(state.getCode());
            }

            @Override
            public void onRemoteOperations(OnRemote<KaleidoIntCnt> remote) {
                for (KaleidoIntCnt state : remote.getReplayer()) {
                    calls.add("replayed " + state.get());
                }
            }
        });
        KaleidoIntCnt.OperationHandler opHandler = new KaleidoIntCnt.OperationHandler() {
            @Override
            public void onSnapshot(KaleidoIntCnt target, int oldValue, int newValue) {
                calls.add("snapshot");
            }

            @Override
            public void onValueChanged(KaleidoIntCnt target, int oldValue, int newValue) {
                calls.add(oldValue + "->" + newValue);
            }
        };
        cnt.setRemoteOperationHandler(opHandler);
        cnt.inc();

        // one operation of client 7, the first the server relays
        pushFromClient7(client, cnt, 10, 1);

        assertEquals(7, cnt.get());
        // The handler calls come in this order: OK_ATTACH, then the replayed state 7, then the
        // operation handler's change from 2 to 7.
        assertEquals(OnState.Code.OK_ATTACH, calls.poll(5, TimeUnit.SECONDS));
        assertEquals("replayed 7", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("2->7", calls.poll(5, TimeUnit.SECONDS));
        assertEquals(DataTypeState.ATTACHED, cnt.getState());

        // the next one is replayed on top of the local operation stored since
        cnt.inc();
        // The local inc makes 8; client 7's second increment is replayed on top of it: 8 + 5 = 13.
        pushFromClient7(client, cnt, 12, 2);
        assertEquals(13, cnt.get());
        assertEquals("replayed 13", calls.poll(5, TimeUnit.SECONDS));
    }

    /** Hands the client a pull reply with client 7's increment by 5 as the server's sseq-th operation. */
    private static void pushFromClient7(KaleidoClient client, KaleidoIntCnt cnt, long lamport, int sseq) {
        // The operation id carries the given lamport and client 7; its last field and the
        // checkpoint both use sseq, which sets the operation's place in the server's order.
        PrivOperations.Operation op = new KaleidoIntCnt.IncOperation(5);
        op.setOpId(new OperationId(Short.MIN_VALUE, lamport, 7, Integer.MIN_VALUE + sseq));
        PrivOpQueue.OpQueue queue = new PrivOpQueue.OpQueue();
        queue.append(op);
        PrivOpQueuePack.OpQueuePack pack = new PrivOpQueuePack.OpQueuePack(cnt.getDtuid(), "cnt",
                PrivDataType.FullDataType.INTCNT.code, Short.MIN_VALUE, queue, new PrivCheckPoint.CheckPoint(sseq, Integer.MIN_VALUE));
        ((KaleidoClientImpl) client).requestHandlers.handleClientPushPullReply(
                new PrivProtocol.ClientPushPullReply(Integer.MIN_VALUE, 1, pack));
    }

    @Test
    public void theReplayerYieldsTheEarlierStates() throws Exception {
        KaleidoClient client = newClient("replayer");
        KaleidoVariable<String> var = KaleidoVariable.create(client, "var", OPTIONS, String.class, "a");
        var.set("b");
        var.set("c");
        var.set("d");

        // The replayer yields the state after each of the three sets, not the initial "a".
        Replayer<KaleidoVariable<String>> replayer = var.getReplayer();
        List<String> states = new ArrayList<>();
        for (KaleidoVariable<String> state : replayer) {
            states.add(state.get());
        }
        assertEquals(Arrays.asList("b", "c", "d"), states);
        assertEquals(3, replayer.getOperations().size());

        states.clear();
        KaleidoVariable<String> again = reload(client, "replayer").getDataType("var");
        // The history is stored with the data type and replays the same after a reload.
        for (KaleidoVariable<String> state : again.<KaleidoVariable<String>>getReplayer()) {
            states.add(state.get());
        }
        assertEquals(Arrays.asList("b", "c", "d"), states);
    }

    @Test
    public void aclChangesAreKeptAcrossAReload() throws Exception {
        KaleidoClient client = newClient("acl");
        KaleidoHashMap<String, String> map = KaleidoHashMap.create(client, "map", OPTIONS, String.class, String.class);
        KaleidoUser reader = new KaleidoUser(new PrivUid.Dtuid(), "reader");
        KaleidoUser writer = new KaleidoUser(new PrivUid.Dtuid(), "writer");
        map.setPublicPermission(PublicPermission.ALL_NONE_LOGIN_READ);
        map.addPermittedUserPermission(reader, Permission.READ);
        map.addPermittedUserPermission(writer, Permission.READ_WRITE);
        // The reader's entry is not deleted: after the reload it reads NONE.
        map.removePermittedUserPermission(reader);

        KaleidoHashMap<String, String> again = reload(client, "acl").getDataType("map");
        assertEquals(PublicPermission.ALL_NONE_LOGIN_READ, again.getPublicPermission());
        assertEquals(PublicPermission.ALL_NONE_LOGIN_READ, again.getKaleidoAcl().getPublicPermission());
        // KaleidoAcl gives only the public permission; the user entries are read from the property
        Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> users = again.getProperty().getPermittedUserAcl();
        assertEquals(PrivPermission.FullPermission.NONE.getCode(), users.get(reader.getUid()).getCode());
        assertEquals(PrivPermission.FullPermission.READ_WRITE.getCode(), users.get(writer.getUid()).getCode());
    }

    @Test
    public void aDataTypeCreatedOfflineAndDeletedIsOutOfUseAlsoAfterAReload() throws Exception {
        KaleidoClient client = newClient("delete");
        KaleidoIntCnt cnt = KaleidoIntCnt.create(client, "cnt", OPTIONS);
        cnt.inc();
        // Deleting a data type that was never synced succeeds and leaves it MEMORY_ONLY.
        assertTrue(cnt.delete());
        assertEquals(DataTypeState.MEMORY_ONLY, cnt.getState());
        // refused: the value stays
        assertEquals(1, cnt.inc());

        KaleidoClient again = reload(client, "delete");
        // The deleted state is stored, so the reloaded data type stays out of use.
        assertEquals(DataTypeState.MEMORY_ONLY, again.<KaleidoIntCnt>getDataType("cnt").getState());
    }

    @Test
    public void mistakesAreRefusedWithTheirOwnErrorAndNothingIsStored() throws Exception {
        KaleidoClient client = newClient("mistakes");
        KaleidoIntCnt.create(client, "cnt", OPTIONS, 3);
        // A key of exactly Config.getMaxDataKeyLength() characters is already refused.
        char[] longKey = new char[Config.getMaxDataKeyLength()];
        Arrays.fill(longKey, 'k');
        assertRefused("The length of the KaleidoDataType key should be between 0 and 256",
                () -> KaleidoIntCnt.create(client, new String(longKey), OPTIONS));
        // A key already attached is refused even when asked for with another data type.
        assertRefused("KaleidoDataType \"cnt\" has already been attached",
                () -> KaleidoVariable.create(client, "cnt", OPTIONS, String.class));
        DataTypeOptions.Builder builder = new DataTypeOptions.Builder().setMaxPullOperationSize(5);
        // 5 is accepted and 4 is refused; the builder keeps the 5.
        assertRefused("Available size of operation pulling from server should be between 5 and 10000",
                () -> builder.setMaxPullOperationSize(4));
        assertEquals(Integer.valueOf(5), builder.build().getMaxPullOperationSize());

        Map<String, KaleidoDataType> stored = reload(client, "mistakes").getAndLoadAllDataTypes();
        // Only "cnt" is stored, so the refused calls stored nothing.
        assertEquals(Collections.singleton("cnt"), stored.keySet());
        assertEquals(3, ((KaleidoIntCnt) stored.get("cnt")).get());
    }

    /**
     * Passes only on a KaleidoRuntimeException with exactly this message; any other exception
     * propagates and fails the test.
     */
    private static void assertRefused(String message, Runnable mistake) {
        try {
            mistake.run();
            fail("accepted: " + message);
        } catch (KaleidoRuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
