package com.naver.kaleido;

import java.util.concurrent.Future;

/**
 * The realtime agent on Android: while there is no connection or the app is in the background, it
 * stops syncing and closes its WebSocket, and sync is refused with
 * {@link OnSync#ERR_NETWORK_UNREACHABLE}; when both are over, it starts again and syncs at once.
 */
class SyncAgentRealtimeAndroid extends SyncAgentRealtime implements NetworkStateChangeListener, ActivityLifeCycleHandler.Listener {
    private boolean noConnection = false;
    private boolean background = false;

    SyncAgentRealtimeAndroid(BasicHandler<OnSync> handler, boolean isWebSocket) {
        super(handler, isWebSocket);
    }

    @Override
    public void onNetworkStateChanged(NetworkState state) {
        setPaused(state == NetworkState.NO_CONNECTION, background);
    }

    @Override
    public void onBackground(boolean background) {
        setPaused(noConnection, background);
    }

    /**
     * Acts only on a real change while online. Pausing runs the offline steps, which stop the loop
     * and the connection's reconnecting. Resuming starts a new loop and syncs once.
     */
    private synchronized void setPaused(boolean noConnection, boolean background) {
        boolean wasPaused = isPaused();
        this.noConnection = noConnection;
        this.background = background;
        if (!online || wasPaused == isPaused()) {
            return;
        }
        if (isPaused()) {
            log.info("{}pauses.", new LogUtils.LogHeader(cid));
            // Stops the thread and the connection while online stays true, so resuming can start
            // them again.
            onOffline();
        } else {
            log.info("{}resumes and syncs.", new LogUtils.LogHeader(cid));
            onOnline();
            // Called after the flags change, so isPaused is already false and this sync is not
            // refused.
            sync(null);
        }
    }

    private synchronized boolean isPaused() {
        return noConnection || background;
    }

    @Override
    void onOnline() {
        // Going online while paused starts no thread; setPaused starts one when the pause ends.
        if (!isPaused()) {
            super.onOnline();
        }
    }

    @Override
    Future<OnSync> sync(BasicHandler<OnSync> handler) {
        if (isPaused()) {
            return new SimpleFutureCall<OnSync>(OnSync.ERR_NETWORK_UNREACHABLE).getFuture(handler);
        }
        return super.sync(handler);
    }
}
