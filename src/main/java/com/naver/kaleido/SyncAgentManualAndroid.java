package com.naver.kaleido;

import java.util.concurrent.Future;

/**
 * The manual agent on Android: while there is no connection or the app is in the background, sync
 * is refused with {@link OnSync#ERR_NETWORK_UNREACHABLE}; when both are over, it syncs once.
 */
class SyncAgentManualAndroid extends SyncAgentManual implements NetworkStateChangeListener, ActivityLifeCycleHandler.Listener {
    private boolean noConnection = false;
    private boolean background = false;

    @Override
    public void onNetworkStateChanged(NetworkState state) {
        // Only the network flag changes; the current background flag is kept.
        setPaused(state == NetworkState.NO_CONNECTION, background);
    }

    @Override
    public void onBackground(boolean background) {
        setPaused(noConnection, background);
    }

    /**
     * Both flags change under one lock, so wasPaused and the new state agree. A sync follows only
     * when the state goes from paused to unpaused while online.
     */
    private synchronized void setPaused(boolean noConnection, boolean background) {
        boolean wasPaused = isPaused();
        this.noConnection = noConnection;
        this.background = background;
        if (online && wasPaused && !isPaused()) {
            log.info("{}resumes and syncs.", new LogUtils.LogHeader(cid));
            // A catch-up sync with no handler, so its result goes nowhere.
            sync(null);
        }
    }

    private synchronized boolean isPaused() {
        return noConnection || background;
    }

    @Override
    Future<OnSync> sync(BasicHandler<OnSync> handler) {
        // While paused, no request is made and the caller gets ERR_NETWORK_UNREACHABLE.
        if (isPaused()) {
            return new SimpleFutureCall<OnSync>(OnSync.ERR_NETWORK_UNREACHABLE).getFuture(handler);
        }
        return super.sync(handler);
    }
}
