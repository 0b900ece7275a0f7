package com.naver.kaleido;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;

import com.naver.nelo2.logback.ThriftAppender;

import org.slf4j.LoggerFactory;

class LogbackManagerImpl {
    // console appender
    private static String CONSOLE_APPENDER_NAME = "KALEIDO_STDOUT";
    private static String CONSOLE_ASYNC_APPENDER_NAME = "KALEIDO_STDOUT_ASYNC";
    /**
     * The doubled backslash reaches logback as "\t", which its pattern layout writes out as a tab
     * after the message.
     */
    private static String CONSOLE_ENCODING_PATTERN = "%date | %highlight(%-5level) | %msg\\t | %logger{0} | %thread%n%xException";

    // nelo2 appender
    private static String NELO2_APPENDER_NAME = "KALEIDO_NELO2";
    private static String NELO2_ASYNC_APPENDER_NAME = "KALEIDO_NELO2_ASYNC";

    private static String NELO2_COLLECTORURL = "log-collector.example";
    private static int    NELO2_PORT = 10006;
    /**
     * Read during class initialization, so Config must be usable before any logging setup runs.
     */
    private static String NELO2_VERSION = Config.getSdkVersion();
    private static String NELO2_ENCODING_UTF8 = "utf-8";
    private static int    NELO2_TIMEOUT = 10000;
    private static String NELO2_ERRORCODETYPE = "message";

    // default log level
    private static Level DEFAULT_LEVEL = Level.ERROR;

    /* static initialize kaleido logger. */
    static Logger logger = ((LoggerContext)LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);

    static {
        logger.setLevel(DEFAULT_LEVEL);
        // Strips every appender from the root logger, including any the host application
        // configured, so nothing is logged until an enable method is called.
        logger.detachAndStopAllAppenders();
    }

    /**
     * Level is changeable.
     *
     * @param level
     */
    static void setLevel(Level level) {
        logger.setLevel(level);
    }

    /**
     * Adds console appender.
     * If you get an console appender, call enableConsoleAppender.
     *
     */
    @SuppressWarnings ( "unchecked" )
    static void enableConsoleAppender() {
        // Deduplication is by appender name on the root logger only; a wrapped appender inside an
        // async appender is not found by this check.
        if (!checkExists(CONSOLE_APPENDER_NAME)) {
            logger.addAppender(createConsoleAppender());
        }
    }

    /**
     * Adds console async appender.
     * If you get an console async appender, call enableConsoleAsyncAppender.
     *
     */
    @SuppressWarnings ( "unchecked" )
    static void enableConsoleAsyncAppender() {
        if (!checkExists(CONSOLE_ASYNC_APPENDER_NAME)) {
            logger.addAppender(createAsyncAppender(CONSOLE_ASYNC_APPENDER_NAME, createConsoleAppender()));
        }
    }

    /**
     * Adds nelo2 appender.
     * If you get an nelo2 appender, call enableNELO2Appender(ex>[MobileTest]).
     *
     * @param projectName
     *            You must change 'project name' like [MobileTest] or [APPNAME].
     */
    @SuppressWarnings ( "unchecked" )
    static void enableNelo2Appender(String projectName) {
        if (!checkExists(NELO2_APPENDER_NAME)) {
            logger.addAppender(createNelo2Appender(projectName));
        }
    }

    /**
     * Adds nelo2 async appender.
     * If you get an nelo2 async appender, call enableNELO2AsyncAppender(ex>[MobileTest]).
     *
     * @param projectName
     *            You must change 'project name' like [MobileTest] or [APPNAME].
     */
    @SuppressWarnings ( "unchecked" )
    static void enableNelo2AsyncAppender(String projectName) {
        if (!checkExists(NELO2_ASYNC_APPENDER_NAME)) {
            logger.addAppender(createAsyncAppender(NELO2_ASYNC_APPENDER_NAME, createNelo2Appender(projectName)));
        }
    }

    /**
     * Checks if there is an appender which name is equal to the appenderName.
     *
     * @param appenderName
     *            Appender's name.
     */
    static boolean checkExists(String appenderName) {
        // Only looks at appenders attached directly to the root logger.
        return logger.getAppender(appenderName) != null;
    }

    /**
     * Creates AsyncAppender which has specified ILoggingEvent.
     *
     * @param name
     * @param appender
     * @return AsyncAppender.
     */
    static AsyncAppender createAsyncAppender(String name, Appender<ILoggingEvent> appender) {
        LoggerContext ctx = (LoggerContext)LoggerFactory.getILoggerFactory();
        AsyncAppender asyncAppender = new AsyncAppender();
        asyncAppender.setName(name);
        // The context must be set before start(), or logback reports an error and the appender
        // never becomes active.
        asyncAppender.setContext(ctx);
        asyncAppender.addAppender(appender);
        asyncAppender.start();
        return asyncAppender;
    }

    /**
     * Creates ConsoleAppender.
     *
     * @return ConsoleAppender.
     */
    static private ConsoleAppender<ILoggingEvent> createConsoleAppender() {
        LoggerContext ctx = (LoggerContext)LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
        logEncoder.setContext(ctx);
        logEncoder.setPattern(CONSOLE_ENCODING_PATTERN);
        logEncoder.start();

        ConsoleAppender<ILoggingEvent> logConsoleAppender = new ConsoleAppender<ILoggingEvent>();
        logConsoleAppender.setContext(ctx);
        logConsoleAppender.setName(CONSOLE_APPENDER_NAME);
        logConsoleAppender.setEncoder(logEncoder);
        logConsoleAppender.start();

        return logConsoleAppender;
    }

    /**
     * Creates Nelo2 appender.
     *
     * @return NELO2 Appender.
     */
    static private ThriftAppender createNelo2Appender(String projectName) {
        LoggerContext ctx = (LoggerContext)LoggerFactory.getILoggerFactory();
        ThriftAppender thriftAppender = new ThriftAppender();
        ThresholdFilter filter = new ThresholdFilter();

        // The threshold is copied from the root level at creation time; a later setLevel call does
        // not change this filter.
        filter.setLevel(String.valueOf(logger.getLevel()));
        filter.start();

        thriftAppender.setContext(ctx);
        thriftAppender.setName(NELO2_APPENDER_NAME);
        thriftAppender.addFilter(filter);

        thriftAppender.setProjectName(projectName);
        thriftAppender.setCollectorUrl(NELO2_COLLECTORURL);
        thriftAppender.setVersion(NELO2_VERSION);
        thriftAppender.setPort(NELO2_PORT);
        thriftAppender.setEncoding(NELO2_ENCODING_UTF8);
        thriftAppender.setTimeout(NELO2_TIMEOUT);
        thriftAppender.setErrorCodeType(NELO2_ERRORCODETYPE);
        thriftAppender.start();

        return thriftAppender;
    }
}
