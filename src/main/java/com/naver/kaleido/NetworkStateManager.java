/*
 * Tracks the device's connectivity and pushes changes to registered listeners. A receiver for
 * connectivity-change broadcasts is registered on a shared background handler thread. On each
 * broadcast it reads the active network, maps it to a NetworkState and calls every listener.
 * Listener additions and removals are posted to that same handler, so they do not race with the
 * broadcast path.
 */
package com.naver.kaleido;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

class NetworkStateManager {

    private final String tag;
    /**
     * Static, so every instance shares one HandlerThread, which is started when the class is
     * loaded.
     */
    static Handler backgroundHandler = createBackgroundHandler();

    private android.content.Context context;

    private ConnectivityManager manager;

    private List<NetworkStateChangeListener> listeners = new LinkedList<NetworkStateChangeListener>();
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            NetworkState currentState = getCurrentNetworkState();

            informNetworkState(currentState);

            Log.d(tag, listeners.size()+" NetworkStateChangeListener has received currentState : " + currentState.name());
        }
    };

    public NetworkStateManager(android.content.Context context) {
        tag = this.getClass().getSimpleName();
        this.context = context;
        manager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Passing backgroundHandler as the scheduler makes onReceive run on the handler thread
        // instead of the main thread.
        this.context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), null, backgroundHandler);
    }

    private static Handler createBackgroundHandler() {
        HandlerThread handlerThread = new HandlerThread("KaleidoNetworkHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();

        return new Handler(looper);
    }

    /**
     * Only a connected Wi-Fi or mobile network counts. Other connected types, a null active
     * network and a non-connected network all map to NO_CONNECTION.
     */
    NetworkState getCurrentNetworkState() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        final NetworkState currentState;

        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                currentState = NetworkState.WIFI;

            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                currentState = NetworkState.DATA;
            } else {
                currentState = NetworkState.NO_CONNECTION;
            }
        } else {
            currentState = NetworkState.NO_CONNECTION;
        }

        return currentState;
    }

    /**
     * Adding is asynchronous. A broadcast handled before this posted task runs will not reach the
     * new listener.
     */
    public void register(final NetworkStateChangeListener listener) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
            }
        });

    }

    public void unregister(final NetworkStateChangeListener listener) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    /**
     * Calls listeners synchronously on the caller's thread, in the order they were registered.
     */
    void informNetworkState(NetworkState state) {
        for (NetworkStateChangeListener listener : listeners) {
            listener.onNetworkStateChanged(state);
        }
    }
}
