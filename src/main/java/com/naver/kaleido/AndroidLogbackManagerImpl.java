/*
 * Adds Android appenders on top of the shared logback management: a Logcat appender wrapped in an
 * asynchronous appender, and the remote appender registered under this platform's project name.
 * The Logcat appender is built against the logback LoggerContext obtained through SLF4J.
 */
package com.naver.kaleido;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import org.slf4j.LoggerFactory;

class AndroidLogbackManagerImpl extends LogbackManagerImpl {

    static final String LOGCAT_APPENDER_NAME = "KALEIDO_LOGCAT";
    static final String LOGCAT_ASYNC_APPENDER_NAME = "KALEIDO_LOGCAT_ASYNC";
    static final String LOGCAT_ENCODING_PATTERN = "%date | %msg\\t | %logger{0} | %thread%n%xException";

    static final String NELO2_PROJECT_NAME = "kaleido-android";

    static void enableLogcatAsyncAppender() {
        // Adding is skipped when an appender under the async name is already reported, so repeated
        // calls do not stack Logcat output.
        if(checkExists(LOGCAT_ASYNC_APPENDER_NAME) == false) {
            logger.addAppender(createAsyncAppender(LOGCAT_ASYNC_APPENDER_NAME, createAndroidLogcatAppender()));
        }
    }

    static void enableAndroidNelo2AsyncAppender() {
        enableNelo2AsyncAppender(NELO2_PROJECT_NAME);
    }

    private static LogcatAppender createAndroidLogcatAppender() {
        // The cast holds only when SLF4J is bound to logback; the encoder and the appender both
        // need this context.
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
        logEncoder.setContext(ctx);
        logEncoder.setPattern(LOGCAT_ENCODING_PATTERN);
        // The encoder is started before the appender that uses it is started.
        logEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setName(LOGCAT_APPENDER_NAME);
        logcatAppender.setContext(ctx);
        logcatAppender.setEncoder(logEncoder);
        logcatAppender.start();

        return logcatAppender;
    }
}
