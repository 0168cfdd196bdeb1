/*
 * Evaluated against the running script's context whenever a script calls it; the call's arguments
 * play no part.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * A value a script calls by its name: calling it, with whatever arguments, evaluates it in the
 * context of the running script.
 */
public interface Evaluator {

    Object eval(ScriptContext ctx);
}
