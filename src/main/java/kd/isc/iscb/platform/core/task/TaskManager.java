/*
 * Hands Runnables to a fixed pool of four daemon threads and returns their Future, which the
 * caller can wait on or cancel; tasks beyond four wait in the executor's unbounded queue.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs short background tasks of the platform on a few daemon threads of this process. */
public final class TaskManager {

    private static final AtomicInteger NO = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        // The shared counter numbers threads isc-task-1, isc-task-2 and so on as the pool creates
        // them.
        Thread t = new Thread(r, "isc-task-" + NO.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private TaskManager() {
    }

    public static Future<?> submit(Runnable task) {
        return POOL.submit(task);
    }
}
