/*
 * Creates realtime and manual sync agents on Android. init stores the context class, the
 * network-state manager and the lifecycle handler in static fields; AndroidContextImpl's
 * constructor calls it. Every factory call first runs checkInit, then registers the new agent with
 * both the manager and the handler before returning it, so creating an agent before init throws.
 */
package com.naver.kaleido;

public class AndroidSyncAgents {

    static Class<? extends Context> contextClass = null;
    private static NetworkStateManager manager;
    private static ActivityLifeCycleHandler handler;

    AndroidSyncAgents() {

    }

    static void init(Class<? extends Context> contextClass, NetworkStateManager manager, ActivityLifeCycleHandler handler) {
        AndroidSyncAgents.contextClass = contextClass;
        AndroidSyncAgents.manager = manager;
        AndroidSyncAgents.handler = handler;
    }

    /**
     * Create {@link SyncAgent} instance.
     *
     * @return {@link SyncAgent}
     */
    static public SyncAgent createRealtime() {
        // Defaults to no handler and no web socket.
        return createRealtime(false);
    }


    /**
     * Create {@link SyncAgent} instance.
     *
     * @param h {@link BasicHandler}
     * @return {@link SyncAgent}
     */
    static public SyncAgent createRealtime(BasicHandler<OnSync> h) {
        return createRealtime(h, false);
    }

    /**
     * Create {@link SyncAgent} instance.
     *
     * @return {@link SyncAgent}
     */
    static public SyncAgent createRealtime(boolean isWebSocket) {
        // Delegates with a null handler.
        return createRealtime(null, isWebSocket);
    }


    /**
     * Create {@link SyncAgent} instance.
     *
     * @param h {@link BasicHandler}
     * @return {@link SyncAgent}
     */
    static public SyncAgent createRealtime(BasicHandler<OnSync> h, boolean isWebSocket) {
        // Throws unless KaleidoManagerImpl accepts the stored context class; before init that
        // class is null and the message names null.
        checkInit();
        SyncAgentRealtimeAndroid agent = new SyncAgentRealtimeAndroid(h, isWebSocket);
        // The agent is registered with both the network-state manager and the lifecycle handler
        // before it is returned, so callers only ever receive registered agents.
        manager.register(agent);
        handler.register(agent);
        return agent;
    }

    static public SyncAgent createManual() {
        checkInit();
        // Unlike the realtime agents, this one takes no handler or web-socket choice.
        SyncAgentManualAndroid agent = new SyncAgentManualAndroid();
        manager.register(agent);
        handler.register(agent);
        return agent;
    }

    static void checkInit() {
        if(KaleidoManagerImpl.checkContext(AndroidSyncAgents.contextClass) == false) {
            throw new KaleidoRuntimeException(AndroidSyncAgents.class.getName() + " can be used after initializing KaleidoContextAndroid, but " + (AndroidSyncAgents.contextClass == null ? "null" : AndroidSyncAgents.contextClass.getSimpleName()));
        }
    }
}
