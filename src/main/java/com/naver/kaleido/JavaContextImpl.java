/*
 * The JVM platform context. It builds WebSocketJetty connections and SQLiteStorageManagerJava
 * storage in getDatabaseDirectory, and it finds the configuration named by kaleido_conf.
 * Subclasses may override getDatabaseDirectory, and constructing the context also initializes
 * JavaSyncAgents.
 */
package com.naver.kaleido;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JavaContextImpl extends Context {
    static final Logger log = LoggerFactory.getLogger(JavaContextImpl.class);

    private final Class<?> initializedClass;

    JavaContextImpl(Class<?> initializedClass) {
        this.initializedClass = initializedClass;
        // The JVM sync agents are set up as soon as a context is constructed.
        JavaSyncAgents.init(JavaContextImpl.class);
    }

    @Override
    Class<?> getInitializedClass() {
        return initializedClass;
    }

    /**
     * The directory of the local databases; the working directory by default.
     */
    protected File getDatabaseDirectory() {
        return new File(System.getProperty("user.dir"));
    }

    @Override
    protected WebSocket createWebSocket(PrivAuthentication auth) {
        return new WebSocketJetty(auth);
    }

    @Override
    protected StorageManager getStorageManager(String databasePassword) {
        return new SQLiteStorageManagerJava(databasePassword, getDatabaseDirectory());
    }

    @Override
    protected InputStream getConfig() {
        // The system property takes precedence over an environment variable of the same name.
        String conf = System.getProperty("kaleido_conf");
        if (conf == null) {
            conf = System.getenv("kaleido_conf");
        }
        if (conf == null) {
            return null;
        }

        // The value is tried first as a URL, then as a class-path resource.
        InputStream in;
        // A value that is not a URL throws MalformedURLException, which is an IOException. So does
        // a URL that cannot be opened. Both fall back to the class-path lookup.
        try {
            in = new URL(conf).openStream();
        } catch (IOException e) {
            in = initializedClass.getResourceAsStream(conf);
        }

        // Null here means both lookups failed. This case throws rather than returning null,
        // because null means no configuration was named.
        if (in == null) {
            log.error("[KALEIDO] Could not loaded '{}' resource.", conf);
            throw new IllegalArgumentException("Could not loaded a resource: " + conf);
        }
        return in;
    }
}
