/*
 * Collects formatted log messages in a queue and emits them as one combined line at the most
 * severe level seen. Each error, warn, info or trace call raises the stored level through
 * changeLevel and queues a message formatted with SLF4J's MessageFormatter. loggingOut then writes
 * the header plus all queued messages in a single logger call and resets the level. toString
 * drains the queue, so calling it directly discards the queued messages.
 */
package com.naver.kaleido;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

class PrivLogHelper {

    public static class LogHelper {
        private Logger logger;
        private Level level;
        private ConcurrentLinkedQueue<FormattingTuple> tuples;
        private String header;

        public LogHelper(Logger logger) {
            this(logger, "");
        }

        public LogHelper(Logger logger, String header) {
            this.logger = logger;
            // Starts at TRACE, the lowest level, so the first message's level takes effect.
            this.level = Level.TRACE;
            this.tuples = new ConcurrentLinkedQueue<>();
            this.header = header;
            // The agent field is declared further down; null keeps the agent suffix out of the
            // output until setAgent is called.
            agent = null;
        }

        public void setLevel(Level level) {
            this.level = level;
        }

        public LogHelper error(String pattern, Object ...objs) {
            changeLevel(Level.ERROR);
            append(pattern, objs);
            return this;
        }

        public LogHelper info(String pattern, Object ...objs) {
            changeLevel(Level.INFO);
            append(pattern, objs);
            return this;
        }

        public void append(String pattern, Object ...objs) {
            // Formats now, so later changes to the argument objects do not alter the queued text.
            tuples.offer(MessageFormatter.arrayFormat(pattern, objs));
        }

        public LogHelper changeLevel(Level newLevel) {
            // Only ever raises severity, because SLF4J gives higher ints to more severe levels.
            // For example, warn followed by info leaves the level at WARN.
            if (level.toInt() < newLevel.toInt()) level = newLevel;
            return this;
        }

        public LogHelper trace(String pattern, Object ...objs) {
            changeLevel(Level.TRACE);
            append(pattern, objs);
            return this;
        }

        public LogHelper warn(String pattern, Object ...objs) {
            changeLevel(Level.WARN);
            append(pattern, objs);
            return this;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public void loggingOut() {
            // With nothing queued, nothing is logged and the level is left unchanged.
            if (tuples.size() != 0) {
                switch (level) {
                    // toString() runs as an argument and empties the queue, so each message is
                    // written once.
                    case ERROR: logger.error("{}{}", header, toString()); break;
                    case WARN: logger.warn("{}{}", header, toString()); break;
                    case INFO: logger.info("{}{}", header, toString()); break;
                    case DEBUG: logger.debug("{}{}", header, toString()); break;
                    case TRACE: logger.trace("{}{}", header, toString()); break;
                    default: break;
                }
                // Resets to INFO, not TRACE, so later trace-only batches are emitted at INFO until
                // something more severe is added.
                setLevel(Level.INFO);
            }
        }

        private String agent;
        public void setAgent(String agent) {
            this.agent = agent;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                FormattingTuple ft = tuples.poll();
                if (ft == null) {
                    break;
                }
                // Each message gets a " => " prefix. For example, messages a and b give " => a =>
                // b".
                sb.append(" => ").append(ft.getMessage());
            }
            if (agent != null) {
                sb.append(" | ").append(agent);
            }
            return sb.toString();
        }

    }
}
