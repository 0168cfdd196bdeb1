// Stand-in for the planning system's collection-task service (cloud "epm", app "epdm"), which can't
// be had here: it runs the collection tasks kept as records of the entity epdm_etl_task (a released
// one, status 2) with values of their parameters; no data is collected here, so a run is answered
// as done. See README, "Stand-ins".
package standin.epm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EtlTaskService {
    private static final AtomicLong RUNS = new AtomicLong();

    /**
     * Runs the task with this number: {id, number, state, params}, the given values over the task's
     * own (param_value), by parameter number.
     */
    public Map<String, Object> execute(String number, Map<String, Object> params) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle("epdm_etl_task", "id,status,params",
                new QFilter[]{new QFilter("number", "=", number)});
        if (task == null || !"2".equals(task.getString("status"))) {
            throw new IllegalArgumentException("collection task " + number + " does not exist or is not released");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicObject p : task.getDynamicObjectCollection("params")) {
            values.put(p.getString("param_number"), p.get("param_value"));
        }
        values.putAll(params);
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("id", RUNS.incrementAndGet());
        run.put("number", number);
        run.put("state", "done");
        run.put("params", values);
        return run;
    }
}
