/*
 * A read-only script variable found by name(); each read evaluates it against the running script's
 * context.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * A system variable of the scripts: read by its name, its value is evaluated for the running
 * script.
 */
public interface SysVariable {

    String name();

    Object eval(ScriptContext ctx);
}
