package com.naver.kaleido;

import ch.qos.logback.classic.Level;

/**
 * The public interface for setting logback service. This class must always be invoked as soon as possible
 * when the application starts.
 * <p>
 * The global log level of Kaleido SDK is an ERROR by default. If you want to change the log level, call {@link #setLogLevel} with adding
 * your desirable appender.
 *
 * @see KaleidoClient
 * @see KaleidoData
 * @see KaleidoList
 * @see KaleidoMap
 */
public class LogbackManager {
    /**
     * Changes the global log level of Kaleido SDK.
     *
     * @param level
     *            The log level to set.
     */

    public static void setLogLevel(Level level) {
        // The level is set on the root logger, so it also governs the host application's logback
        // output, not only this SDK's.
        LogbackManagerImpl.setLevel(level);
    }

    /**
     * Add a console appender.
     * <p>
     * You do not have to call this method if you want the default log level.
     * The console appender is not set unless you want to use it.
     *
     * @see LogbackManager#enableConsoleAsyncAppender
     */
    public static void enableConsoleAppender() {
        // Repeated calls add nothing once an appender named KALEIDO_STDOUT is attached to the root
        // logger.
        LogbackManagerImpl.enableConsoleAppender();
    }

    /**
     * Add a console async appender.
     * <p>
     * You do not have to call this method if you want the default log level.
     * The console async appender is not set unless you want to use it.
     *
     * @see LogbackManager#enableConsoleAppender
     */
    public static void enableConsoleAsyncAppender() {
        // The sync and async console appenders have different names, so enabling both prints each
        // event twice.
        LogbackManagerImpl.enableConsoleAsyncAppender();
    }

    /**
     * Add a Nelo2 appender.
     * <p>
     * You do not have to call this method if you want the default log level.
     * The Nelo2 appender is not set unless you want to use it.
     *
     * @param  projectName The Nelo2 project name to be attached.
     * @see LogbackManager#enableNelo2AsyncAppender
     */

    public static void enableNelo2Appender(String projectName) {
        // Only the first call's project name takes effect; later calls find the existing appender
        // and do nothing.
        LogbackManagerImpl.enableNelo2Appender(projectName);
    }

    /**
     * Add a Nelo2 async appender.
     * <p>
     * You do not have to call this method if you want the default log level.
     * The Nelo2 async appender is not set unless you want to use it.
     *
     * @param  projectName The Nelo2 project name to be attached.
     * @see LogbackManager#enableNelo2Appender
     */

    public static void enableNelo2AsyncAppender(String projectName) {
        // Enabling both the sync and async Nelo2 appenders sends each event twice, since their
        // names differ.
        LogbackManagerImpl.enableNelo2AsyncAppender(projectName);
    }
}
