package com.naver.kaleido;

import java.io.InputStream;

/**
 * The platform the SDK runs on, given to {@link KaleidoManager#init}: {@link KaleidoContextJava}
 * on the JVM, {@link KaleidoContextAndroid} on Android.
 */
public abstract class Context {

    /**
     * Returns the configuration JSON, or null when none is named.
     */
    protected abstract InputStream getConfig();

    /**
     * The password goes to whatever storage manager the platform makes.
     */
    protected abstract StorageManager getStorageManager(String databasePassword);

    /**
     * Makes the push connection for a client's authentication.
     */
    protected abstract WebSocket createWebSocket(PrivAuthentication auth);

    /**
     * The class given at creation. On the JVM it anchors class-path resource lookups.
     */
    abstract Class<?> getInitializedClass();
}
