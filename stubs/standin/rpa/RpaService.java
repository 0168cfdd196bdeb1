// Stand-in for the RPA service (cloud "rpac", app "rpacp"), which can't be had here: it lists the
// RPA processes kept as records of the entity rpa_process and the input parameters of each, and
// takes runs of them (no robot works here: a run is answered as done). Its runs are tasks kept as
// records of the entity rpa_task, which it tells about, with the address of each task's log page on
// the RPA console (setting rpa.console.url). See README, "Stand-ins".
package standin.rpa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Settings;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RpaService {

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
     * Runs a process version on a robot with its parameters, for the current user: the run is kept
     * as a task (rpa_task, status success) and answered {id, number, version, robot, user, status, params}.
     */
    public Map<String, Object> startProcess(String number, String version, String robotId, Map<String, Object> params) {
        if (!QueryServiceHelper.exists("rpa_process", new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", version)})) {
            throw new IllegalArgumentException("RPA process " + number + " " + version + " does not exist");
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("rpa_task");
        task.set("number", number);
        task.set("version", version);
        task.set("robot", robotId);
        task.set("user", RequestContext.get().getCurrUserId());
        task.set("status", "success");
        SaveServiceHelper.save(new DynamicObject[]{task});
        Map<String, Object> run = info(task);
        run.put("params", new LinkedHashMap<>(params));
        return run;
    }

    /** A task (run) kept: {id, number, version, robot, user, status}. */
    public Map<String, Object> getTaskInfo(String taskId) {
        return info(task(taskId));
    }

    /** The address of a task's log page on the RPA console. */
    public String getTaskLogUrl(String taskId) {
        return Settings.get("rpa.console.url", "") + "task/log?taskId=" + task(taskId).getPkValue();
    }

    private static DynamicObject task(String taskId) {
        DynamicObject task = taskId == null || !taskId.matches("\\d{1,18}") ? null
                : BusinessDataServiceHelper.loadSingle("rpa_task", "id,number,version,robot,user,status",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        if (task == null) {
            throw new IllegalArgumentException("RPA task " + taskId + " does not exist");
        }
        return task;
    }

    private static Map<String, Object> info(DynamicObject task) {
        Map<String, Object> info = new LinkedHashMap<>();
        for (String field : new String[]{"id", "number", "version", "robot", "user", "status"}) {
            info.put(field, task.get(field));
        }
        return info;
    }
}
