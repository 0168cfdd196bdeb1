/*
 * A script function that finds a data copy start scheme by its number, creates an event-type
 * execution for it with the optional parameter map, starts that execution, and returns its id.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * StartEventDataCopy(triggerNumber[, params]): runs the start scheme of a data copy as an event
 * with the run's parameters; gives the id of the execution.
 */
public class StartEventDataCopy implements NativeFunction {

    @Override
    public String name() {
        return "StartEventDataCopy";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length == 0 || args[0] == null) {
            throw new IllegalArgumentException("StartEventDataCopy: the start scheme number is missing.");
        }
        // This lookup fetches only the id. The scheme is then loaded in full by that id for
        // DataCopyTask.create.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "id",
                new QFilter[] {new QFilter("number", "=", String.valueOf(args[0]))});
        if (trigger == null) {
            throw new IscBizException("Start scheme " + args[0] + " does not exist.");
        }
        // A second argument that is not a map is not used, and null is passed instead.
        DynamicObject execution = DataCopyTask.create(BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "isc_data_copy_trigger"),
                args.length > 1 && args[1] instanceof Map ? (Map<String, Object>) args[1] : null, DataCopyTask.InitType.EVENT);
        DataCopyTask.start(execution);
        // The id returned is that of the execution that was just created and started.
        return execution.getPkValue();
    }
}
