/*
 * Runs a collection task of the epm service for a flow node. It reads epm_job_config, requires a
 * task number and builds the parameter map in row order. It then calls EtlTaskService.execute
 * through DispatchServiceHelper and stores the returned value in the variable named by
 * epm_proc_inst_id, when a name is given.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The collection task node: the planning system's collection-task service (epm) runs the task the
 * node names (epm_job_config: epm_job_number) with its parameters (params_config: an expression
 * over the flow's variables, else the fixed value); the run it reports goes into the variable
 * epm_proc_inst_id names.
 */
final class EpmJobNode {
    private EpmJobNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(Map<String, Object> node, Map<String, Object> vars) {
        Object c = node.get("epm_job_config");
        Map<String, Object> config = c instanceof Map ? (Map<String, Object>) c : Collections.<String, Object>emptyMap();
        String number = D.s(config.get("epm_job_number"));
        if (number == null) {
            throw new IscBizException(ResManager.loadKDString("采集任务节点未指定采集任务。", "EpmJobNode_0", "isc-iscb-platform-core"));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        Object rows = config.get("params_config");
        for (Map<String, Object> row : rows instanceof List ? (List<Map<String, Object>>) rows : Collections.<Map<String, Object>>emptyList()) {
            String expr = D.s(row.get("param_var"));
            // Each param_var is compiled and evaluated against the flow variables at run time, and
            // rows with no expression pass fixed_value. A later row with the same param_number
            // overwrites an earlier one.
            params.put(D.s(row.get("param_number")), expr != null ? Script.compileSimpleScript(expr).eval(vars) : row.get("fixed_value"));
        }
        Object run = DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskService", "execute", number, params);
        String var = D.s(config.get("epm_proc_inst_id"));
        if (var != null) {
            vars.put(var, run);
        }
    }
}
