package com.naver.kaleido;

/**
 * The device's connection, as NetworkStateManager sees it.
 */
enum NetworkState {
    /**
     * Listeners get one of these on each change through NetworkStateChangeListener.
     */
    WIFI,
    DATA,
    NO_CONNECTION
}
