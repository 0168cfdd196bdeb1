package kd.isc.iscb.util.script.core;

import java.util.Map;

/**
 * What stops scripts at the breakpoint lines of their programs while they are debugged; the
 * debugger's side sets one for all scripts (Script.setDebugger).
 */
public interface Debugger {

    /** Whether the scripts run now (by the current user) stop at their breakpoints. */
    boolean isOn();

    /** A script reached a statement on the line; vars are its variables there. */
    void stop(Program program, int line, Map<String, Object> vars);
}
