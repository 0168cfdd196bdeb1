/*
 * Starts a data flow from a service flow node. The trigger id comes from DataFlowInvokeParser and
 * parameters are valued from the node's rows. The start is then dispatched to the iscx
 * DataFlowService, and its return value is stored in the state variable if one is set.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.n.DataFlowInvokeParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The data flow call node: the data flow engine (iscx) starts the data flow of the trigger the
 * node's resource names, with the node's parameters (an expression over the flow's variables, else
 * the constant); the run it reports goes into the state variable.
 */
final class DataFlowInvokeNode {
    private DataFlowInvokeNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        long triggerId = DataFlowInvokeParser.parse(rt.flow, node).getDataFlowTriggerId();
        // A zero trigger id means the data_flow alias is not a resource of this flow.
        if (triggerId == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据流%s不是流程的资源。",
                    "DataFlowInvokeNode_0", "isc-iscb-platform-core"), DataFlowInvokeParser.getDataFlowAlias(node)));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        Object rows = node.get("params");
        for (Map<String, Object> row : rows instanceof List ? (List<Map<String, Object>>) rows : Collections.<Map<String, Object>>emptyList()) {
            String expr = D.s(row.get("param_expr"));
            // Here the expression takes precedence and the constant is only the fallback, so a row
            // with both set evaluates the expression.
            params.put(D.s(row.get("param_name")), expr != null ? Script.compileSimpleScript(expr).eval(vars) : D.s(row.get("param_value")));
        }
        Object run = DispatchServiceHelper.invokeBizService("isc", "iscx", "DataFlowService", "start", triggerId, params);
        // state_var holds a combo value as well, so only the alias before the colon names the
        // variable.
        String stateVar = DataFlowInvokeParser.getAlias(D.s(node.get("state_var")));
        if (stateVar != null) {
            vars.put(stateVar, run);
        }
    }
}
