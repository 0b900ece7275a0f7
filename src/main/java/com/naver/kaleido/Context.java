package com.naver.kaleido;

import java.io.InputStream;

/**
 * The platform the SDK runs on, given to {@link KaleidoManager#init}: use {@link KaleidoContextJava}
 * on the JVM.
 */
public abstract class Context {

    /**
     * Returns the configuration JSON, or null when none is named.
     */
    protected abstract InputStream getConfig();

    protected abstract StorageManager getStorageManager(String databasePassword);

    protected abstract WebSocket createWebSocket(PrivAuthentication auth);

    abstract Class<?> getInitializedClass();
}
