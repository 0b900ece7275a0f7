/*
 * Creates the manual and realtime sync agents, and lets them be created only after init has
 * recorded a context class that KaleidoManagerImpl.checkContext accepts. Every factory runs
 * checkInit before it constructs anything; createRealtime() does so through the boolean overload.
 */
package com.naver.kaleido;

public class JavaSyncAgents {

    private static Class<? extends Context> contextClass = null;

    private JavaSyncAgents() {
    }

    /*package*/ static void init(final Class<? extends Context> contextClazz) {
        // Stored in a static field, so the last call decides what checkInit validates for the
        // whole class loader.
        contextClass = contextClazz;
    }


    public static SyncAgent createRealtime() {
        return createRealtime(false);
    }

    public static SyncAgent createRealtime(final BasicHandler<OnSync> handler) {
        checkInit();
        // A handler without a transport flag means isWebSocket is false.
        return new SyncAgentRealtime(handler, false);
    }

    public static SyncAgent createRealtime(final boolean isWebSocket) {
        checkInit();
        return new SyncAgentRealtime(isWebSocket);
    }

    public static SyncAgent createRealtime(final BasicHandler<OnSync> handler, final boolean isWebSocket) {
        checkInit();
        return new SyncAgentRealtime(handler, isWebSocket);
    }

    public static SyncAgent createManual() {
        checkInit();
        return new SyncAgentManual();
    }


    /*package*/ static void checkInit() {
        // The error message names the recorded context class, or "null" when init was never
        // called.
        if (KaleidoManagerImpl.checkContext(contextClass) == false) {
            throw new KaleidoRuntimeException(JavaSyncAgents.class.getName()
                    + " can be used after initializing KaleidoContextJava, but "
                    + ((contextClass == null) ? "null" : contextClass.getSimpleName()));
        }
    }

}
