/*
 * Runs the SDK under Robolectric against a sync server started once for the class, and
 * re-initializes the manager with an Android context before each test. Tests drive connectivity by
 * faking the active network, sending the connectivity broadcast and draining the main and network
 * loopers, so the agents' listeners have run before the test goes on. Workspaces are shared with a
 * client that uses a manual JVM agent and syncs only when told. Cases cover storage in the app's
 * database, realtime pushes and pausing, a refused push connection, the manual agent's resume, the
 * context check for Android agents, and logcat output.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.slf4j.LoggerFactory;

/**
 * The SDK in an Android app (Robolectric) against the stand-in sync server, started here on a free
 * port; the other side of each workspace is a client with a JVM agent.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every client here connects as this normal user, with the server's default service id and
     * key.
     */
    private static final Authentication ALICE = Authentication.createNormalUser(StandInSyncServer.DEFAULT_SERVICE_ID,
            StandInSyncServer.DEFAULT_SERVICE_KEY, "alice", "token-of-alice");
    /**
     * Shared by all tests; refusedPushConnectionCallsOnAuthFailAndStopsReconnecting stops and
     * restarts it in place.
     */
    private static StandInSyncServer server;
    /**
     * Each test has an Application of its own; KaleidoManager makes its storage on the first init, in
     * the database directory of the first.
     */
    private static File databaseDirectory;

    @BeforeClass
    public static void startServer() throws Exception {
        // Logging is set up before the server starts, so its startup is logged too.
        AndroidLogbackManager.setLevel(Level.INFO);
        LogbackManager.enableConsoleAppender();
        server = TestConfiguration.startServer(folder);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void init() {
        Application app = RuntimeEnvironment.getApplication();
        // Set only once, so later tests check files against the first Application's directory.
        if (databaseDirectory == null) {
            databaseDirectory = app.getDatabasePath("any").getParentFile();
        }
        // Each test re-initializes the manager with its own Application;
        // androidAgentsNeedTheAndroidContext replaces this with a JVM context.
        KaleidoManager.init(new KaleidoContextAndroid(app));
    }

    private static <T> T get(Future<T> future) throws Exception {
        // A 10-second cap, so a lost reply fails the test instead of hanging it.
        return future.get(10, TimeUnit.SECONDS);
    }

    private static KaleidoClient connected(String workspace, String name, SyncAgent agent) throws Exception {
        KaleidoClient client = KaleidoManager.getClient(ALICE, workspace, name);
        OnConnect result = get(client.connect(agent));
        // On failure, the connect result's message is shown in the assertion.
        assertEquals(result.getMessage(), OnConnect.Code.OK, result.getCode());
        return client;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 5 s. The last call is asserted, so a condition that never
        // holds fails with an AssertionError.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static void waitFor(final KaleidoIntCnt cnt, final int expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Attachment is required as well as the value, so a count read before the data
                // type is attached does not end the wait.
                return cnt.getState() == DataTypeState.ATTACHED && cnt.get() == expected;
            }
        });
    }

    /** The connectivity broadcast the system sends, delivered on the SDK's network thread. */
    private static void setNetwork(boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is the no-connection case; otherwise a connected Wi-Fi network is
        // set.
        NetworkInfo info = !wifi ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The main looper delivers the broadcast, then the network handler's looper runs the work
        // the broadcast queued, so listeners have been told before setNetwork returns.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(NetworkStateManager.backgroundHandler.getLooper()).idle();
    }

    @Test
    public void dataTypesAreStoredInTheAppsDatabaseAndLoadedAgain() throws Exception {
        // This client is never connected; it exercises local storage only.
        KaleidoClient client = KaleidoManager.getClient(ALICE, "android-local", "alice");
        KaleidoHashMap<String, Integer> map = KaleidoHashMap.create(client, "map", null, String.class, Integer.class);
        KaleidoLinkedList<String> list = KaleidoLinkedList.create(client, "list", null, String.class);
        map.put("k", 1);
        list.add("x");
        list.add("y");
        // The database file is named after the workspace and lies in the app's database directory.
        assertTrue(new File(databaseDirectory, StorageManager.getDatabaseName("android-local")).exists());
        // The unload must succeed, so the getClient after it reads everything back from the
        // database.
        assertTrue(get(KaleidoManager.unloadClient(client)));

        KaleidoClient again = KaleidoManager.getClient(ALICE, "android-local", "alice");
        KaleidoHashMap<String, Integer> mapAgain = again.getDataType("map");
        KaleidoLinkedList<String> listAgain = again.getDataType("list");
        assertEquals(Integer.valueOf(1), mapAgain.get("k"));
        assertEquals(Arrays.asList("x", "y"), Arrays.asList(listAgain.getAsNativeObject()));
    }

    @Test
    public void realtimeAgentGetsPushesAndPausesWithoutNetwork() throws Exception {
        // The Android side syncs in realtime over a WebSocket; the JVM side syncs only when told,
        // so every remote change here comes from an explicit jvm.sync().
        KaleidoClient android = connected("android-push", "android", AndroidSyncAgents.createRealtime(null, true));
        KaleidoClient jvm = connected("android-push", "jvm", JavaSyncAgents.createManual());
        KaleidoIntCnt cntJvm = KaleidoIntCnt.create(jvm, "cnt", null, 1);
        // The JVM sync puts the counter on the server before the Android client attaches to it.
        assertEquals(OnSync.OK, get(jvm.sync()));
        KaleidoIntCnt cnt = KaleidoIntCnt.attach(android, "cnt", null);
        waitFor(cnt, 1);

        // pushed through WebSocketAndroid
        cntJvm.inc(1);
        assertEquals(OnSync.OK, get(jvm.sync()));
        waitFor(cnt, 2);

        // no push while paused: the WebSocket is closed
        setNetwork(false);
        // While paused, an explicit sync is refused at once.
        assertEquals(OnSync.ERR_NETWORK_UNREACHABLE, get(android.sync()));
        cntJvm.inc(1);
        assertEquals(OnSync.OK, get(jvm.sync()));
        // Gives a push time to arrive if the WebSocket were still open; the value must stay 2.
        Thread.sleep(300);
        assertEquals(2, cnt.get());
        // With the network back, the agent restarts and syncs, which brings the missed increment:
        // 3.
        setNetwork(true);
        waitFor(cnt, 3);
    }

    @Test
    public void refusedPushConnectionCallsOnAuthFailAndStopsReconnecting() throws Exception {
        // Captures PushService's log so the messages after the refusal can be inspected.
        ListAppender<ILoggingEvent> pushLog = new ListAppender<ILoggingEvent>();
        pushLog.start();
        Logger logger = (Logger) LoggerFactory.getLogger(PushService.class);
        logger.addAppender(pushLog);
        try {
            KaleidoClient android = connected("android-refused", "android", AndroidSyncAgents.createRealtime(null, true));
            // Waiting for attachment makes sure the client has reached the server before the key
            // is changed.
            waitFor(KaleidoIntCnt.create(android, "cnt", null, 1), 1);
            final BlockingQueue<OnAuthFail.Code> authFails = new LinkedBlockingQueue<OnAuthFail.Code>();
            Authentication wrong = Authentication.createNormalUser(StandInSyncServer.DEFAULT_SERVICE_ID,
                    "wrong-key", "alice", "token-of-alice");
            wrong.setOnAuthFail(new BasicHandler<OnAuthFail>() {
                @Override
                public void handle(OnAuthFail result) {
                    authFails.add(result.getCode());
                }
            });
            // only the push connection meets the wrong key: the client sends nothing meanwhile
            server.stop();
            // The new authentication is set while the server is down; when the server returns, the
            // WebSocket's reconnect handshake carries the wrong key and is refused.
            android.setAuthentication(wrong);
            server.start();
            // Allows up to 15 s for the reconnect, the refusal and the OnAuthFail callback.
            assertEquals(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY, authFails.poll(15, TimeUnit.SECONDS));

            // Leaves time for any retrial the push service might log after the refusal.
            Thread.sleep(300);
            List<String> messages = new ArrayList<String>();
            // Locks the appender, so no event is appended while the list is copied.
            synchronized (pushLog) {
                for (ILoggingEvent event : pushLog.list) {
                    messages.add(event.getFormattedMessage());
                }
            }
            // Scans back from the newest message for the last refused handshake with status 499.
            // If there is none, the index drops below zero and get throws, which fails the test.
            int refused = messages.size() - 1;
            while (!messages.get(refused).contains("Connection has failed: ")
                    || !messages.get(refused).contains("handshake [499]")) {
                refused--;
            }
            // the log header of this client's push connection
            String header = messages.get(refused).substring(0, messages.get(refused).indexOf("Connection has failed"));
            // No message of this connection from the refusal on may reserve a retrial, which shows
            // that reconnecting stopped.
            for (String message : messages.subList(refused, messages.size())) {
                assertFalse(message, message.startsWith(header + "reserves a connect retrial"));
            }
        } finally {
            // Detached in finally, so the appender does not stay on the shared logger after this
            // test.
            logger.detachAppender(pushLog);
        }
    }

    @Test
    public void manualAgentSyncsOnSyncAndOnceBackOnlineInTheForeground() throws Exception {
        // setup brings the activity to resumed, so the app starts in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        KaleidoClient android = connected("android-manual", "android", AndroidSyncAgents.createManual());
        KaleidoClient jvm = connected("android-manual", "jvm", JavaSyncAgents.createManual());
        KaleidoIntCnt cnt = KaleidoIntCnt.create(android, "cnt", null, 5);
        assertEquals(OnSync.OK, get(android.sync()));
        KaleidoIntCnt cntJvm = KaleidoIntCnt.attach(jvm, "cnt", null);
        assertEquals(OnSync.OK, get(jvm.sync()));
        assertEquals(5, cntJvm.get());

        setNetwork(false);
        activity.pause().stop();
        // The activity is stopped and the app is told its UI is hidden. The network is already
        // off, so both pause conditions hold.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        cntJvm.inc(1);
        assertEquals(OnSync.OK, get(jvm.sync()));
        // back online, but still in the background
        setNetwork(true);
        // The network is back, but being in the background still pauses the agent.
        assertEquals(OnSync.ERR_NETWORK_UNREACHABLE, get(android.sync()));
        // Bringing the activity back ends the last pause condition. The manual agent then syncs
        // once by itself and pulls 6 without a call to android.sync().
        activity.restart();
        waitFor(cnt, 6);
    }

    @Test
    public void androidAgentsNeedTheAndroidContext() {
        // A JVM context replaces the Android one for this test only; the next @Before initializes
        // the Android context again.
        KaleidoManager.init(new KaleidoContextJava(AndroidTest.class));
        try {
            AndroidSyncAgents.createManual();
            fail("an Android agent was created under the JVM context");
        } catch (KaleidoRuntimeException e) {
            // The error names the context class an Android agent needs.
            assertTrue(e.getMessage(), e.getMessage().contains("KaleidoContextAndroid"));
        }
    }

    @Test
    public void logcatAppenderWritesTheLibrarysLogToTheAndroidLog() throws Exception {
        // The appender is enabled before init, so init's own log line reaches the shadow log.
        AndroidLogbackManager.enableLogcatAsyncAppender();
        KaleidoManager.init(new KaleidoContextAndroid(RuntimeEnvironment.getApplication()));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looks for an INFO line tagged with KaleidoManagerImpl's logger name.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(KaleidoManagerImpl.class.getName())) {
                    if (item.type == Log.INFO && item.msg.contains("KaleidoManager.init")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
