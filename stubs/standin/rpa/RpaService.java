// Stand-in for the RPA service (cloud "rpac", app "rpacp"), which can't be had here: it lists the
// RPA processes kept as records of the entity rpa_process and the input parameters of each, and
// takes runs of them (no robot works here: a run is kept in the process and answered as done).
// See README, "Stand-ins".
package standin.rpa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RpaService {
    private static final AtomicLong RUNS = new AtomicLong();

    /** The processes the user may run: {id, number, name, version}, by number. */
    public List<Map<String, Object>> getProcessList(Object userId, Object unused) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject p : QueryServiceHelper.query("rpa_process", "id,number,name,version", null, "number")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", String.valueOf(p.get("id")));
            row.put("number", p.get("number"));
            row.put("name", p.get("name"));
            row.put("version", p.get("version"));
            list.add(row);
        }
        return list;
    }

    /** The input parameters of a process version: {Name, Desc, Type, IsEmpty, Value, procVer}. */
    public List<Map<String, Object>> getProcessParms(String number, String version) {
        DynamicObject p = BusinessDataServiceHelper.loadSingle("rpa_process", "id,params",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", version)});
        if (p == null) {
            throw new IllegalArgumentException("RPA process " + number + " " + version + " does not exist");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject r : p.getDynamicObjectCollection("params")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Name", r.get("param_name"));
            row.put("Desc", r.get("param_desc"));
            row.put("Type", r.get("param_type"));
            row.put("IsEmpty", r.get("is_empty"));
            row.put("Value", r.get("param_value"));
            row.put("procVer", r.get("proc_var"));
            list.add(row);
        }
        return list;
    }

    /**
     * Runs a process version on a robot with its parameters, for the current user: {id, number,
     * version, robot, user, state, params}.
     */
    public Map<String, Object> startProcess(String number, String version, String robotId, Map<String, Object> params) {
        if (!QueryServiceHelper.exists("rpa_process", new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", version)})) {
            throw new IllegalArgumentException("RPA process " + number + " " + version + " does not exist");
        }
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("id", RUNS.incrementAndGet());
        run.put("number", number);
        run.put("version", version);
        run.put("robot", robotId);
        run.put("user", RequestContext.get().getCurrUserId());
        run.put("state", "Completed");
        run.put("params", new LinkedHashMap<>(params));
        return run;
    }
}
