/*
 * Tracks whether the app is in the background. An onTrimMemory call with the UI-hidden level marks
 * it as background, and any activity start marks it as foreground. Listeners are told only when
 * the flag actually flips, and every other lifecycle callback does nothing.
 */
package com.naver.kaleido;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells its listeners when the app goes to the background (all its UI is hidden) and when it comes
 * back (an activity starts again). Callbacks arrive on the main thread.
 */
class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    static final Logger log = LoggerFactory.getLogger(ActivityLifeCycleHandler.class);

    interface Listener {
        void onBackground(boolean background);
    }

    /**
     * A copy-on-write list iterates over a snapshot, so a listener registered during a
     * notification does not break the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * The app starts as foreground, so a first onActivityStarted notifies no one.
     */
    private boolean background = false;

    void register(Listener listener) {
        listeners.add(listener);
    }

    private void setBackground(boolean background) {
        // A call with the current value is ignored. For example, several activities starting in a
        // row give one foreground notification at most.
        if (this.background != background) {
            this.background = background;
            log.info("The app has gone to the {}.", background ? "background" : "foreground");
            for (Listener listener : listeners) {
                listener.onBackground(background);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN counts. Other trim levels leave the flag as it is.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            setBackground(true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        setBackground(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
