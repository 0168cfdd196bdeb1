/*
 * Runs light tasks in submission order on one daemon thread, logging a task's runtime failure
 * instead of letting it end the worker. awaitIdle queues an empty marker task; because the single
 * thread runs tasks in order, the marker finishes only after every earlier task.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Runs light tasks one after the other on a background thread; a failure is logged. */
public final class LightTaskManager {

    private static final Log LOG = LogFactory.getLog(LightTaskManager.class);
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "light-task");
        t.setDaemon(true);
        return t;
    });

    private LightTaskManager() {
    }

    public static void submit(LightTask task) {
        POOL.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; the id identifies the failed task in the log.
                LOG.error("light task " + task.getId() + " failed", e);
            }
        });
    }

    /** Waits until the tasks submitted so far have run, at most the given time; false if they still run. */
    public static boolean awaitIdle(long timeoutMillis) {
        try {
            POOL.submit(() -> { }).get(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
            return true;
        } catch (java.util.concurrent.TimeoutException e) {
            return false;
        } catch (java.util.concurrent.ExecutionException e) {
            // An empty marker task cannot fail in practice; if it somehow does, it has still run,
            // so earlier tasks are done.
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
