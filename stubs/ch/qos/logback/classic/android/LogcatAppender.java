/*
 * Stand-in for logback-android's LogcatAppender. logback-android's jars carry their own copy of
 * logback's classic and core packages, which clash with logback-classic in this build; this appender
 * keeps the members the SDK uses and writes each event through android.util.Log, tagged with the
 * logger's name.
 */
package ch.qos.logback.classic.android;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

public class LogcatAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private PatternLayoutEncoder encoder;

    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void start() {
        if (encoder == null || encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }
        super.start();
    }

    @Override
    protected void append(ILoggingEvent event) {
        String message = encoder.getLayout().doLayout(event);
        switch (event.getLevel().toInt()) {
            case Level.ERROR_INT:
                // The logger name is used whole as the tag; logback-android truncates tags longer
                // than 23 characters.
                Log.e(event.getLoggerName(), message);
                break;
            case Level.WARN_INT:
                Log.w(event.getLoggerName(), message);
                break;
            case Level.INFO_INT:
                Log.i(event.getLoggerName(), message);
                break;
            case Level.DEBUG_INT:
                Log.d(event.getLoggerName(), message);
                break;
            default:
                Log.v(event.getLoggerName(), message);
                break;
        }
    }
}
