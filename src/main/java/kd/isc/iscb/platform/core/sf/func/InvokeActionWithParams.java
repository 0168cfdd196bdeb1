/*
 * Script function $action2, a variant of $action that takes the action's arguments as one list. It
 * checks its arguments, then passes the resource, the action name and the list's elements to
 * InvokeAction.invoke.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.util.script.core.NativeFunction;

/** $action2(resource, action, [args]): as $action, the action's arguments given as one list. */
public class InvokeActionWithParams implements NativeFunction {

    @Override
    public String name() {
        return "$action2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // At least a resource and an action are required, and a first argument of any other type
        // fails before anything runs.
        if (args.length < 2 || !(args[0] instanceof Resource)) {
            throw new IllegalArgumentException(name() + ": a resource and an action are needed.");
        }
        // A missing third argument, or one that is not a List, gives the action an empty argument
        // array.
        Object params = args.length > 2 ? args[2] : null;
        return InvokeAction.invoke((Resource) args[0], String.valueOf(args[1]),
                params instanceof List ? ((List<?>) params).toArray() : new Object[0]);
    }
}
