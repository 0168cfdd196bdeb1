/*
 * Connects the script engine's Debugger callbacks to ScriptDebugCache. isOn asks whether a session
 * stops this user's work. stop either logs a line that is not a breakpoint or pauses at one, then
 * writes the user's edits of breakpoint lines back into the program. prepare gives a tracked
 * flow's script the work's name and a first breakpoint when stepInto was set on the thread.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Debugger;
import kd.isc.iscb.util.script.core.Program;

/**
 * Coordinates debugged work with the debugger forms: whether the current user's work should stop
 * at breakpoints now, and the stops of scripts at the breakpoint lines of their programs.
 */
public final class ScriptDebugCoordinator {
    private ScriptDebugCoordinator() {
    }

    public static boolean shouldStop() {
        return ScriptDebugCache.isDebugging();
    }

    /** Stops a script at a breakpoint line until it is resumed; the user's attach and detach there stay with the program. */
    static final Debugger DEBUGGER = new Debugger() {
        @Override
        public boolean isOn() {
            return shouldStop();
        }

        @Override
        public void stop(Program program, int line, Map<String, Object> vars) {
            Set<Integer> breakpoints = program.getBreakpoints();
            List<String> text = new ArrayList<>();
            // Lines are read from 1 through lineCount, so the joined text lines up with the line
            // numbers the debugger forms show.
            for (int i = 1; i <= program.getScriptReader().lineCount(); i++) {
                text.add(program.getScriptReader().getLine(i));
            }
            if (!breakpoints.contains(line)) {
                // a line run through is logged with the variables it saw
                ScriptDebugCache.log(program.getName(), String.join("\n", text), line,
                        kd.isc.iscb.util.misc.Json.toString(new java.util.TreeMap<>(vars)));
                return;
            }
            // A copy of the program's breakpoints that pause keeps in the Breakpoint, so attach
            // and detach during the pause edit this list.
            List<Integer> lines = new ArrayList<>(breakpoints);
            Map<String, Object> meta = new HashMap<>();
            meta.put("type", "LifeScript");
            meta.put("vars", new HashMap<>(vars));
            ScriptDebugCache.pause(program.getName(), String.join("\n", text), line, vars, lines, meta);
            // After the pause, the program's breakpoints are replaced by the edited list under the
            // lock that getBreakpointInfo also takes.
            synchronized (lines) {
                breakpoints.clear();
                breakpoints.addAll(lines);
            }
        }
    };

    /**
     * Per thread and not inherited; a value set here stays until stepInto is called again.
     */
    private static final ThreadLocal<Boolean> STEP_INTO = new ThreadLocal<>();

    /** Whether debugged work steps into the scripts of what it runs next (it stopped there before). */
    public static void stepInto(boolean on) {
        STEP_INTO.set(on);
    }

    /**
     * A script that debugged work (a debugged flow run) runs where it steps into scripts: it goes by
     * the work's name and stops at its first line of code, where the user may attach more lines.
     */
    public static void prepare(Script script, String program) {
        if (!ScriptDebugCache.isTracked() || !Boolean.TRUE.equals(STEP_INTO.get()) || !shouldStop()) {
            return;
        }
        Program p = script.getProgram();
        p.setName(program);
        // The loop ends at the first line for which attachBreakpoint returns true, so at most one
        // breakpoint is added.
        for (int i = 1; i <= p.getScriptReader().lineCount(); i++) {
            if (p.attachBreakpoint(i)) {
                break;
            }
        }
    }
}
