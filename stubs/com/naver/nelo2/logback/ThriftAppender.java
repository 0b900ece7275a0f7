/*
 * Stand-in for the appender of the NELO2 log-collection service (com.naver.nelo2.logback), which no
 * public registry serves. It keeps the setters the SDK calls but sends nothing to a collector: it
 * writes each event to standard error, tagged with the project name.
 */
package com.naver.nelo2.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

public class ThriftAppender extends AppenderBase<ILoggingEvent> {
    private String projectName;

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    // The collector's connection settings have no use without a collector.
    public void setCollectorUrl(String collectorUrl) {
    }

    public void setVersion(String version) {
    }

    public void setPort(int port) {
    }

    public void setEncoding(String encoding) {
    }

    public void setTimeout(int timeout) {
    }

    public void setErrorCodeType(String errorCodeType) {
    }

    @Override
    protected void append(ILoggingEvent event) {
        System.err.println("[" + projectName + "] " + event.getLevel() + " " + event.getLoggerName() + " - "
                + event.getFormattedMessage());
    }
}
