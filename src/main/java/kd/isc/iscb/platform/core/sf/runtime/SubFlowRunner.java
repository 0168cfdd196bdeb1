/*
 * Starts a sub-flow instance for a caller's node and joins its result back. run either finishes at
 * once, when the instance completed and its outputs were copied, or it parks the caller's node as
 * a SubFlow wait. In that case WaitingNodes.returned later calls returned, which checks the ended
 * state and then copies the outputs or fails the node. check and output serve both paths, so an
 * immediate and a delayed ending leave the same variables.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.script.Script;

/**
 * A sub-flow node: the newest release of the flow its resource alias names runs as its own
 * instance; its inputs are the node's constants or expressions over the caller's variables, and
 * its outputs are copied back into the caller's variables the node names.
 */
final class SubFlowRunner {
    private SubFlowRunner() {
    }

    /**
     * Runs the sub-flow; true when its instance waits: the caller's node then waits for it (a wait of
     * node type SubFlow) and goes on when it ends (returned).
     */
    @SuppressWarnings("unchecked")
    static boolean run(ProcessRuntime rt, String token, Map<String, Object> node, Map<String, Object> vars) {
        String alias = D.s(node.get("sub_flow"));
        long flowId = ServiceFlowParser.getResourceId(rt.flow, alias);
        long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
        // An id of 0 means the sub-flow has no released version, so the node fails before any
        // instance starts.
        if (releasedId == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("子流程%s未发布。",
                    "SubFlowRunner_0", "isc-iscb-platform-core"), alias));
        }
        Flow sub = ServiceFlowParser.getFlow(releasedId);
        Map<String, Object> input = (Map<String, Object>) node.get("input");
        List<Object> args = new ArrayList<>();
        // Arguments are positional: one per input variable the sub-flow declares, in its order,
        // and a variable without an input row gets null.
        for (Variable v : sub.getInputVariables()) {
            Map<String, Object> line = input == null ? null : (Map<String, Object>) input.get(v.getName());
            String fixed = line == null ? null : D.s(line.get("fixed"));
            String expr = line == null ? null : D.s(line.get("value"));
            // A fixed value wins over the expression, which is evaluated against the caller's live
            // variables.
            args.add(fixed != null ? fixed : expr == null ? null : Script.compileSimpleScript(expr).eval(vars));
        }
        long inst = ProcessRunner.start(releasedId, args.toArray(), null);
        // the act of the flow's node names its instance, which the monitor opens from the node
        Map<String, Object> act = rt.actOf(node);
        if (act != null) {
            act.put("subProcInstId", inst);
        }
        FlowRuntime result = ProcessRuntime.loadRuntime(inst);
        // The state is read from the stored record, which is what the sub-flow's own run saved.
        String state = ProcessRuntime.getProcessObj(result).getString("state");
        // A waiting sub-flow makes the caller's node wait under its token, keyed to this instance;
        // the true result tells the caller that this node has not finished.
        if (ProcessState.Waiting.name().equals(state)) {
            WaitingNodes.waitFor(rt, token, node, inst);
            return true;
        }
        // Any state other than Complete, such as Failed or Terminated, throws, and the message
        // carries the instance id and its state.
        check(inst, state);
        output(node, result, vars);
        return false;
    }

    /**
     * The sub-flow's instance the caller's node waited for ended: the node gets its outputs and the
     * caller goes on, or the node fails when the instance did not complete.
     */
    static void returned(ProcessRuntime caller, String token, long inst, String state, long waited) {
        try {
            check(inst, state);
            // The node map is looked up by token, because the caller was reloaded from storage and
            // has no node map at hand.
            output(ProcessRunner.nodeOf(caller, token), ProcessRuntime.loadRuntime(inst), caller.vars);
        } catch (RuntimeException e) {
            ProcessRunner.failAt(caller, token, e, waited);
            return;
        }
        // There is no event record to store, so no variable name and no record are passed.
        ProcessRunner.wake(caller, token, null, null, waited);
    }

    private static void check(long inst, String state) {
        if (!ProcessState.Complete.name().equals(state)) {
            throw new IscBizException(String.format(ResManager.loadKDString("子流程实例%1$s的状态为%2$s。",
                    "SubFlowRunner_1", "isc-iscb-platform-core"), inst, state));
        }
    }

    @SuppressWarnings("unchecked")
    private static void output(Map<String, Object> node, FlowRuntime result, Map<String, Object> vars) {
        // Output rows are keyed by the sub-flow's variable, and each row's value names the
        // caller's variable: the row "total" → {value: "sum"} puts result.get("total") into "sum".
        // A row without a target is skipped.
        Map<String, Object> output = (Map<String, Object>) node.get("output");
        if (output != null) {
            for (Map.Entry<String, Object> e : output.entrySet()) {
                String target = D.s(((Map<String, Object>) e.getValue()).get("value"));
                if (target != null) {
                    vars.put(target, result.get(e.getKey()));
                }
            }
        }
    }
}
