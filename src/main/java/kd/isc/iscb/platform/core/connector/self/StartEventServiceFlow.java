/*
 * A script function that finds a service flow by its number and resolves its released version
 * through ServiceFlowParser. It then creates and starts a process for that version, using the
 * remaining arguments as input values, and returns whatever the engine returns.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * StartEventServiceFlow(flowNumber, args...): starts the newest release of the service flow with
 * the values of its input variables; gives the id of the process instance.
 */
public class StartEventServiceFlow implements NativeFunction {

    @Override
    public String name() {
        return "StartEventServiceFlow";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length == 0 || args[0] == null) {
            throw new IllegalArgumentException("StartEventServiceFlow: the flow number is missing.");
        }
        DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "id",
                new QFilter[] {new QFilter("number", "=", String.valueOf(args[0]))});
        // The value 0 stands both for an unknown number and for a flow with no release, so both
        // cases end in the same error.
        long released = flow == null ? 0 : ServiceFlowParser.findReleasedFlowId(D.l(flow.get("id")));
        if (released == 0) {
            throw new IscBizException("Service flow " + args[0] + " is not released.");
        }
        // The arguments after the number are passed by position; for example, ("F01", 5, "x")
        // passes [5, "x"]. The last two engine arguments are passed as null.
        return ServiceFlowEngine.createAndStart(released, Arrays.copyOfRange(args, 1, args.length), null, null);
    }
}
