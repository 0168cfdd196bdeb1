/*
 * Keeps a per-thread debug switch and a process-wide set of execution numbers marked while that
 * switch was on. The set is shared by all threads, so a number marked in one thread reads as
 * debugged from any other.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Debug mode of data copy runs: while it is set in a thread, each execution numbered there is
 * marked as debugged (isDebug gives true for its number).
 */
public final class DataCopyDebugger {

    /**
     * An unset value counts as off, because isDebugging compares against Boolean.TRUE.
     */
    private static final ThreadLocal<Boolean> DEBUG = new ThreadLocal<>();
    private static final Set<String> DEBUGGED = ConcurrentHashMap.newKeySet();

    private DataCopyDebugger() {
    }

    public static void setDebug(boolean debug) {
        DEBUG.set(debug);
    }

    public static void unsetDebug() {
        DEBUG.remove();
    }

    public static boolean isDebugging() {
        return Boolean.TRUE.equals(DEBUG.get());
    }

    /** Marks the execution number as debugged when debug mode is set in this thread. */
    public static void mark(String executionNumber) {
        if (isDebugging() && executionNumber != null) {
            DEBUGGED.add(executionNumber);
        }
    }

    public static boolean isDebug(String executionNumber) {
        return executionNumber != null && DEBUGGED.contains(executionNumber);
    }
}
