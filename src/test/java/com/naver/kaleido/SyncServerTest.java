/*
 * Connects clients with manual sync agents to a sync server started once for the class, so changes
 * travel here only through explicit syncs, which sync asserts to end OK. Each test works in a
 * workspace of its own name, and get bounds every wait on a future to 10 seconds. The tests cover
 * convergence of all data types, delete and detach, reactivation of an unloaded client,
 * overlapping connect calls, user queries, refused authentication and an unreachable server. The
 * last one stops the shared server, so it restarts it in a finally block.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.Level;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Clients connecting to and syncing through the stand-in sync server, started here on a free port.
 */
public class SyncServerTest {
    private static final String SERVICE_ID = StandInSyncServer.DEFAULT_SERVICE_ID;
    private static final String SERVICE_KEY = StandInSyncServer.DEFAULT_SERVICE_KEY;

    /**
     * Created before startServerAndInit and deleted after stopServer; it holds both the
     * configuration file and the database folder.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static StandInSyncServer server;

    @BeforeClass
    public static void startServerAndInit() throws Exception {
        LogbackManager.setLogLevel(Level.WARN);
        LogbackManager.enableConsoleAppender();
        // Must come before init: startServer writes the configuration for the port the server got
        // and sets kaleido_conf to it.
        server = TestConfiguration.startServer(folder);
        KaleidoManager.init(new KaleidoContextJava(SyncServerTest.class, folder.newFolder("db")));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static Authentication alice() {
        return Authentication.createNormalUser(SERVICE_ID, SERVICE_KEY, "alice", "token-of-alice");
    }

    /**
     * A future that never completes fails the test with a TimeoutException instead of blocking it.
     */
    private static <T> T get(Future<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    private static KaleidoClient connected(String workspace, String name, SyncAgent agent) throws Exception {
        KaleidoClient client = KaleidoManager.getClient(alice(), workspace, name);
        assertNotNull(client);
        OnConnect result = get(client.connect(agent));
        assertEquals(result.getMessage(), OnConnect.Code.OK, result.getCode());
        // An OK code alone isn't taken as proof; the client must also report itself connected.
        assertTrue(client.isConnected());
        return client;
    }

    private static void sync(KaleidoClient client) throws Exception {
        assertEquals(OnSync.OK, get(client.sync()));
    }

    /**
     * Arrays become lists because assertEquals compares arrays by identity; a list holding only x
     * thus compares equal to Arrays.asList("x").
     */
    private static Object value(KaleidoDataType data) {
        Object value = data.getAsNativeObject();
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
    }

    /**
     * Pairs data types by index, with the expected one's key as the failure message; actual must
     * be at least as long as expected, and any extra entries in it are ignored.
     */
    private static void assertSameValues(List<KaleidoDataType> expected, List<KaleidoDataType> actual) {
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getKey(), value(expected.get(i)), value(actual.get(i)));
        }
    }

    @Test
    public void twoClientsConvergeOnEveryDataType() throws Exception {
        KaleidoClient a = connected("converge", "a", JavaSyncAgents.createManual());
        KaleidoClient b = connected("converge", "b", JavaSyncAgents.createManual());

        // Starts at 5 and gets inc(3) below, so b must read 8 after its first sync.
        KaleidoIntCnt cntA = KaleidoIntCnt.create(a, "cnt", null, 5);
        KaleidoRealCnt realA = KaleidoRealCnt.create(a, "real", null, 1.5);
        KaleidoVariable<String> varA = KaleidoVariable.create(a, "var", null, String.class, "v1");
        KaleidoArray<String> arrA = KaleidoArray.create(a, "arr", null, String.class, 3);
        KaleidoHashMap<String, Integer> mapA = KaleidoHashMap.create(a, "map", null, String.class, Integer.class);
        KaleidoLinkedList<String> listA = KaleidoLinkedList.create(a, "list", null, String.class);
        cntA.inc(3);
        realA.inc(2.0);
        varA.set("v2");
        arrA.set(0, "a0");
        mapA.put("k1", 1);
        listA.add("x");
        // One sync pushes all six creations together with their first operations.
        sync(a);

        // The data types now exist on the server, so b can attach each one by key; b's own sync
        // then pulls their values.
        KaleidoIntCnt cntB = KaleidoIntCnt.attach(b, "cnt", null);
        KaleidoRealCnt realB = KaleidoRealCnt.attach(b, "real", null);
        KaleidoVariable<String> varB = KaleidoVariable.attach(b, "var", null, String.class);
        // Attached with the same size 3 it was created with.
        KaleidoArray<String> arrB = KaleidoArray.attach(b, "arr", null, String.class, 3);
        KaleidoHashMap<String, Integer> mapB = KaleidoHashMap.attach(b, "map", null, String.class, Integer.class);
        KaleidoLinkedList<String> listB = KaleidoLinkedList.attach(b, "list", null, String.class);
        sync(b);

        List<KaleidoDataType> onA = Arrays.<KaleidoDataType>asList(cntA, realA, varA, arrA, mapA, listA);
        List<KaleidoDataType> onB = Arrays.<KaleidoDataType>asList(cntB, realB, varB, arrB, mapB, listB);
        assertEquals(8, cntB.get());
        assertEquals(Arrays.asList("x"), value(listB));
        assertSameValues(onA, onB);

        // Both sides change before either syncs: the counter goes 8 + 10 - 1 = 17, and a appends y
        // while b inserts w at the front.
        cntA.inc(10);
        cntB.dec(1);
        realB.inc(0.5);
        varB.set("v3");
        arrA.set(1, "a1");
        arrB.set(2, "b2");
        mapA.put("k2", 2);
        mapB.remove("k1");
        listA.add("y");
        listB.add(0, "w");
        // a pushes first, b then pushes its changes and pulls a's, and a's second sync pulls b's,
        // so both sides end up holding everything.
        sync(a);
        sync(b);
        sync(a);

        assertEquals(17, cntA.get());
        // b's w inserted at 0 and a's y after x give w, x, y.
        assertEquals(Arrays.asList("w", "x", "y"), value(listA));
        assertSameValues(onA, onB);
    }

    @Test
    public void deleteIsSeenByTheOtherClientAndDetachLeavesItsDataType() throws Exception {
        KaleidoClient a = connected("delete", "a", JavaSyncAgents.createManual());
        KaleidoClient b = connected("delete", "b", JavaSyncAgents.createManual());
        // Not kept in a variable; a reaches it below by key through getDataType.
        KaleidoIntCnt.create(a, "gone", null, 1);
        KaleidoIntCnt keptA = KaleidoIntCnt.create(a, "kept", null, 1);
        sync(a);
        KaleidoIntCnt cntB = KaleidoIntCnt.attach(b, "gone", null);
        KaleidoIntCnt keptB = KaleidoIntCnt.attach(b, "kept", null);
        sync(b);
        // Shows b really attached before the delete, so the later MEMORY_ONLY comes from the
        // delete.
        assertEquals(DataTypeState.ATTACHED, cntB.getState());

        assertTrue(a.getDataType("gone").delete());
        assertTrue(keptB.detach());
        // a syncs first, so b's sync already brings the delete.
        sync(a);
        sync(b);

        // Once b's sync brings the delete, b's copy stays only in memory and neither client lists
        // the key any more.
        assertEquals(DataTypeState.MEMORY_ONLY, cntB.getState());
        assertFalse(b.contains("gone"));
        assertFalse(a.contains("gone"));
        assertEquals(DataTypeState.MEMORY_ONLY, keptB.getState());
        // a keeps its data type; b, detached, gets no more of its changes
        keptA.inc();
        // a's value is now 2, but b's detached copy keeps 1 after both syncs.
        sync(a);
        sync(b);
        assertEquals(DataTypeState.ATTACHED, keptA.getState());
        assertEquals(1, keptB.get());
    }

    @Test
    public void storedClientIsActivatedAgainOnlyForItsOwner() throws Exception {
        KaleidoClient client = connected("stored", "c", JavaSyncAgents.createManual());
        // Only a disconnected client is unloaded here; the unload must end with true within 10
        // seconds.
        client.disconnect();
        assertFalse(client.isConnected());

        assertTrue(get(KaleidoManager.unloadClient(client)));
        // Same user, workspace and name as before, so the connect must report in its message that
        // the stored client was activated.
        KaleidoClient again = KaleidoManager.getClient(alice(), "stored", "c");
        OnConnect result = get(again.connect(JavaSyncAgents.createManual()));
        assertEquals(OnConnect.Code.OK, result.getCode());
        assertTrue(result.getMessage(), result.getMessage().contains("activated"));
        // A create and a sync show that the activated client can still push.
        KaleidoIntCnt.create(again, "after-reconnect", null, 1);
        sync(again);

        // reconnect disconnects the online client first; another user's activation is refused
        again.setAuthentication(Authentication.createNormalUser(SERVICE_ID, SERVICE_KEY, "mallory", "token-of-mallory"));
        assertEquals(OnConnect.Code.ERR_NOT_MATCHED_OWNER, get(again.reconnect(JavaSyncAgents.createManual())).getCode());
        assertFalse(again.isConnected());
    }

    @Test
    public void connectCallsMadeWhileOneIsUnderWayShareItAndEachHandlerIsCalled() throws Exception {
        KaleidoClient client = KaleidoManager.getClient(alice(), "twice", "t");
        final CompletableFuture<OnConnect> first = new CompletableFuture<>();
        final CompletableFuture<OnConnect> second = new CompletableFuture<>();
        // The second connect starts before the first has finished; both handlers must still be
        // called with OK, besides the first call's own future.
        Future<OnConnect> connecting = client.connect(JavaSyncAgents.createManual(), first::complete);
        client.connect(JavaSyncAgents.createManual(), second::complete);

        assertEquals(OnConnect.Code.OK, get(connecting).getCode());
        assertEquals(OnConnect.Code.OK, get(first).getCode());
        assertEquals(OnConnect.Code.OK, get(second).getCode());
    }

    @Test
    public void queryUserFindsKnownUsersAndMakesNewOnes() throws Exception {
        KaleidoClient client = connected("users", "q", JavaSyncAgents.createManual());

        // the threads of a query end with it
        final CompletableFuture<Thread> handlerThread = new CompletableFuture<>();
        // The handler records the thread it ran on; once the result has arrived, that thread must
        // end within 10 seconds.
        UserQueryResult known = get(client.queryUser("alice", result -> handlerThread.complete(Thread.currentThread())));
        assertEquals(UserQueryResult.Code.OK, known.getCode());
        assertEquals("alice", known.getUser().getUserId());
        Thread thread = get(handlerThread);
        // join returns after at most 10 seconds whether or not the thread ended, so isAlive
        // decides.
        thread.join(10000);
        assertFalse(thread.isAlive());

        // bob doesn't exist yet.
        assertEquals(UserQueryResult.Code.ERR_USER_NOT_FOUND, get(client.queryUser("bob")).getCode());

        // This query makes bob, as the plain query after it finds the same user.
        UserQueryResult made = get(client.queryUserForMasterUser("bob", true, null));
        assertEquals(UserQueryResult.Code.OK, made.getCode());
        assertEquals(made.getUser(), get(client.queryUser("bob")).getUser());
    }

    @Test
    public void serverRefusesWrongServiceKeyAndMissingAccessToken() throws Exception {
        // Known service id with a wrong key.
        assertEquals(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY,
                authFailure(Authentication.createNormalUser(SERVICE_ID, "wrong-key", "alice", "token-of-alice"), "w"));
        // Right key, but the normal user has no access token.
        assertEquals(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN,
                authFailure(Authentication.createNormalUser(SERVICE_ID, SERVICE_KEY, "alice", null), "t"));
    }

    /**
     * Returns the code given to the authentication's failure handler, after checking that connect
     * itself ended with ERR_AUTHENTICATION and left the client disconnected.
     */
    private static OnAuthFail.Code authFailure(Authentication authentication, String name) throws Exception {
        final CompletableFuture<OnAuthFail.Code> authFail = new CompletableFuture<>();
        authentication.setOnAuthFail(new BasicHandler<OnAuthFail>() {
            @Override
            public void handle(OnAuthFail result) {
                authFail.complete(result.getCode());
            }
        });
        // Each call passes its own name, so the two failures use separate clients in the auth
        // workspace.
        KaleidoClient client = KaleidoManager.getClient(authentication, "auth", name);

        assertEquals(OnConnect.Code.ERR_AUTHENTICATION, get(client.connect(JavaSyncAgents.createManual())).getCode());
        assertFalse(client.isConnected());
        return get(authFail);
    }

    @Test
    public void stoppedServerIsUnreachable() throws Exception {
        KaleidoClient client = connected("unreachable", "u", JavaSyncAgents.createManual());
        // A pending creation that the final sync must push after the restart.
        KaleidoIntCnt.create(client, "pending", null, 1);
        // Every test shares this server, hence the restart in finally even when an assertion
        // fails.
        server.stop();
        try {
            assertEquals(OnSync.ERR_NETWORK_UNREACHABLE, get(client.sync()));
            assertEquals(UserQueryResult.Code.ERR_NETWORK_UNREACHABLE, get(client.queryUser("alice")).getCode());
        } finally {
            server.start();
        }
        // The restarted server listens on the same port, so the same client now syncs OK.
        sync(client);
    }
}
