/*
 * A script function that takes the service method's parameters as one list in the fifth argument
 * and hands them to MicroServiceInvoker.invoke.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * invokeMicroService2(cloudId, appId, serviceName, methodName, [args]): as invokeMicroService, the
 * method's arguments given as one list.
 */
public class MicroServiceInvoker2 implements NativeFunction {

    @Override
    public String name() {
        return "invokeMicroService2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object params = args.length > 4 ? args[4] : null;
        // If the fifth argument is missing or is not a list, the method gets no parameters.
        // Arguments after the fifth are not used.
        return MicroServiceInvoker.invoke(name(), args, params instanceof List ? ((List<?>) params).toArray() : new Object[0]);
    }
}
