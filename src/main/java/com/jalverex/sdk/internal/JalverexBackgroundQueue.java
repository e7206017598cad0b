package com.jalverex.sdk.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Serial queue: runnables run one at a time, in order, on a single named background thread.
 */
public class JalverexBackgroundQueue {
    private final ExecutorService executor;

    public JalverexBackgroundQueue(final String name) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Runnables posted after requestStop are dropped.
     */
    public void post(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            JalverexLog.VWLog("queue stopped, runnable dropped");
        }
    }

    /**
     * Runnables already queued still run; the thread ends after them.
     */
    public void requestStop() {
        executor.shutdown();
    }
}
