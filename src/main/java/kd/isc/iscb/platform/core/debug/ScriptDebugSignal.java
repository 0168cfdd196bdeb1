/*
 * Acts on script work paused at a breakpoint, found by id through ScriptDebugCache; every call
 * does nothing when no work is paused under that id. Resume and the shut-down expression wake the
 * paused thread, other expressions are evaluated on the caller's thread, and breakpoint lines are
 * edited in place.
 */
package kd.isc.iscb.platform.core.debug;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/** What a debugging user sends to paused work: resume, look into it, set or clear line breakpoints. */
public final class ScriptDebugSignal {
    private ScriptDebugSignal() {
    }

    public static void resume(String id) {
        ScriptDebugCache.Breakpoint bp = ScriptDebugCache.breakpoint(id);
        if (bp != null) {
            ScriptDebugCache.wake(bp);
        }
    }

    /** The expression that ends the paused work instead of being evaluated. */
    private static final String SHUT_DOWN = "shut down";

    /**
     * Evaluates the expression over the paused work's variables; the result is kept for it and the
     * debuggers see it on their next poll. "shut down" ends the paused work with an error.
     */
    public static void setExpr(String id, String expr) {
        ScriptDebugCache.Breakpoint bp = ScriptDebugCache.breakpoint(id);
        if (bp == null || expr == null) {
            return;
        }
        if (SHUT_DOWN.equals(expr)) {
            // killed is set before wake, so the woken work already sees it when it goes on.
            bp.killed = true;
            ScriptDebugCache.wake(bp);
            return;
        }
        String result;
        try {
            // The expression runs on a copy of the variables, so assigning a variable leaves the
            // paused work's own map unchanged; a throw turns its message into the result.
            result = D.s(Script.compileSimpleScript(expr).eval(new java.util.LinkedHashMap<>(bp.vars)));
        } catch (RuntimeException e) {
            result = e.getMessage();
        }
        bp.results.put(expr, result == null ? "null" : result);
        ScriptDebugCache.touch();
    }

    /** attach: the line becomes a breakpoint line of the paused script, else it stops being one. */
    public static void setBreakpoint(String id, int line, boolean attach) {
        ScriptDebugCache.Breakpoint bp = ScriptDebugCache.breakpoint(id);
        if (bp != null) {
            synchronized (bp.lines) {
                // Integer.valueOf selects remove(Object), not removal by index; removing first
                // keeps a line from being listed twice.
                bp.lines.remove(Integer.valueOf(line));
                if (attach) {
                    bp.lines.add(line);
                }
            }
        }
    }
}
