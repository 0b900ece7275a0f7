/*
 * Runs two clients of one user against the sync server in a new workspace. The writer creates a
 * map and a counter and changes them. The reader attaches to the same keys and polls until it sees
 * both changes or 20 seconds pass. Each client is connected with a realtime agent before any data
 * type is created or attached, and both clients are unloaded before the process exits. The exit
 * status is 0 only when the reader saw a count of 7 and two map entries; otherwise it is 1.
 */
package com.naver.kaleido.example;

import java.nio.file.Files;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.Level;

import com.naver.kaleido.Authentication;
import com.naver.kaleido.JavaSyncAgents;
import com.naver.kaleido.KaleidoClient;
import com.naver.kaleido.KaleidoContextJava;
import com.naver.kaleido.KaleidoHashMap;
import com.naver.kaleido.KaleidoIntCnt;
import com.naver.kaleido.KaleidoManager;
import com.naver.kaleido.LogbackManager;
import com.naver.kaleido.OnConnect;

/**
 * The library run whole: two clients of one user, each with a realtime agent on a WebSocket, share a
 * map and a counter through the sync server. Start the sync server first and pass the configuration
 * it prints with -Dkaleido_conf (see README).
 */
public class KaleidoExample {

    public static void main(String[] args) throws Exception {
        LogbackManager.setLogLevel(Level.WARN);
        // init comes before any getClient call. The local databases go into a freshly made
        // temporary directory, so each run starts with empty storage.
        KaleidoManager.init(new KaleidoContextJava(KaleidoExample.class,
                Files.createTempDirectory("kaleido-example").toFile()));

        Authentication auth = Authentication.createNormalUser("kaleido-test", "test-key", "example-user", "example-token");
        // The time suffix gives every run its own workspace key, so data from an earlier run is
        // not attached.
        String workspace = "example-" + System.currentTimeMillis();
        KaleidoClient writer = KaleidoManager.getClient(auth, workspace, "writer");
        KaleidoClient reader = KaleidoManager.getClient(auth, workspace, "reader");
        connect("writer", writer);
        connect("reader", reader);

        KaleidoHashMap<String, String> greetings = KaleidoHashMap.create(writer, "greetings", null, String.class, String.class);
        KaleidoIntCnt visits = KaleidoIntCnt.create(writer, "visits", null, 0);
        greetings.put("hello", "world");
        greetings.put("bonjour", "monde");
        // 3 + 4 makes 7, the count the reader waits for below.
        visits.inc(3);
        visits.inc(4);
        // Copying into a TreeMap sorts the keys, so this always prints {bonjour=monde,
        // hello=world}.
        System.out.println("writer changed: greetings=" + new TreeMap<>(greetings) + " visits=" + visits.get());

        KaleidoHashMap<String, String> seenGreetings = KaleidoHashMap.attach(reader, "greetings", null, String.class, String.class);
        KaleidoIntCnt seenVisits = KaleidoIntCnt.attach(reader, "visits", null);
        long deadline = System.currentTimeMillis() + 20000;
        // The loop keeps waiting while either the count or the map size is still short, checking
        // every 100 ms until the deadline.
        while ((seenVisits.get() != 7 || seenGreetings.size() != 2) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        System.out.println("reader received: greetings=" + new TreeMap<>(seenGreetings) + " visits=" + seenVisits.get());

        KaleidoManager.unloadClient(writer).get(10, TimeUnit.SECONDS);
        KaleidoManager.unloadClient(reader).get(10, TimeUnit.SECONDS);
        System.out.println("both clients unloaded");
        // The checks are made again after unloading, so a timeout above gives exit status 1.
        System.exit(seenVisits.get() == 7 && seenGreetings.size() == 2 ? 0 : 1);
    }

    private static void connect(String name, KaleidoClient client) throws Exception {
        // Future.get throws TimeoutException if the connect has not finished within 10 seconds,
        // which ends main.
        OnConnect result = client.connect(JavaSyncAgents.createRealtime(true)).get(10, TimeUnit.SECONDS);
        System.out.println(name + ": " + result.getMessage());
    }
}
