package com.naver.kaleido;

import android.app.Application;

/**
 * The context of the SDK on Android, given to {@link KaleidoManager#init}; create it from the
 * app's Application. Sync agents then come from {@link AndroidSyncAgents}.
 * <p>
 * The configuration JSON is named by the system property or environment variable
 * {@code kaleido_conf}, as a URL or a path in the app's assets.
 */
public class KaleidoContextAndroid extends AndroidContextImpl {

    /**
     * Takes the Application rather than an Activity, so the context is not tied to one screen.
     */
    public KaleidoContextAndroid(Application application) {
        super(application);
    }
}
