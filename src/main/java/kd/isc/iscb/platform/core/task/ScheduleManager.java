/*
 * Runs tasks on a shared pool of two daemon threads, all named isc-daemon, either at once or after
 * a delay in seconds; both submit forms go through the delayed one. A task's RuntimeException is
 * logged with the task's id rather than being kept unseen inside the scheduled future.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Runs daemon tasks in the background, now or after a delay in seconds. */
public final class ScheduleManager {
    private static final Log LOG = LogFactory.getLog(ScheduleManager.class);
    /**
     * Daemon threads do not keep the JVM from exiting, so delayed tasks still waiting at shutdown
     * may never run.
     */
    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "isc-daemon");
        t.setDaemon(true);
        return t;
    });

    private ScheduleManager() {
    }

    public static void submit(DaemonTask task) {
        submit(task, 0);
    }

    public static void submit(DaemonTask task, int delaySeconds) {
        // A negative delay is raised to 0, so submit(task, -5) runs like submit(task); errors
        // other than RuntimeException are not caught here.
        POOL.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.warn("Daemon task " + task.getId() + " failed.", e);
            }
        }, Math.max(delaySeconds, 0), TimeUnit.SECONDS);
    }
}
