/*
 * Runs network checks on a fixed pool of four daemon threads shared by all callers. Further checks
 * wait in the queue for a free thread, and the threads do not keep the JVM alive.
 */
package kd.isc.iscb.platform.core.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs network checks in the background, a few at a time. */
public final class CheckNetworkThreadPool {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "isc-check-network");
        t.setDaemon(true);
        return t;
    });

    private CheckNetworkThreadPool() {
    }

    public static void start(Runnable check) {
        POOL.execute(check);
    }
}
