package com.naver.kaleido;

/**
 * Told of each connectivity change, on NetworkStateManager's handler thread.
 */
interface NetworkStateChangeListener {
    /**
     * Runs on the manager's handler thread, so slow work here delays later notifications.
     */
    void onNetworkStateChanged(NetworkState state);
}
