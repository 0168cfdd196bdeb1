/*
 * A script function that checks its arguments and passes them in order to the conversion service's
 * push method. It returns that service's result as is.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * IERP_BOTP(sourceEntity, targetEntity, [sourceIds][, ruleId]): pushes the platform's source
 * bills to target bills by its conversion service (bos/botp/ConvertService push) and gives what it
 * returns.
 */
public class BotpServiceInvoker implements NativeFunction {

    @Override
    public String name() {
        return "IERP_BOTP";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The third argument must be a list of source ids. If it is missing or not a list, the
        // call fails here, before any service call.
        if (args.length < 3 || !(args[2] instanceof List)) {
            throw new IllegalArgumentException("IERP_BOTP: the source entity, the target entity and the source ids are needed.");
        }
        // The entity arguments are turned into text. A fourth argument, if present, is passed as
        // the rule id; otherwise null is passed.
        return DispatchServiceHelper.invokeBizService("bos", "botp", "ConvertService", "push", String.valueOf(args[0]),
                String.valueOf(args[1]), args[2], args.length > 3 ? args[3] : null);
    }
}
