/*
 * Starts one RPA run for a flow node: it evaluates the node's input rows into parameters, calls
 * the remote service under the proxy user's context when one is set, puts back the caller's
 * context afterwards, and then records the reply.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The RPA node: the RPA service (rpac) runs the version of the process the node names (rpa_flow,
 * version) on its robot, as the proxy user when one is set, with the node's input parameters (a
 * constant, or an expression over the flow's variables; a required one must have a value); the
 * service's reply goes into the output variable, and the id of its task into the node's act
 * (rpa_task_id), from which the monitor asks the service for the task and its log.
 */
final class RpaNode {
    private RpaNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        String process = D.s(node.get("rpa_flow"));
        String robot = D.s(node.get("rpa_robot_id"), D.s(node.get("rpa_robot")));
        // Both the process and the robot are checked before any parameter is evaluated, so a
        // misconfigured node fails without evaluating scripts.
        if (process == null || robot == null) {
            throw new IscBizException(ResManager.loadKDString("RPA节点未指定流程或机器人。", "RpaNode_0", "isc-iscb-platform-core"));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        Object input = node.get("input");
        // A missing or non-map input sends an empty parameter map.
        for (Map.Entry<String, Object> e : (input instanceof Map ? (Map<String, Object>) input : Collections.<String, Object>emptyMap()).entrySet()) {
            Map<String, Object> line = (Map<String, Object>) e.getValue();
            String fixed = D.s(line.get("param_var_fixed"));
            String expr = D.s(line.get("param_var"));
            // A fixed value wins even when an expression is also set; expressions read the live
            // variables, so results written by earlier nodes are visible.
            Object value = fixed != null ? fixed : expr == null ? null : Script.compileSimpleScript(expr).eval(vars);
            // A missing value demanded by param_is_need fails the node before the service is
            // called, so no RPA task is started.
            if (value == null && D.x(line.get("param_is_need"))) {
                throw new IscBizException(String.format(ResManager.loadKDString("RPA流程的必填参数%s没有值。",
                        "RpaNode_1", "isc-iscb-platform-core"), e.getKey()));
            }
            params.put(e.getKey(), value);
        }
        RequestContext current = RequestContext.get();
        String proxyUser = D.s(node.get("proxy_user"));
        // A context is restored only when proxy_user is set, and ctx is non-null exactly then,
        // which the finally block relies on.
        RequestContext ctx = proxyUser == null ? null : ContextUtil.restoreAndGetContext(current, proxyUser);
        Object reply;
        try {
            reply = DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "startProcess",
                    process, D.s(node.get("version")), robot, params);
        } finally {
            // Runs even when the call throws, so the thread does not go on as the proxy user.
            if (ctx != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
        // The act is found by the node map's identity; for a map that is not in the flow, no task
        // id is kept, but the output variable is still set.
        Map<String, Object> act = rt.actOf(node);
        // Only a map reply carries a task id; any other reply leaves the act unchanged.
        if (act != null && reply instanceof Map) {
            act.put("rpa_task_id", D.s(((Map<String, Object>) reply).get("id")));
        }
        String output = D.s(node.get("output"));
        if (output != null) {
            vars.put(output, reply);
        }
    }
}
