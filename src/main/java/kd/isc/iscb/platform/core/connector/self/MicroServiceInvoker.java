/*
 * A script function that calls any app service. The first four arguments name the service and
 * method, and every later argument becomes one of that method's parameters. The invoke method is
 * shared with invokeMicroService2.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * invokeMicroService(cloudId, appId, serviceName, methodName, args...): calls a service of the
 * platform's apps and gives its result.
 */
public class MicroServiceInvoker implements NativeFunction {

    @Override
    public String name() {
        return "invokeMicroService";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The parameters are the arguments from index 4 on; for example, 6 arguments give 2
        // parameters. With fewer than four arguments the range is empty, and invoke then rejects
        // the call.
        return invoke(name(), args, Arrays.copyOfRange(args, Math.min(4, args.length), args.length));
    }

    static Object invoke(String name, Object[] args, Object[] params) {
        // The check sits here so that each script function reports the missing names under its own
        // name.
        if (args.length < 4) {
            throw new IllegalArgumentException(name + ": cloudId, appId, serviceName and methodName are needed.");
        }
        return DispatchServiceHelper.invokeBizService(String.valueOf(args[0]), String.valueOf(args[1]),
                String.valueOf(args[2]), String.valueOf(args[3]), params);
    }
}
