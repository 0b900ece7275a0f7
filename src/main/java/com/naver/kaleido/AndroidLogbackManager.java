package com.naver.kaleido;

import ch.qos.logback.classic.Level;

/**
 * The public logging API for android
 */
public class AndroidLogbackManager {

    /**
     * Sets logging level for the application.
     *
     * @param level logging level
     */
    public static void setLevel(Level level) {
        // Only forwards to the implementation class, which holds the shared logger.
        AndroidLogbackManagerImpl.setLevel(level);
    }


    /**
     * Enables logging action through LogCat, which is a log output inside the
     * android application.
     */
    static public void enableLogcatAsyncAppender() {
        // Calling this more than once adds the appender only once.
        AndroidLogbackManagerImpl.enableLogcatAsyncAppender();
    }

    /**
     * Enables logging action into NELO2.
     */
    static public void enableNelo2AsyncAppender() {
        AndroidLogbackManagerImpl.enableAndroidNelo2AsyncAppender();
    }
}
