/*
 * Checks that LogbackManager sends log events to the appenders it enables, and that Config can
 * load JSON, dump it and load the dump back to the same values. Console output is captured by
 * swapping System.out and System.err for in-memory streams, and the originals are restored in
 * finally so later tests print normally. The Config tests change static Config.Kaleido state and
 * set Environment back to null in finally, so no other test sees "local" or "real".
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import ch.qos.logback.classic.Level;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogbackManager's appenders, and Config.load / Config.dump.
 */
public class LoggingConfigTest {

    /**
     * Feeds a JSON string to Config.load as a UTF-8 byte stream.
     */
    private static InputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts matches of text in everything captured so far, with overlaps allowed because each
     * search starts one character after the last match; "aa" is found twice in "aaa", at 0 and 1.
     */
    private static int count(ByteArrayOutputStream captured, String text) {
        String s = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        int n = 0;
        for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void logbackManagerSendsEventsOfTheLevelToEachEnabledAppenderOnce() throws Exception {
        Logger log = LoggerFactory.getLogger(LoggingConfigTest.class);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream capturedOut = new ByteArrayOutputStream();
        ByteArrayOutputStream capturedErr = new ByteArrayOutputStream();
        // Autoflush is on, so each logged line reaches the buffer before the counts below read it.
        System.setOut(new PrintStream(capturedOut, true, "UTF-8"));
        System.setErr(new PrintStream(capturedErr, true, "UTF-8"));
        try {
            LogbackManager.setLogLevel(Level.INFO);
            LogbackManager.enableConsoleAppender();
            // Enabling the console appender a second time must not add another one; the count of 1
            // below shows it.
            LogbackManager.enableConsoleAppender();
            log.debug("event-below-level");
            log.info("event-on-console");
            assertEquals(1, count(capturedOut, "event-on-console"));
            // A debug event falls below the INFO level and is dropped.
            assertEquals(0, count(capturedOut, "event-below-level"));

            LogbackManager.enableNelo2Appender("p");
            log.warn("event-to-nelo2");
            // The Nelo2 appender with project "p" is expected on stderr in the form "[p] LEVEL
            // logger - message".
            assertEquals(1, count(capturedErr, "[p] WARN " + LoggingConfigTest.class.getName() + " - event-to-nelo2"));

            LogbackManager.enableConsoleAsyncAppender();
            LogbackManager.enableNelo2AsyncAppender("p");
            log.error("event-to-all");
            // The async appenders write from another thread, so this polls up to 100 times at 20
            // ms, about two seconds in all, until each stream holds two copies.
            for (int i = 0; i < 100 && (count(capturedOut, "event-to-all") < 2 || count(capturedErr, "event-to-all") < 2); i++) {
                Thread.sleep(20);
            }
            // Each stream now has both a direct and an async appender, so each gets exactly two
            // copies; a third would mean an appender was added twice.
            assertEquals(2, count(capturedOut, "event-to-all"));
            assertEquals(2, count(capturedErr, "event-to-all"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    public void dumpOfALoadedConfigurationIsLoadedBackToTheSameValues() throws Exception {
        // Loads a full configuration, EnvironmentInfo included, whose dump is then read back.
        Config.load(Config.class, json("{\"Kaleido\":{\"Environment\":\"local\",\"Timeout\":1234,\"EnvironmentInfo\":{"
                + "\"requestHost\":\"127.0.0.1\",\"requestPort\":18601,\"requestAddressFormat\":\"/{0}/{1}/v{2}/{3}/{4}\","
                + "\"pushHost\":\"127.0.0.1\",\"pushPort\":18602,\"pushAddressFormat\":\"/push/v{0}/{1}\"}}}"));
        StringWriter dump = new StringWriter();
        Config.dump(Config.class, dump);

        // Clearing these fields means only the reload of the dump can bring back the values
        // asserted below.
        Config.Kaleido.setEnvironment(null);
        Config.Kaleido.setEnvironmentInfo(null);
        Config.Kaleido.setTimeout(1);
        try {
            Config.load(Config.class, json(dump.toString()));
            assertEquals("local", Config.Kaleido.getEnvironment());
            assertEquals(1234, (int) Config.Kaleido.getTimeout());
            assertEquals("http://127.0.0.1:18601/{0}/{1}/v{2}/{3}/{4}", Config.Kaleido.getRequestURL());
            assertEquals("ws://127.0.0.1:18602/push/v{0}/{1}", Config.Kaleido.getPushURL());
        } finally {
            Config.Kaleido.setEnvironment(null);
        }
    }

    @Test
    public void aConfigurationOfAnUnsupportedTypeFails() throws Exception {
        try {
            // The key names a member of Config that load cannot convert to, and load reports both
            // the class and the key in its message.
            Config.load(Config.class, json("{\"UTF_8\":\"UTF-16\"}"));
            fail("an unsupported type was loaded");
        } catch (IllegalArgumentException e) {
            assertEquals("Unsupported configurable type: com.naver.kaleido.Config, UTF_8", e.getMessage());
        }
    }

    @Test
    public void theRealEnvironmentAsksForEnvironmentInfo() {
        // Sets the "real" environment, expecting getRequestURL to throw an IllegalStateException
        // that asks for Kaleido.EnvironmentInfo rather than give an address.
        Config.Kaleido.setEnvironment("real");
        try {
            Config.Kaleido.getRequestURL();
            fail("the real environment gave an address");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Configure 'Kaleido.EnvironmentInfo'"));
        } finally {
            Config.Kaleido.setEnvironment(null);
        }
    }
}
