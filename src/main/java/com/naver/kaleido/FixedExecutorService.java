package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pool the SDK shares, of Config.Kaleido MaxExecutors daemon threads, made on first use
 * so the configuration is loaded by then. Its tasks (connects, destroys, handlers) may block on
 * sync agents, so the agents never run their own blocking work on it.
 */
final class FixedExecutorService {
    private static ExecutorService executor;

    private FixedExecutorService() {
    }

    /**
     * Synchronized so that concurrent first calls build only one pool.
     */
    private static synchronized ExecutorService get() {
        if (executor == null) {
            // Threads are numbered from 1: kaleido-executor-1, kaleido-executor-2, and so on.
            final AtomicInteger count = new AtomicInteger(0);
            // The pool size is read once, on first use. Later configuration does not resize the
            // pool.
            executor = Executors.newFixedThreadPool(Config.Kaleido.getMaxExecutors(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "kaleido-executor-" + count.incrementAndGet());
                    // Daemon threads do not keep the JVM alive, so tasks still queued at exit are
                    // dropped.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    static <T> Future<T> submit(Callable<T> task) {
        return get().submit(task);
    }

    static void execute(Runnable task) {
        get().execute(task);
    }
}
