// Stand-in for the data flow engine (cloud "isc", app "iscx"), which is not part of this project:
// it starts the data flow (iscx_data_flow) of a data flow trigger with parameters of that data
// flow; no data flow works here, so a run is answered as done. See README, "Stand-ins".
package standin.dataflow;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataFlowService {
    private static final AtomicLong RUNS = new AtomicLong();

    /** Starts the trigger's data flow: {id, trigger, data_flow (number), state, params}. */
    public Map<String, Object> start(long triggerId, Map<String, Object> params) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
        DynamicObject flow = trigger == null || trigger.get("data_flow.id") == null ? null
                : BusinessDataServiceHelper.loadSingle(trigger.get("data_flow.id"), "iscx_data_flow");
        if (flow == null) {
            throw new IllegalArgumentException("data flow trigger " + triggerId + " does not exist or names no data flow");
        }
        for (String name : params.keySet()) {
            boolean known = false;
            for (DynamicObject p : flow.getDynamicObjectCollection("params")) {
                known |= name.equals(p.getString("param_name"));
            }
            if (!known) {
                throw new IllegalArgumentException("data flow " + flow.getString("number") + " has no parameter " + name);
            }
        }
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("id", RUNS.incrementAndGet());
        run.put("trigger", trigger.getString("number"));
        run.put("data_flow", flow.getString("number"));
        run.put("state", "Complete");
        run.put("params", new LinkedHashMap<>(params));
        return run;
    }
}
