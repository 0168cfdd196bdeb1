package kd.isc.iscb.platform.core.debug;

/**
 * Coordinates debugged work with the debugger forms: whether the current user's work should stop
 * at breakpoints now.
 */
public final class ScriptDebugCoordinator {
    private ScriptDebugCoordinator() {
    }

    public static boolean shouldStop() {
        return ScriptDebugCache.isDebugging();
    }
}
