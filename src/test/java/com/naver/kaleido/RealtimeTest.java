/*
 * Runs realtime sync agents against a sync server started once for the class on a free port, with
 * its configuration and the database in a class-wide temporary folder. Each test connects its
 * clients through connected, which also keeps them in the shared clients list so that
 * unloadClientsAndStopServer can unload every one of them before the server stops. No test calls
 * sync on a realtime client; each polls with await until the replicated values show up, within 10
 * seconds. Every test uses its own workspace, so data types with the same key in different tests
 * never meet.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ch.qos.logback.classic.Level;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Realtime agents syncing by themselves against the stand-in sync server, with and without the
 * WebSocket on which the server pushes.
 */
public class RealtimeTest {
    /**
     * Taken from the server's defaults so that alice(SERVICE_KEY) passes its service check, which
     * refuses any other key.
     */
    private static final String SERVICE_ID = StandInSyncServer.DEFAULT_SERVICE_ID;
    private static final String SERVICE_KEY = StandInSyncServer.DEFAULT_SERVICE_KEY;

    /**
     * As a class rule the folder exists before startServerAndInit and is deleted only after
     * unloadClientsAndStopServer, so the configuration file and the database outlast every test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static StandInSyncServer server;
    /**
     * Shared by all tests; only connected adds to it, and only after the connect has succeeded.
     */
    private static final List<KaleidoClient> clients = new ArrayList<>();

    @BeforeClass
    public static void startServerAndInit() throws Exception {
        LogbackManager.setLogLevel(Level.WARN);
        LogbackManager.enableConsoleAppender();
        // The server must be up first: startServer writes the configuration for the port the
        // server got and names it by the kaleido_conf property before the manager is initialized.
        server = TestConfiguration.startServer(folder);
        KaleidoManager.init(new KaleidoContextJava(RealtimeTest.class, folder.newFolder("db")));
    }

    @AfterClass
    public static void unloadClientsAndStopServer() throws Exception {
        // each client ends its sync before the database files go
        for (KaleidoClient client : clients) {
            assertTrue(KaleidoManager.unloadClient(client).get(10, TimeUnit.SECONDS));
        }
        server.stop();
    }

    /**
     * The key is a parameter so that the restart test can build the same user with a wrong key.
     */
    private static Authentication alice(String serviceKey) {
        return Authentication.createNormalUser(SERVICE_ID, serviceKey, "alice", "token-of-alice");
    }

    private static KaleidoClient connected(String workspace, String name, SyncAgent agent) throws Exception {
        KaleidoClient client = KaleidoManager.getClient(alice(SERVICE_KEY), workspace, name);
        // The timeout turns a connect that never completes into a failed test instead of a hung
        // one.
        OnConnect result = client.connect(agent).get(10, TimeUnit.SECONDS);
        assertEquals(result.getMessage(), OnConnect.Code.OK, result.getCode());
        clients.add(client);
        return client;
    }

    /**
     * Polls every 20 ms until the condition holds or 10 seconds have passed, then checks once
     * more, so a condition that turned true during the last sleep still passes.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** A handler of the given interface that records the name of each method called on it. */
    private static <H> H recorder(Class<H> type, final Queue<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // equals, hashCode and toString go to the calls queue itself, so the proxy
                    // behaves as an ordinary object; these calls are never recorded.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(calls, args);
                    }
                    calls.add(method.getName());
                    // Null suits handler methods that return void; a method with a primitive
                    // return type would get a NullPointerException from the proxy.
                    return null;
                }));
    }

    @Test
    public void changesReachTheOtherWebSocketClientWithoutSync() throws Exception {
        // Both agents report into this one queue, so a result can't be traced to the client whose
        // sync gave it.
        BlockingQueue<OnSync> syncs = new LinkedBlockingQueue<>();
        KaleidoClient a = connected("live", "a", JavaSyncAgents.createRealtime(syncs::add, true));
        KaleidoClient b = connected("live", "b", JavaSyncAgents.createRealtime(syncs::add, true));
        Queue<String> remoteOnA = new ConcurrentLinkedQueue<>();
        Queue<String> listOpsOnA = new ConcurrentLinkedQueue<>();
        Queue<String> mapOpsOnB = new ConcurrentLinkedQueue<>();
        @SuppressWarnings("unchecked")
        DataHandler<KaleidoDataType> dataHandler = recorder(DataHandler.class, remoteOnA);
        KaleidoHashMap<String, Integer> mapA = KaleidoHashMap.create(a, "map", null, String.class, Integer.class);
        KaleidoLinkedList<String> listA = KaleidoLinkedList.create(a, "list", null, String.class, dataHandler);
        listA.setRemoteOperationHandler(recorder(KaleidoLinkedList.OperationHandler.class, listOpsOnA));
        // b can attach by key only once a's creation has reached the server; the server answers an
        // attach of an unknown key with an error.
        await("created on the server", () -> mapA.getState() == DataTypeState.ATTACHED
                && listA.getState() == DataTypeState.ATTACHED);
        KaleidoHashMap<String, Integer> mapB = KaleidoHashMap.attach(b, "map", null, String.class, Integer.class);
        KaleidoLinkedList<String> listB = KaleidoLinkedList.attach(b, "list", null, String.class);
        mapB.setRemoteOperationHandler(recorder(KaleidoHashMap.OperationHandler.class, mapOpsOnB));
        await("attached", () -> mapB.getState() == DataTypeState.ATTACHED && listB.getState() == DataTypeState.ATTACHED);

        mapA.put("k1", 1);
        listA.add("x");
        await("first changes on b", () -> Integer.valueOf(1).equals(mapB.get("k1")) && listB.size() == 1);
        mapA.put("k2", 2);
        mapA.remove("k1");
        listA.add("y");
        // b inserts at the front while a's append of y is still under way, so both lists must
        // settle on w, x, y.
        listB.add(0, "w");
        // After put k2 and remove k1 the map holds only k2, size 1; the list holds x and y from a
        // and w from b, size 3.
        await("later changes on b", () -> mapB.size() == 1 && Integer.valueOf(2).equals(mapB.get("k2")) && listB.size() == 3);
        await("b's change on a", () -> listA.size() == 3);

        assertEquals(Arrays.asList("w", "x", "y"), Arrays.asList(listA.getAsNativeObject()));
        assertEquals(Arrays.asList(listA.getAsNativeObject()), Arrays.asList(listB.getAsNativeObject()));
        // onAdd on a stands for b's insert of w; onPut and onRemove on b stand for a's put and
        // remove.
        await("handlers called", () -> remoteOnA.contains("onRemoteOperations") && listOpsOnA.contains("onAdd")
                && mapOpsOnB.contains("onPut") && mapOpsOnB.contains("onRemove"));
        // One OK among the reports of either agent is enough.
        assertTrue(syncs.contains(OnSync.OK));
    }

    @Test
    public void realtimeAgentWithoutWebSocketPushesByItself() throws Exception {
        BlockingQueue<OnSync> syncs = new LinkedBlockingQueue<>();
        KaleidoClient a = connected("nows", "a", JavaSyncAgents.createRealtime(syncs::add));
        KaleidoClient b = connected("nows", "b", JavaSyncAgents.createManual());
        KaleidoIntCnt cntA = KaleidoIntCnt.create(a, "cnt", null, 1);
        // The test never calls sync on a, so this first OK comes from a's agent syncing the new
        // counter by itself.
        assertEquals(OnSync.OK, syncs.poll(10, TimeUnit.SECONDS));
        await("created on the server", () -> cntA.getState() == DataTypeState.ATTACHED);
        // 1 + 41 = 42, the value b must reach.
        cntA.inc(41);

        KaleidoIntCnt cntB = KaleidoIntCnt.attach(b, "cnt", null);
        // Each poll syncs b by hand and waits up to 10 seconds for it, so one poll can outlast the
        // 20 ms step; a checked exception becomes an AssertionError because a BooleanSupplier
        // can't throw it.
        await("a's push seen by b", () -> {
            try {
                return b.sync().get(10, TimeUnit.SECONDS) == OnSync.OK && cntB.get() == 42;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void refusedUpgradeStopsAndServerRestartReconnects() throws Exception {
        KaleidoClient a = connected("restart", "a", JavaSyncAgents.createRealtime(true));
        KaleidoClient b = connected("restart", "b", JavaSyncAgents.createRealtime(true));
        KaleidoIntCnt cntA = KaleidoIntCnt.create(a, "cnt", null, 1);
        await("created on the server", () -> cntA.getState() == DataTypeState.ATTACHED);
        KaleidoIntCnt cntB = KaleidoIntCnt.attach(b, "cnt", null);
        await("attached", () -> cntB.getState() == DataTypeState.ATTACHED && cntB.get() == 1);

        // a's push fails while the server is down, then both sync again after the restart
        server.stop();
        // 1 + 1 = 2; b sees it only if a's failed push is sent again after the restart.
        cntA.inc(1);
        server.start();
        // server.start takes the same port and keeps the data, so both clients find their counter
        // again.
        await("pushed after a restart", () -> cntB.get() == 2);

        // b's push connection is refused after the next restart; b itself sends nothing meanwhile
        BlockingQueue<OnAuthFail.Code> authFails = new LinkedBlockingQueue<>();
        Authentication wrong = alice("wrong-key");
        wrong.setOnAuthFail(result -> authFails.add(result.getCode()));
        server.stop();
        // Set while the server is down, so the refusal comes from b's connection after the
        // restart.
        b.setAuthentication(wrong);
        server.start();
        // poll also removes this code from the queue, which the check below relies on.
        assertEquals(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY, authFails.poll(10, TimeUnit.SECONDS));

        cntA.inc(1);
        b.setAuthentication(alice(SERVICE_KEY));
        // 2 + 1 = 3 once b has valid credentials again.
        await("pushed after the authentication is mended", () -> cntB.get() == 3);
        // Only the one failure polled above was reported; any later refusal would have left a code
        // here.
        assertTrue(authFails.isEmpty());
    }
}
