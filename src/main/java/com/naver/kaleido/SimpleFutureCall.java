package com.naver.kaleido;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A result known at once, given as a completed future.
 */
class SimpleFutureCall<T> {
    private final T value;

    SimpleFutureCall(T value) {
        this.value = value;
    }

    /**
     * The handler, if any, gets the value on the shared executor.
     */
    static <T> void deliver(final BasicHandler<T> handler, final T value) {
        if (handler != null) {
            FixedExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    handler.handle(value);
                }
            });
        }
    }

    Future<T> getFuture(BasicHandler<T> handler) {
        // The handler runs on the shared executor and may run before or after the future is
        // returned.
        deliver(handler, value);
        // The task does nothing and yields value; running it at once completes the future, so
        // get() never blocks.
        FutureTask<T> future = new FutureTask<T>(new Runnable() {
            @Override
            public void run() {
            }
        }, value);
        future.run();
        return future;
    }
}
