/*
 * Runs KaleidoManager's local clients against SQLite files in a temporary folder, with no server
 * involved. The manager is initialized once for the whole class with a 5000 timeout and a "db"
 * subfolder, so every test shares one manager and one database directory. Each test uses its own
 * workspace name so that its clients and database files stay apart from other tests'. A test that
 * needs a client gone calls unload and waits for the unload to report success before it checks
 * reloading, deletion or authentication.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Local clients of KaleidoManager, stored in SQLite files; no server is contacted.
 */
public class LocalClientTest {
    /**
     * A class rule, so the folder outlives every test method, as the once-initialized manager
     * needs.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The two authentications differ in user type, which the last test relies on when it asks for
     * one client with both.
     */
    private static final Authentication ANONYMOUS = Authentication.createAnonymousUser("kaleido-test", "test-key");
    private static final Authentication NORMAL =
            Authentication.createNormalUser("kaleido-test", "test-key", "user-1", "token-1");
    private static File databaseDirectory;

    /**
     * Runs once before any test; every getClient below depends on KaleidoManager.init having run
     * first.
     */
    @BeforeClass
    public static void init() throws Exception {
        TestConfiguration.use(tmp, "{\"Kaleido\":{\"Timeout\":5000}}");
        databaseDirectory = tmp.newFolder("db");
        KaleidoManager.init(new KaleidoContextJava(LocalClientTest.class, databaseDirectory));
    }

    /**
     * Fails the test unless the unload future yields true within ten seconds; get throws if it is
     * still pending by then.
     */
    private static void unload(KaleidoClient client) throws Exception {
        assertTrue(KaleidoManager.unloadClient(client).get(10, TimeUnit.SECONDS));
    }

    /**
     * Takes a snapshot of the file names in the database folder; comparing two snapshots shows
     * which database file a workspace created.
     */
    private static Set<String> databaseFiles() {
        return new HashSet<>(Arrays.asList(databaseDirectory.list()));
    }

    @Test
    public void initLoadsTheConfigurationFile() {
        // 5000 is the Timeout in the JSON handed to TestConfiguration in init, so this shows init
        // read that file.
        assertEquals(Integer.valueOf(5000), Config.Kaleido.getTimeout());
    }

    @Test
    public void clientsOfAWorkspaceAreListedByTheirHashedNames() {
        KaleidoClient alice = KaleidoManager.getClient(ANONYMOUS, "ws-list", "alice");
        KaleidoClient bob = KaleidoManager.getClient(ANONYMOUS, "ws-list", "bob");
        assertNotNull(alice);
        assertNotNull(bob);
        assertNotSame(alice, bob);

        // The list holds the SHA-256 of each client name, not the name itself, and both sides are
        // sets so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(PrivTransform.Transform.sha256("alice"), PrivTransform.Transform.sha256("bob"))),
                new HashSet<>(KaleidoManager.getLocalClientList("ws-list")));
    }

    @Test
    public void anUnloadedClientIsFoundAgainWithItsDataTypes() throws Exception {
        // Creating the counter and then unloading shows it was stored: the client reloaded below
        // is a different object that still contains it.
        KaleidoClient client = KaleidoManager.getClient(NORMAL, "ws-reload", "alice");
        assertNotNull(KaleidoIntCnt.create(client, "counter", new DataTypeOptions()));
        unload(client);

        KaleidoClient again = KaleidoManager.getClient(NORMAL, "ws-reload", "alice");
        assertNotSame(client, again);
        assertTrue(again.contains("counter"));
    }

    @Test
    public void deleteLocalClientRefusesAClientInUseAndRemovesAnUnloadedOne() throws Exception {
        KaleidoClient client = KaleidoManager.getClient(NORMAL, "ws-delete-client", "alice");
        assertNotNull(KaleidoIntCnt.create(client, "counter", new DataTypeOptions()));
        // Deletion returns false while the client is still loaded.
        assertFalse(KaleidoManager.deleteLocalClient("ws-delete-client", "alice"));

        unload(client);
        assertTrue(KaleidoManager.deleteLocalClient("ws-delete-client", "alice"));
        // Once deleted, the workspace lists no clients at all.
        assertEquals(Collections.emptyList(), KaleidoManager.getLocalClientList("ws-delete-client"));
        // A new client of the same name starts empty, though it may get the deleted one's key.
        assertFalse(KaleidoManager.getClient(NORMAL, "ws-delete-client", "alice").contains("counter"));
    }

    @Test
    public void deleteLocalWorkspaceRefusesAWorkspaceInUseAndRemovesItsDatabaseOnceUnloaded() throws Exception {
        // The snapshot taken before lets the test ignore database files made by other tests'
        // workspaces.
        Set<String> before = databaseFiles();
        KaleidoClient alice = KaleidoManager.getClient(ANONYMOUS, "ws-delete", "alice");
        KaleidoClient bob = KaleidoManager.getClient(ANONYMOUS, "ws-delete", "bob");
        Set<String> created = databaseFiles();
        created.removeAll(before);
        // Both clients of one workspace share a single database file.
        assertEquals(1, created.size());
        File database = new File(databaseDirectory, created.iterator().next());

        // Deleting the workspace is refused while any of its clients is loaded, here both and then
        // only bob; it succeeds only after both are unloaded.
        assertFalse(KaleidoManager.deleteLocalWorkspace("ws-delete"));
        unload(alice);
        assertFalse(KaleidoManager.deleteLocalWorkspace("ws-delete"));
        unload(bob);
        assertTrue(KaleidoManager.deleteLocalWorkspace("ws-delete"));
        assertFalse(database.exists());
        assertEquals(Collections.emptyList(), KaleidoManager.getLocalClientList("ws-delete"));
    }

    @Test
    public void aSchemaMigrationThatFailsLeavesTheStoredClientsAsTheyWere() throws Exception {
        // Uses the file name StorageManager derives for "ws-old", so the old table exists before
        // the manager first opens this database.
        String url = "jdbc:sqlite:" + new File(databaseDirectory, StorageManager.getDatabaseName("ws-old"));
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            // an older CLIENTS table whose CreateTime may be null, which the migrated table refuses
            statement.execute(StorageQueries.CREATE_CLIENTS_BEFORE_001.replace("CreateTime     BIGINT      NOT NULL",
                    "CreateTime     BIGINT      NULL"));
            // CreateTime is left out of the column list, so this row stores null there.
            statement.execute("INSERT INTO CLIENTS (ClientNum, Cuid, LocalKey, Anonymous, State) VALUES (1, x'00', 'old', 0, 0)");
        }

        // getClient returns null because migration fails; calling it twice shows a second attempt
        // fails the same way.
        assertNull(KaleidoManager.getClient(NORMAL, "ws-old", "alice"));
        assertNull(KaleidoManager.getClient(NORMAL, "ws-old", "alice"));
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet rows = connection.createStatement().executeQuery("SELECT LocalKey, Anonymous FROM CLIENTS")) {
            // Exactly one row remains, still holding LocalKey "old", so the failed migration did
            // not change the stored clients.
            assertTrue(rows.next());
            assertEquals("old", rows.getString(1));
            assertFalse(rows.next());
        }
    }

    @Test
    public void aClientIsRefusedToAnAuthenticationOfAnotherUserType() throws Exception {
        // An anonymous client is loaded first, so the NORMAL request that follows meets a loaded
        // client of the other user type.
        KaleidoClient client = KaleidoManager.getClient(ANONYMOUS, "ws-auth", "alice");
        assertNotNull(client);
        assertRefused(NORMAL, "ws-auth", "alice");

        // once unloaded, the stored owner type decides
        unload(client);
        assertRefused(NORMAL, "ws-auth", "alice");
    }

    /**
     * Passes only if getClient throws KaleidoRuntimeException with this exact message; returning a
     * client or null fails the test.
     */
    private static void assertRefused(Authentication auth, String workspace, String name) {
        try {
            KaleidoManager.getClient(auth, workspace, name);
            fail("getClient accepted an authentication of another user type");
        } catch (KaleidoRuntimeException e) {
            assertEquals("improper authentication is set.", e.getMessage());
        }
    }
}
