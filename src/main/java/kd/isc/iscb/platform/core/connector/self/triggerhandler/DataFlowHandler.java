/*
 * Resolves a data flow trigger to the data flow it starts, and lists that flow's parameters.
 * getDataFlowParam goes through getDataFlowDefineId, so both methods fail in the same way when the
 * trigger is gone or names no flow. Either failure throws a localized IscBizException that carries
 * the trigger id.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** Data flow triggers (iscx_data_flow_trigger): the data flow (iscx_data_flow) each starts and its parameters. */
public final class DataFlowHandler {
    private DataFlowHandler() {
    }

    /** The data flow the trigger starts; an error when the trigger is gone or names none. */
    public static long getDataFlowDefineId(long triggerId) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
        // A missing trigger and an empty data_flow reference both come out as 0.
        long id = trigger == null ? 0 : D.l(trigger.get("data_flow.id"));
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据流触发器(id=%s)不存在或未指定数据流。",
                    "DataFlowHandler_0", "isc-iscb-platform-core"), triggerId));
        }
        return id;
    }

    /** The parameters of the data flow the trigger starts, in order. */
    public static List<IscApiParam.Field> getDataFlowParam(long triggerId) {
        // Loads the whole flow record in order to read its params entries.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(getDataFlowDefineId(triggerId), "iscx_data_flow");
        List<IscApiParam.Field> fields = new ArrayList<>();
        for (DynamicObject p : flow.getDynamicObjectCollection("params")) {
            // Makes one field per entry, in entry order, from the entry's name, data type and
            // title, in that order.
            fields.add(new IscApiParam.Field(p.getString("param_name"), p.getString("data_type"), p.getString("param_title")));
        }
        return fields;
    }
}
