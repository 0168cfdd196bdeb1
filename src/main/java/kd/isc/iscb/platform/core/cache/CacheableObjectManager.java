/*
 * Holds the clear actions that in-process caches register and runs them all, in registration
 * order, when clearCache is called.
 */
package kd.isc.iscb.platform.core.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process caches of the platform's objects: each registers how it is emptied, and
 * clearCache empties them all (after their records changed underneath, e.g. licence states).
 */
public final class CacheableObjectManager {

    /**
     * Copy-on-write, so clearCache can iterate while another thread registers. An action
     * registered twice runs twice, and one that throws stops the actions after it.
     */
    private static final List<Runnable> CACHES = new CopyOnWriteArrayList<>();

    private CacheableObjectManager() {
    }

    public static void register(Runnable clear) {
        CACHES.add(clear);
    }

    public static void clearCache() {
        for (Runnable c : CACHES) {
            c.run();
        }
    }
}
