/*
 * Script function that runs an action on a flow resource. call() checks the arguments, and
 * invoke() picks a branch from the category name plus the action. A service flow starts through
 * its newest release and the engine. A data copy start scheme creates an execution record and
 * starts it. A data source returns a connection.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Arrays;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * $action(resource, action, args...): an action of a resource the script depends on: "connect" a
 * data source (its connection), "start" a service flow (with its input values; the process
 * instance id) or a data copy start scheme (with the run's parameters; the execution id).
 */
public class InvokeAction implements NativeFunction {

    @Override
    public String name() {
        return "$action";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Fewer than two arguments, or a first argument that is not a Resource, are rejected
        // before any dispatch.
        if (args.length < 2 || !(args[0] instanceof Resource)) {
            throw new IllegalArgumentException(name() + ": a resource and an action are needed.");
        }
        // Arguments after the action are passed on; for example, $action(r, "start", 1, 2) passes
        // {1, 2}, and a call with exactly two arguments passes an empty array.
        return invoke((Resource) args[0], String.valueOf(args[1]), Arrays.copyOfRange(args, 2, args.length));
    }

    @SuppressWarnings("unchecked")
    static Object invoke(Resource res, String action, Object[] args) {
        // The switch key joins the enum name and the action with a dot, for example
        // "ISC_SERVICE_FLOW.start", so action names must match case exactly.
        switch (res.getCategory().name() + "." + action) {
            case "ISC_DATA_SOURCE.connect":
                return DataSourceResource.getConnection(res);
            case "ISC_SERVICE_FLOW.start":
                // The resource id names the designed flow, and its newest release is what starts;
                // 0 means it was never released.
                long released = ServiceFlowParser.findReleasedFlowId(res.getId());
                if (released == 0) {
                    throw new IscBizException("Service flow " + res.name() + " is not released.");
                }
                // The remaining arguments become the flow's input values; no context or properties
                // are passed.
                return ServiceFlowEngine.createAndStart(released, args, null, null);
            case "ISC_DATA_COPY_TRIGGER.start":
                DynamicObject execution = DataCopyTask.create(BusinessDataServiceHelper.loadSingle(res.getId(), "isc_data_copy_trigger"),
                        args.length > 0 && args[0] instanceof Map ? (Map<String, Object>) args[0] : null, DataCopyTask.InitType.EVENT);
                DataCopyTask.start(execution);
                return execution.getPkValue();
            default:
                // Any other pair of category and action, including a known action on the wrong
                // category, is rejected.
                throw new IscBizException("The resource " + res.name() + " (" + res.getCategory() + ") has no action " + action + ".");
        }
    }
}
