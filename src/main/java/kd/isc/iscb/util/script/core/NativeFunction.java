/*
 * Java code that scripts call: found by name(), then run with the context and the arguments.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * A function written in Java that a script calls by its name with arguments.
 */
public interface NativeFunction {

    String name();

    Object call(ScriptContext ctx, Object[] args);
}
