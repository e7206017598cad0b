/*
 * Runs network tasks on threads created on demand and reclaimed after 60 idle seconds, and after
 * each task logs whatever it threw. Failures captured inside a Future by submit() are pulled out
 * and logged the same way.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Questo thread-pool è fatto in maniera identica ad un {@link java.util.concurrent.Executors#newCachedThreadPool()}, ma si occupa
 * di loggare eventuali eccezioni verificatesi durante l'esecuzione delle richieste di rete (che rappresentano il task)
 */
class NetworkExecutor extends ThreadPoolExecutor {

    private static final String TAG = "NetworkExecutor";

    public NetworkExecutor() {
        // Core size 0 and unbounded maximum with a SynchronousQueue hand each task straight to an
        // idle or new thread, so tasks never wait in a queue.
        super(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    @Override
    protected void afterExecute(Runnable runnable, @Nullable Throwable throwable) {
        super.afterExecute(runnable, throwable);

        // Tasks passed to submit() keep their exception inside the Future, so throwable arrives
        // null; get() on the finished future rethrows it here without blocking.
        if (throwable == null && runnable instanceof Future<?>) {
            try {
                ((Future<?>) runnable).get();
            } catch (CancellationException ce) {
                throwable = ce;
            } catch (ExecutionException ee) {
                // The task's own exception is logged, not the ExecutionException wrapper.
                throwable = ee.getCause();
            } catch (InterruptedException ie) {
                // Restoring the interrupt flag keeps the interruption visible to the worker
                // thread.
                Thread.currentThread().interrupt(); // ignore/reset
            }
        }
        if (throwable != null) {
            Log.e(TAG, "Error while executing a NetworkCall: " + throwable.getLocalizedMessage(), throwable);
        }
    }
}
