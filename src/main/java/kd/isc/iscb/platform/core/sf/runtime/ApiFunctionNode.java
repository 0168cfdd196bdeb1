/*
 * Runs the function node. The func alias is resolved to a resource id, each input is valued, the
 * API is invoked according to its kind, and fields of the result are written back into the flow
 * variables. vars is read for all inputs before any output is written, so input expressions see
 * the variables as they were before this node.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The function node: the API a flow resource names (func) runs with the node's inputs, each a
 * fixed value or an expression over the flow's variables; the result's fields go into the
 * variables its outputs name. Script APIs run their script; open APIs call the platform's open API
 * their service names; other kinds of API cannot run here.
 */
final class ApiFunctionNode {
    private ApiFunctionNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        String alias = D.s(node.get("func"));
        long id = ServiceFlowParser.getResourceId(rt.flow, alias);
        // An id of 0 means the alias is not among the flow's resources, so nothing runs.
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("节点的函数%s不是流程的资源。",
                    "ApiFunctionNode_0", "isc-iscb-platform-core"), alias));
        }
        String type = D.s(node.get("func_type"));
        // Only script APIs and external APIs pass. The check comes before any input is evaluated,
        // so an unsupported kind never runs an input expression.
        if (!ScriptApiMeta.ENTITY.equals(type) && !ExternalApiMeta.ENTITY.equals(type)) {
            throw new IscBizException(String.format(ResManager.loadKDString("%s类型的函数在本环境中不能运行。",
                    "ApiFunctionNode_1", "isc-iscb-platform-core"), node.get("func_type")));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map(node.get("input")).entrySet()) {
            Map<String, Object> line = (Map<String, Object>) e.getValue();
            String fixed = D.s(line.get("fixed_value"));
            String expr = D.s(line.get("var_value"));
            // A non-null fixed value wins over the expression and is passed as text; with neither
            // set, the input is null. For example, fixed_value "10" gives "10" even when var_value
            // is set.
            data.put(e.getKey(), fixed != null ? fixed : expr == null ? null : Script.compileSimpleScript(expr).eval(vars));
        }
        Object result = ScriptApiMeta.ENTITY.equals(type) ? ScriptApiMeta.get(id).invoke(data, null)
                : ExternalApiMeta.get(id).invoke(data);
        for (Map.Entry<String, Object> e : map(node.get("output")).entrySet()) {
            String target = D.s(((Map<String, Object>) e.getValue()).get("var_value"));
            if (target != null) {
                // Output keys name fields of the result. A non-map result or a missing field sets
                // the target variable to null instead of leaving it untouched, and outputs without
                // var_value are skipped.
                vars.put(target, result instanceof Map ? ((Map<?, ?>) result).get(e.getKey()) : null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        // A missing or non-map input or output section counts as empty instead of failing.
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }
}
