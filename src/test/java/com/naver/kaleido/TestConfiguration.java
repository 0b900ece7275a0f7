package com.naver.kaleido;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * The configuration file a test names by kaleido_conf, as a user does.
 */
final class TestConfiguration {
    private TestConfiguration() {
    }

    static void use(TemporaryFolder folder, String json) throws IOException {
        // newFile throws if kaleido.json already exists, so use succeeds only once per folder.
        File conf = folder.newFile("kaleido.json");
        Files.write(conf.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("kaleido_conf", conf.toURI().toString());
    }

    /** Starts the stand-in sync server on a free port and uses the configuration it gives. */
    static StandInSyncServer startServer(TemporaryFolder folder) throws Exception {
        // The JSON is read after start because it holds the port the server took.
        StandInSyncServer server = new StandInSyncServer(0);
        server.start();
        use(folder, server.getConfigJson());
        return server;
    }
}
