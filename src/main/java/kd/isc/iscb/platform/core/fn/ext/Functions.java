/*
 * Keeps a one-way ready flag: init sets it under the class lock, and isReady reads the volatile
 * field without locking.
 */
package kd.isc.iscb.platform.core.fn.ext;

/**
 * The functions scripts may call besides the script engine's own. This build adds none; init
 * only marks them ready, once.
 */
public final class Functions {
    private static volatile boolean ready;

    private Functions() {
    }

    public static synchronized void init() {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }
}
