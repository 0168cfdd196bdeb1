/*
 * Drives service flow instances over one ProcessRuntime: tokens is the deque of node tokens still
 * to run, vars holds the flow's variables, acts holds per-node counters, trans holds per-link
 * counts, and proc is the stored instance record. start, resume, wake and failAt all end in run,
 * which loops until the deque is empty. Inside that loop, completed and stopped decide which
 * tokens come next, and finish writes the final state. Nodes of a block share the same deque under
 * a "block/" prefix, so parent, busy and leave work by string prefix alone. The runtime is saved
 * after each node, so a stored instance can be loaded and continued.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * Runs a process instance: takes the next node to run, runs it, and follows the links leaving it
 * whose condition holds (normal links after success, error links after a failure, with the error
 * in $error). A failure no error link takes suspends the instance (Failed) at that node; resume
 * runs it again. A waiting node ends its branch until its wait ends (WaitingNodes); an instance
 * whose branches all ended with a wait open is Waiting. A block's (or loop block's) diagram runs
 * within the run, its nodes named "block/node", and the block goes on along its links once nothing
 * of its run is left. Each node run is logged (isc_sf_proc_log) and counted in the instance's acts.
 */
public final class ProcessRunner {
    private static final Log LOG = LogFactory.getLog(ProcessRunner.class);

    private ProcessRunner() {
    }

    /** Creates an instance of the release, sets its inputs in order and runs it. */
    public static long start(long releasedId, Object[] args, Map<String, Object> properties) {
        Flow flow = ServiceFlowParser.getFlow(releasedId);
        // The record is saved once up front to obtain its primary key, which the number then uses:
        // flow number F and key 42 give "F-42".
        DynamicObject proc = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        proc.set("flow", releasedId);
        proc.set("state", ProcessState.Created.name());
        proc.set("creator", RequestContext.get().getCurrUserId());
        proc.set("created_time", now);
        proc.set("debug", properties == null ? null : D.s(properties.get("#DEBUG")));
        SaveServiceHelper.save(new DynamicObject[]{proc});
        proc.set("number", flow.getAttribute("number") + "-" + proc.getPkValue());
        ProcessRuntime rt = new ProcessRuntime(proc, flow);
        // Variables are filled in three layers, each overwriting the last: initial values, then
        // positional arguments, then the #VARIABLES map.
        for (Variable v : flow.getVariables().values()) {
            rt.vars.put(v.getName(), typed(v, v.getInitValue()));
        }
        List<? extends Variable> inputs = flow.getInputVariables();
        // Arguments beyond the declared inputs are ignored, and inputs without an argument keep
        // their initial value.
        for (int i = 0; args != null && i < args.length && i < inputs.size(); i++) {
            rt.vars.put(inputs.get(i).getName(), typed(inputs.get(i), args[i]));
        }
        Object preset = properties == null ? null : properties.get("#VARIABLES");
        if (preset instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) preset).entrySet()) {
                // Preset entries count only for variables the flow declares, and their values are
                // stored as given, without typed conversion.
                if (flow.getVariable(D.s(e.getKey())) != null) {
                    rt.vars.put(D.s(e.getKey()), e.getValue());
                }
            }
        }
        // The start node is the only first token; every later token comes from a followed link.
        rt.tokens.add(ServiceFlowParser.getStartNodeId(flow));
        if (debugged(rt)) {
            // a debugged run stops at its nodes, so it runs in the background while the user steps it
            rt.setState(ProcessState.Running);
            rt.save();
            final String id = D.s(proc.getPkValue());
            // The debug cache's running flag is raised here and lowered only in the task's finally
            // block, so it spans exactly the background run.
            ScriptDebugCache.running(true);
            ScheduleManager.submit(new DaemonTask() {
                @Override
                public String getId() {
                    return "sf-debug-" + id;
                }

                @Override
                public void run() {
                    ScriptDebugCache.tracked();
                    try {
                        ProcessRunner.run(rt);
                    } finally {
                        ScriptDebugCache.running(false);
                    }
                }
            });
        } else if (properties != null && D.x(properties.get("#ASYNC"))) {
            // an asynchronous start: the caller has the instance at once, the run goes on in the background
            rt.setState(ProcessState.Running);
            rt.save();
            final String id = D.s(proc.getPkValue());
            LightTaskManager.submit(new LightTask() {
                @Override
                public String getId() {
                    return "sf-async-" + id;
                }

                @Override
                public void run() {
                    ProcessRunner.run(rt);
                }
            });
        } else {
            run(rt);
        }
        // After a synchronous run the instance has already finished or stopped; in the two
        // background cases it may still be running.
        return D.l(proc.getPkValue());
    }

    /** A value given as text (an initial value, a manual start's value) of a simple-typed variable as a value of its type. */
    @SuppressWarnings("unchecked")
    private static Object typed(Variable v, Object value) {
        Object define = v.getAttribute("define");
        String type = define instanceof Map ? D.s(((Map<String, Object>) define).get("type"), "") : "";
        // Non-text values and blank text are returned unchanged, so conversion applies only to
        // non-blank strings.
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            return value;
        }
        String text = ((String) value).trim();
        // The type match ignores case: type "int" with " 42 " gives Long 42, "number" with "1.5"
        // gives Double 1.5, and an unknown type returns the untrimmed text. Text that does not
        // parse throws NumberFormatException out to the caller.
        switch (type.toUpperCase()) {
            case "INTEGER":
            case "INT":
            case "LONG":
                return Long.valueOf(text);
            case "DECIMAL":
            case "DOUBLE":
            case "FLOAT":
            case "NUMBER":
                return Double.valueOf(text);
            case "BOOLEAN":
                // Any text other than "true", ignoring case, gives false here.
                return Boolean.valueOf(text);
            default:
                return value;
        }
    }

    /** Started with #DEBUG while the user (or someone for all) debugs: stops before each node. */
    private static boolean debugged(ProcessRuntime rt) {
        // Both conditions must hold: the instance must carry a debug value from its start, and a
        // debug session must be active now, which is checked afresh on every run.
        return D.s(rt.proc.get("debug")) != null && ScriptDebugCache.isDebugging();
    }

    /**
     * The flow's nodes, one a line ("@id; type title", the debuggers read the node id between '@' and
     * ';'), as the script a breakpoint shows.
     */
    private static String listing(kd.isc.iscb.util.flow.core.Flow flow, String current) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, Object>> e : flow.getNodes().entrySet()) {
            // Lines follow the flow's node order, the same order lineOf counts, so line n of the
            // listing is the node that lineOf numbers n; the current node is marked with '>'.
            sb.append(e.getKey().equals(current) ? "> @" : "  @").append(e.getKey()).append("; ")
                    .append(D.s(e.getValue().get("type"), "")).append(' ').append(D.s(e.getValue().get("title"), "")).append('\n');
        }
        return sb.toString();
    }

    /** What a breakpoint of the run tells the debuggers: the release, the variables and the path taken so far. */
    private static Map<String, Object> debugMeta(ProcessRuntime rt) {
        Map<String, Object> meta = new java.util.HashMap<>();
        meta.put("type", "ServiceFlow");
        meta.put("flow", rt.proc.get("flow"));
        // Variables and counters are copied, so the debugger gets a snapshot rather than maps the
        // run keeps changing.
        meta.put("vars", new java.util.HashMap<>(rt.vars));
        Map<String, Object> properties = new java.util.HashMap<>();
        properties.put("acts", new LinkedHashMap<>(rt.acts));
        properties.put("trans", new LinkedHashMap<>(rt.trans));
        meta.put("properties", properties);
        return meta;
    }

    /**
     * Returns the node's 1-based position in the flow's node order, or 0 for an id not found
     * there; a block token such as "b/n" never equals a flow node id, so it gets 0.
     */
    private static int lineOf(kd.isc.iscb.util.flow.core.Flow flow, String nodeId) {
        int line = 1;
        for (String id : flow.getNodes().keySet()) {
            if (id.equals(nodeId)) {
                return line;
            }
            line++;
        }
        return 0;
    }

    /** Runs a failed or interrupted instance on from the node it stopped at. */
    public static void resume(long procInstId) {
        ProcessRuntime rt = ProcessRuntime.load(procInstId);
        String state = rt.getState();
        // Running is also accepted, so an instance whose stored state was left as Running can be
        // run again.
        if (!ProcessState.Failed.name().equals(state) && !ProcessState.Interrupted.name().equals(state)
                && !ProcessState.Running.name().equals(state)) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程实例状态为%s，不能重试。",
                    "ProcessRunner_0", "isc-iscb-platform-core"), state));
        }
        run(rt);
    }

    public static void terminate(long procInstId) {
        ProcessRuntime rt = ProcessRuntime.load(procInstId);
        String state = rt.getState();
        if (ProcessState.Complete.name().equals(state) || ProcessState.Terminated.name().equals(state)) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程实例状态为%s，不能终止。",
                    "ProcessRunner_1", "isc-iscb-platform-core"), state));
        }
        // Tokens are dropped and every open wait is cancelled (the empty prefix matches all)
        // before the final state is written.
        rt.tokens.clear();
        WaitingNodes.cancel(procInstId, "");
        finish(rt, ProcessState.Terminated);
    }

    static void run(ProcessRuntime rt) {
        // The state and a cleared message are saved before the first node, so the stored instance
        // shows Running while its nodes execute.
        rt.setState(ProcessState.Running);
        rt.proc.set("message", null);
        rt.save();
        boolean debugged = debugged(rt);
        // the run's breakpoints: every node at first; the user detaches (or attaches) nodes on the way
        List<Integer> breakpoints = new java.util.ArrayList<>();
        // Breakpoints are line numbers as lineOf gives them; without debugging the list stays
        // empty and no node stops.
        for (int i = 1; debugged && i <= rt.flow.getNodes().size(); i++) {
            breakpoints.add(i);
        }
        while (!rt.tokens.isEmpty()) {
            // poll takes from the head and follow adds at the tail, so nodes run breadth-first in
            // the order their links were taken; a failed node put back with addFirst is the first
            // to run on resume.
            String nodeId = rt.tokens.poll();
            Map<String, Object> node = nodeOf(rt, nodeId);
            String type = D.s(node.get("type"));
            boolean stop;
            // The lock guards the list that is also handed to pause, where the debugger side may
            // change it while this loop reads it.
            synchronized (breakpoints) {
                stop = breakpoints.contains(lineOf(rt.flow, nodeId));
            }
            // the scripts of a node the run stopped at are stepped into
            kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator.stepInto(debugged && stop);
            if (debugged && stop) {
                try {
                    ScriptDebugCache.pause(D.s(rt.flow.getAttribute("number")), listing(rt.flow, nodeId),
                            lineOf(rt.flow, nodeId), new java.util.HashMap<>(rt.vars), breakpoints, debugMeta(rt));
                } catch (RuntimeException e) {
                    // the debugging user shut the run down at this node: terminated as terminate() does
                    rt.tokens.clear();
                    rt.proc.set("message", e.getMessage());
                    finish(rt, ProcessState.Terminated);
                    return;
                }
            }
            long t0 = System.currentTimeMillis();
            try {
                // An unknown type name makes valueOf throw, and that is handled like any other
                // node failure below.
                NodeCategory category = NodeCategory.valueOf(type);
                // The checks short-circuit in order. A waiting node is not executed here, a block
                // with starters queues its diagram and completes later through completed, and a
                // sub-flow that returns true continues on its own. A block with no starter falls
                // through and completes at once.
                if (WaitingNodes.suspend(rt, category, nodeId, node)
                        || (category == NodeCategory.Block || category == NodeCategory.LoopBlock) && enter(rt, nodeId, node)
                        || category == NodeCategory.SubFlow && SubFlowRunner.run(rt, nodeId, node, rt.vars)) {
                    // this branch waits (the timer, the event or the sub-flow's end runs it on from the node: wake),
                    // or the block's diagram runs first
                    rt.save();
                    continue;
                }
                execute(rt, category, node, rt.vars);
                // Only a top-level termination ends the whole instance: remaining tokens and all
                // waits are dropped, and the loop exits before completed, so no links are
                // followed.
                if (category == NodeCategory.EndTermination && parent(nodeId) == null) {
                    record(rt, nodeId, node, "complete", null, System.currentTimeMillis() - t0);
                    rt.tokens.clear();
                    WaitingNodes.cancel(D.l(rt.proc.getPkValue()), "");
                    break;
                } else if (category == NodeCategory.EndTermination) {
                    // ends this run of the block's diagram
                    leave(rt, parent(nodeId));
                }
                // For a termination inside a block, leave has already emptied the block's run, so
                // completed finds the block idle and either starts its next loop element or
                // completes it.
                completed(rt, nodeId, node, System.currentTimeMillis() - t0);
            } catch (RuntimeException e) {
                // When stopped returns false, an error link has taken over and the loop goes on;
                // true means the instance has already been saved as Failed.
                if (stopped(rt, nodeId, node, e, System.currentTimeMillis() - t0)) {
                    return;
                }
            }
            rt.save();
        }
        // An empty deque means Complete unless a wait is still open somewhere in the instance, in
        // which case it is Waiting.
        finish(rt, WaitingNodes.isWaiting(rt, "") ? ProcessState.Waiting : ProcessState.Complete);
    }

    /**
     * Ends the wait of a waiting instance at the node: the value (an event's record) goes into the
     * variable when one is named, the node counts as run and the instance runs on along its links.
     */
    static void wake(ProcessRuntime rt, String nodeId, String var, Object value, long waited) {
        if (!ProcessState.Waiting.name().equals(rt.getState())) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程实例状态为%s，不在等待。",
                    "ProcessRunner_4", "isc-iscb-platform-core"), rt.getState()));
        }
        if (var != null) {
            rt.vars.put(var, value);
        }
        // The node is completed first so its links are queued; the run then picks them up, with
        // the waited time counted as the node's elapsed time.
        completed(rt, nodeId, nodeOf(rt, nodeId), waited);
        run(rt);
    }

    /**
     * The node failed: its error link (or its block's) is followed, or the instance stops there
     * (Failed, resume runs the node again); true when it stopped.
     */
    private static boolean stopped(ProcessRuntime rt, String nodeId, Map<String, Object> node, RuntimeException e, long elapsed) {
        // The failure is always logged and counted first; the error map, holding the message and
        // the exception's simple class name, is what conditions see as $error.
        String message = StringUtil.getCascadeMessage(e);
        record(rt, nodeId, node, "failed", message, elapsed);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("type", e.getClass().getSimpleName());
        // The node's own error links are tried first, then those of its enclosing blocks, working
        // outward.
        if (follow(rt, nodeId, "ErrorTransition", error) || blockFailed(rt, nodeId, message, error)) {
            return false;
        }
        // Putting the node back at the head of the deque is what lets resume run it again first.
        rt.tokens.addFirst(nodeId);
        rt.proc.set("message", message);
        finish(rt, ProcessState.Failed);
        return true;
    }

    /** A waiting node of a waiting instance failed when its wait ended: handled as a failure in a run. */
    static void failAt(ProcessRuntime rt, String nodeId, RuntimeException e, long waited) {
        // Reuses the normal failure path; if an error link took over, the instance runs on at
        // once.
        if (!stopped(rt, nodeId, nodeOf(rt, nodeId), e, waited)) {
            run(rt);
        }
    }

    /**
     * The node a token names: a node of the flow by its id, or a node of a block's diagram as
     * "block/node" (a step more for each block inside a block).
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> nodeOf(ProcessRuntime rt, String token) {
        // For example, "b1/b2/n" finds b1 in the flow, then b2 among b1's subNode nodes, then n
        // among b2's.
        String[] path = token.split("/");
        Map<String, Object> node = rt.flow.getNode(path[0]);
        for (int i = 1; i < path.length; i++) {
            node = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) node.get("subNode")).get("nodes")).get(path[i]);
        }
        return node;
    }

    /** The block whose diagram holds the node the token names; null for a node of the flow. */
    private static String parent(String token) {
        // Cutting at the last '/' gives the innermost block: "b1/b2/n" gives "b1/b2".
        int cut = token.lastIndexOf('/');
        return cut < 0 ? null : token.substring(0, cut);
    }

    /** The node ran: it is recorded, its links are followed, and a block whose run it ended goes on. */
    private static void completed(ProcessRuntime rt, String token, Map<String, Object> node, long elapsed) {
        record(rt, token, node, "complete", null, elapsed);
        follow(rt, token, "NormalTransition", null);
        String block = parent(token);
        // A node of the flow, or a block whose run still has tokens or waits, needs nothing
        // further.
        if (block == null || busy(rt, block)) {
            return;
        }
        Map<String, Object> blockNode = nodeOf(rt, block);
        // When the block's run is over, a loop block starts its next element; otherwise the block
        // itself completes, which can climb further outward through this same method.
        if (!again(rt, block, blockNode)) {
            completed(rt, block, blockNode, sinceEntered(rt, block));
        }
    }

    /** How long ago the block's run began. */
    private static long sinceEntered(ProcessRuntime rt, String block) {
        // The start time comes from enter, so a block's elapsed time covers all its loop rounds.
        return System.currentTimeMillis() - D.l(rt.actOf(block).get("started"));
    }

    /** Starts the run of a block's diagram (a loop block's for its first element); false when there is nothing to run. */
    private static boolean enter(ProcessRuntime rt, String token, Map<String, Object> node) {
        Map<String, Object> act = rt.actOf(token);
        // Resetting loop_index on every entry means a block reached again by a link starts over
        // from its first element.
        act.put("started", System.currentTimeMillis());
        act.put("loop_index", 0);
        return again(rt, token, node);
    }

    /**
     * Runs the block's diagram from its starters once more: a block once, a loop block once per
     * element of the loop variable, the element in inner_split_var; false when the block is done.
     */
    @SuppressWarnings("unchecked")
    private static boolean again(ProcessRuntime rt, String token, Map<String, Object> node) {
        Map<String, Object> act = rt.actOf(token);
        // loop_index counts the rounds already started, 0 before the first.
        int index = D.i(act.get("loop_index"));
        if (NodeCategory.LoopBlock.name().equals(node.get("type"))) {
            String loopVar = D.s(node.get("loop_var"));
            Object items = rt.vars.get(loopVar);
            if (items != null && !(items instanceof Iterable)) {
                throw new IscBizException(String.format(ResManager.loadKDString("循环变量%s不是数组。",
                        "ProcessRunner_3", "isc-iscb-platform-core"), loopVar));
            }
            // The loop variable is read afresh each round and walked past index elements, so with
            // index 2 over [a, b, c] the item is c; a null variable counts as empty.
            java.util.Iterator<?> it = items == null ? java.util.Collections.emptyIterator() : ((Iterable<?>) items).iterator();
            for (int i = 0; i < index && it.hasNext(); i++) {
                it.next();
            }
            if (!it.hasNext()) {
                return false;
            }
            rt.vars.put(D.s(node.get("inner_split_var"), loopVar + "_item"), it.next());
        } else if (index > 0) {
            return false;
        }
        // The index is advanced before the starters are queued, so the next call takes the
        // following element.
        act.put("loop_index", index + 1);
        Map<String, Object> subNode = (Map<String, Object>) node.get("subNode");
        boolean started = false;
        for (Map.Entry<String, Object> e : subNode == null ? java.util.Collections.<String, Object>emptyMap().entrySet()
                : ((Map<String, Object>) subNode.get("nodes")).entrySet()) {
            // Every node whose type contains "Starter" begins the diagram; with none, the result
            // is false and the block counts as done.
            if (D.s(((Map<String, Object>) e.getValue()).get("type"), "").contains("Starter")) {
                rt.tokens.add(token + "/" + e.getKey());
                started = true;
            }
        }
        return started;
    }

    /** Whether the block's run still has a node to run or an open wait. */
    private static boolean busy(ProcessRuntime rt, String block) {
        for (String t : rt.tokens) {
            // The trailing '/' keeps block "b1" from matching tokens of a block named "b10".
            if (t.startsWith(block + "/")) {
                return true;
            }
        }
        return WaitingNodes.isWaiting(rt, block + "/");
    }

    /** Drops what is left of the block's run: its nodes still to run and its open waits. */
    private static void leave(ProcessRuntime rt, String block) {
        rt.tokens.removeIf(t -> t.startsWith(block + "/"));
        WaitingNodes.cancel(D.l(rt.proc.getPkValue()), block + "/");
    }

    /**
     * A failure inside a block that no link inside takes fails the innermost enclosing block with
     * an error link that holds: the rest of that block's run is dropped and the link followed.
     */
    private static boolean blockFailed(ProcessRuntime rt, String token, String message, Map<String, Object> error) {
        // Walks outward from the innermost block; the first block whose error link holds wins, its
        // run is dropped, and it is logged as failed with the time since it was entered.
        for (String block = parent(token); block != null; block = parent(block)) {
            if (follow(rt, block, "ErrorTransition", error)) {
                leave(rt, block);
                record(rt, block, nodeOf(rt, block), "failed", message, sinceEntered(rt, block));
                return true;
            }
        }
        return false;
    }

    /** Adds the targets of the links of this kind whose condition holds; true if any did. */
    private static boolean follow(ProcessRuntime rt, String nodeId, String linkType, Map<String, Object> error) {
        boolean taken = false;
        String block = parent(nodeId);
        for (Map<String, Object> link : outgoing(rt, nodeId)) {
            // A link without a type counts as a normal link.
            if (!linkType.equals(D.s(link.get("type"), "NormalTransition"))) {
                continue;
            }
            String condition = D.s(link.get("condition"));
            // A blank condition always holds; otherwise the script's result is read through D.x.
            // Each holding link adds its own token, so one node can fork into several branches.
            if (condition == null || condition.trim().isEmpty() || D.x(eval(rt, condition, error))) {
                // Inside a block the target is a node of the same diagram, so it gets the same
                // block prefix.
                rt.tokens.add(block == null ? D.s(link.get("target")) : block + "/" + D.s(link.get("target")));
                String linkId = D.s(link.get("id"));
                // The per-link count starts from whatever D.l gives for an absent entry and grows
                // by one per traversal.
                rt.trans.put(linkId, D.l(rt.trans.get(linkId)) + 1);
                taken = true;
            }
        }
        return taken;
    }

    /** The links leaving the node: the flow's, or those of the diagram of the block that holds it. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> outgoing(ProcessRuntime rt, String token) {
        String block = parent(token);
        if (block == null) {
            return rt.flow.getOutgoing(token);
        }
        // The token without its block prefix is the node's id within that block's diagram.
        String id = token.substring(block.length() + 1);
        Map<String, Object> links = (Map<String, Object>) ((Map<String, Object>) nodeOf(rt, block).get("subNode")).get("links");
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        for (Object o : links == null ? java.util.Collections.emptyList() : links.values()) {
            if (id.equals(D.s(((Map<String, Object>) o).get("source")))) {
                out.add((Map<String, Object>) o);
            }
        }
        return out;
    }

    private static Object eval(ProcessRuntime rt, String script, Map<String, Object> error) {
        Map<String, Object> vars = rt.vars;
        // $error is placed on a copy, so conditions can see it but it never stays among the flow's
        // variables.
        if (error != null) {
            vars = new LinkedHashMap<>(rt.vars);
            vars.put("$error", error);
        }
        return Script.compileSimpleScript(script).eval(vars);
    }

    /** Runs one node over the given variables. */
    @SuppressWarnings("unchecked")
    private static void execute(ProcessRuntime rt, NodeCategory category, Map<String, Object> node, Map<String, Object> vars) {
        switch (category) {
            case Script: {
                Script script = Script.compileSimpleScript(D.s(node.get("script"), ""));
                kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator.prepare(script, D.s(rt.flow.getAttribute("number")));
                // The script runs directly over the runtime's own variables map.
                script.evalAndUpdate(vars);
                break;
            }
            case SmtpSend:
            case ImapSearch:
            case ImapReceive:
            case Pop3Search:
            case Pop3Receive:
                MailNodes.execute(rt, category, node, vars);
                break;
            case GetFileFromFtp:
            case UpFileToFtp:
                FtpNodes.execute(rt, category, node, vars);
                break;
            case BillSplitting:
            case FieldMapping:
                DataNodes.execute(category, node, vars);
                break;
            case DataCopy:
                DataCopyNode.execute(rt, node, vars);
                break;
            case ValueConversion:
                ValueConversionNode.execute(rt, node, vars);
                break;
            case GetFileFromIerp:
            case UpFileToIerp:
                AttachmentNodes.execute(category, node, vars);
                break;
            case MQPublisher:
                MQPublishNode.execute(rt, node, vars);
                break;
            case NoticeSender:
                NoticeNode.execute(rt, node, vars);
                break;
            case WebApi:
            case WebApiNew:
                WebApiNodes.execute(rt, category, node, vars);
                break;
            case DataRetriever:
            case DataLoader:
                DataIoNodes.execute(rt, category, node, vars);
                break;
            case ApiFunction:
                ApiFunctionNode.execute(rt, node, vars);
                break;
            case OpenAPISdk:
                OpenApiNode.execute(node, vars);
                break;
            case RPA:
                RpaNode.execute(rt, node, vars);
                break;
            case DataFlowInvoke:
                DataFlowInvokeNode.execute(rt, node, vars);
                break;
            case DataComp:
                DataCompNode.execute(rt, node, vars);
                break;
            case InvokeEpmJob:
                EpmJobNode.execute(node, vars);
                break;
            // Starters, empty nodes, blocks, sub-flows and ends do no work here; blocks and
            // sub-flows are handled before execute is reached.
            case ManualStarter:
            case EventStarter:
            case EventStarterNew:
            case TimerStarter:
            case MessageStarter:
            case SubFlowStarter:
            case Empty:
            case Block:
            case LoopBlock:
            case SubFlow:
            case End:
            case EndTermination:
                break;
            default:
                // Any other category fails the node, which then goes through the usual error
                // handling.
                throw new IscBizException(String.format(ResManager.loadKDString("节点类型%s在本环境中不能运行。",
                        "ProcessRunner_2", "isc-iscb-platform-core"), category.name()));
        }
    }

    @SuppressWarnings("unchecked")
    private static void record(ProcessRuntime rt, String nodeId, Map<String, Object> node, String state, String message, long elapsed) {
        // The node's act keeps the last state and message and sums count and elapsed time across
        // runs: a node run twice in 30 ms and 50 ms shows count 2 and total 80.
        Map<String, Object> act = rt.actOf(nodeId);
        act.put("state", state);
        act.put("count", D.l(act.get("count")) + 1);
        act.put("total_elapsed", D.l(act.get("total_elapsed")) + elapsed);
        act.put("message", message);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
        log.set("proc_inst", rt.proc.getPkValue());
        // Only the last step of a block token is logged, so "b/n" appears as node "n".
        log.set("node", nodeId.substring(nodeId.lastIndexOf('/') + 1));
        log.set("node_title", D.s(node.get("title")));
        log.set("node_type", D.s(node.get("type")));
        log.set("state", state);
        log.set("message", message);
        // the log's kind and text as the instance screens read them
        log.set("type", message == null ? "INFO" : "ERROR");
        log.set("content_tag", message);
        log.set("elapsed", elapsed);
        log.set("created_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{log});
        if (message != null) {
            LOG.warn("Node " + nodeId + " of process " + rt.proc.getPkValue() + " failed: " + message);
        }
    }

    private static void finish(ProcessRuntime rt, ProcessState state) {
        rt.setState(state);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Failed and Waiting instances can still go on, so they get no end time; exec_time always
        // runs from creation and is 0 when no creation time is stored.
        rt.proc.set("end_time", state == ProcessState.Failed || state == ProcessState.Waiting ? null : now);
        Timestamp created = D.t(rt.proc.get("created_time"));
        rt.proc.set("exec_time", created == null ? 0 : now.getTime() - created.getTime());
        rt.save();
        // Every final state except Waiting is reported to WaitingNodes.returned under its name.
        if (state != ProcessState.Waiting) {
            WaitingNodes.returned(D.l(rt.proc.getPkValue()), state.name());
        }
    }
}
