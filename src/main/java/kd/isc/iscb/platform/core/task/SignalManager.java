/*
 * Keeps two process-wide concurrent sets of task ids: those running and those asked to cancel. The
 * expected order is registerTask at start, isCancelled checks while working, and unregisterTask at
 * the end. sendCancelSignal marks only an id found in the running set.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cancel signals of running tasks, by task id. A task registers itself while it runs and looks at
 * isCancelled between its steps; a cancel signal for a task that doesn't run is dropped.
 */
public final class SignalManager {

    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();

    private SignalManager() {
    }

    public static void registerTask(String id) {
        RUNNING.add(id);
        // Clears any cancel flag left from an earlier run under the same id, so a new run does not
        // stop at once.
        CANCELLED.remove(id);
    }

    public static void unregisterTask(String id) {
        // Both sets are cleared so a finished id leaves no state behind.
        RUNNING.remove(id);
        CANCELLED.remove(id);
    }

    public static boolean sendCancelSignal(String id) {
        // For an id that is not registered nothing is stored, so a later registerTask under that
        // id starts uncancelled.
        if (RUNNING.contains(id)) {
            CANCELLED.add(id);
            return true;
        }
        return false;
    }

    public static boolean isCancelled(String id) {
        return CANCELLED.contains(id);
    }

    public static boolean isRunning(String id) {
        return RUNNING.contains(id);
    }
}
