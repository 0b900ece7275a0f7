/*
 * Binds the SDK to an Android Application. The constructor stores the application and one
 * lifecycle handler in static fields, and registers that handler for both activity and component
 * callbacks. It then hands the context class, a network-state manager and the handler to
 * AndroidSyncAgents, so agents can be created after construction. The overrides supply the Android
 * web socket, SQLite storage bound to the stored context, and the configuration stream. Because
 * the fields are static, a second construction replaces them for every user.
 */
package com.naver.kaleido;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class AndroidContextImpl extends JavaContextImpl {

    private static android.content.Context context;
    private static ActivityLifeCycleHandler handler;

    public AndroidContextImpl(Application application) {
        // The superclass call must come first, so a null application reaches the superclass as
        // null before the check below throws.
        super(application == null ? null : application.getClass());
        if(application == null) {
            throw new IllegalArgumentException("Application can't be null");
        }

        Config.setPlatformId("kaleido-android");

        context = application;
        handler = new ActivityLifeCycleHandler();
        application.registerActivityLifecycleCallbacks(handler);
        application.registerComponentCallbacks(handler);

        // Must follow the two assignments above: the network-state manager is built from the
        // static context, and the handler passed on is the one just registered.
        AndroidSyncAgents.init(AndroidContextImpl.class, new NetworkStateManager(context), handler);
    }

    @Override
    protected WebSocket createWebSocket(PrivAuthentication auth) {
        return new WebSocketAndroid(auth);
    }

    @Override
    protected StorageManager getStorageManager(String databasePassword) {
        return new SQLiteStorageManagerAndroid(context, databasePassword);
    }

    @Override
    protected InputStream getConfig() {
        // A system property wins over an environment variable of the same name; with neither set,
        // null is returned and no configuration is read.
        String conf = System.getProperty("kaleido_conf");
        if(conf == null) {
            conf = System.getenv().get("kaleido_conf");
        }

        InputStream in = null;
        if(conf == null) {

        } else {
            // The value is tried as a URL first; a plain name such as an asset file name throws a
            // MalformedURLException, an IOException, and falls through to the application's
            // assets.
            try {
                in = new URL(conf).openStream();
            } catch (IOException e) {
                try {
                    in = context.getAssets().open(conf);
                } catch (IOException e1) {
                    log.error("Could not open '{}'.", conf);
                }
            }

            // Null here means both the URL and the asset lookup failed, so the method throws
            // instead of returning null.
            if(in == null) {
                log.error("[KALEIDO] Could not loaded '{}' resource.", conf);
                throw new IllegalArgumentException("Could not loaded a resource: " + conf);
            }
        }
        return in;
    }
}
