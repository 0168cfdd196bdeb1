/*
 * Loads a stored process instance and unpacks its JSON context into in-memory copies: the
 * variables, the queue of tokens still to run, and the acts and trans records. Node runners change
 * these copies, and nothing reaches storage until save rebuilds the context and persists the
 * record. Callers therefore load, mutate vars, tokens or acts, and then save once. toFlowRuntime
 * presents the same state as the generic FlowRuntime that monitors and sub-flow callers read, with
 * one child execution per act. The static helpers do load, change and save in one step.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.misc.Json;

/**
 * A process instance (isc_sf_proc_inst) and its stored context (context_tag): the variable values
 * ("vars"), the nodes still to run ("tokens"), and the per-node and per-link records ("properties":
 * acts and trans), which the monitor shows.
 */
public class ProcessRuntime {
    /**
     * The stored instance record: state reads and writes its state field, and save writes the
     * context fields onto it and persists it.
     */
    final DynamicObject proc;
    final Flow flow;
    /**
     * A copy of the stored variables, so that changes stay in memory until save; node runners
     * receive and mutate this very map.
     */
    final Map<String, Object> vars;
    /**
     * Tokens in stored order; save writes them back as a list in the same order, so the queue's
     * head survives a reload.
     */
    final Deque<String> tokens = new ArrayDeque<>();
    /**
     * Per-node records keyed by the last segment of a token, such as a state of "waiting", an RPA
     * task id or a sub-flow instance id.
     */
    final Map<String, Object> acts;
    /**
     * Per-link records, which this class only reads on load and writes back on save.
     */
    final Map<String, Object> trans;

    @SuppressWarnings("unchecked")
    ProcessRuntime(DynamicObject proc, Flow flow) {
        this.proc = proc;
        this.flow = flow;
        Map<String, Object> ctx = (Map<String, Object>) Json.toObject(proc.getString("context_tag"));
        // A context that parses to null starts the instance with no variables, tokens or records.
        if (ctx == null) {
            ctx = new LinkedHashMap<>();
        }
        Map<String, Object> v = (Map<String, Object>) ctx.get("vars");
        // Copying keeps later puts off the parsed structure and keeps insertion order.
        vars = v == null ? new LinkedHashMap<>() : new LinkedHashMap<>(v);
        List<Object> t = (List<Object>) ctx.get("tokens");
        if (t != null) {
            for (Object o : t) {
                tokens.add(D.s(o));
            }
        }
        Map<String, Object> a = null;
        Map<String, Object> tr = null;
        // The properties are a list of {key, value} pairs, not a map; only the acts and trans
        // pairs are read, so any other pair is dropped on the next save, and with duplicate keys
        // the last one wins.
        List<Map<String, Object>> props = (List<Map<String, Object>>) ctx.get("properties");
        if (props != null) {
            for (Map<String, Object> p : props) {
                if ("acts".equals(p.get("key"))) {
                    a = (Map<String, Object>) p.get("value");
                } else if ("trans".equals(p.get("key"))) {
                    tr = (Map<String, Object>) p.get("value");
                }
            }
        }
        acts = a == null ? new LinkedHashMap<>() : new LinkedHashMap<>(a);
        trans = tr == null ? new LinkedHashMap<>() : new LinkedHashMap<>(tr);
    }

    static ProcessRuntime load(long procInstId) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst");
        // An unknown id fails here, before the flow is resolved from flow_id.
        if (proc == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程实例(%s)不存在。",
                    "ProcessRuntime_0", "isc-iscb-platform-core"), procInstId));
        }
        return new ProcessRuntime(proc, ServiceFlowParser.getFlow(D.l(proc.get("flow_id"))));
    }

    String getState() {
        return proc.getString("state");
    }

    void setState(ProcessState state) {
        proc.set("state", state.name());
    }

    /** Writes the context back to the instance, with its size and modify time. */
    void save() {
        // The context is rebuilt from scratch each time, in the order vars, tokens, properties, so
        // only these three entries are ever stored.
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("vars", vars);
        ctx.put("tokens", new ArrayList<>(tokens));
        List<Map<String, Object>> props = new ArrayList<>();
        props.add(property("acts", acts));
        props.add(property("trans", trans));
        ctx.put("properties", props);
        String tag = Json.toString(ctx);
        proc.set("context_tag", tag);
        // The stored length is the character count of the JSON text: for example, a
        // 1,200-character context stores 1200.
        proc.set("context_length", tag.length());
        proc.set("modified_time", new java.sql.Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{proc});
    }

    /** The record (act) of a node of the flow or of a block's diagram, made when it has none yet; null for another map. */
    Map<String, Object> actOf(Map<String, Object> node) {
        // The node is matched by identity (==), so it must be the very map held by the flow or by
        // a block's diagram; a copy or an equal map gives null.
        String id = idOf(flow.getNodes(), node);
        return id == null ? null : actOf(id);
    }

    @SuppressWarnings("unchecked")
    private static String idOf(Map<String, ? extends Map<String, Object>> nodes, Map<String, Object> node) {
        for (Map.Entry<String, ? extends Map<String, Object>> e : nodes.entrySet()) {
            Object sub = e.getValue().get("subNode");
            // A match at this level gives its key; otherwise a node whose subNode carries a nodes
            // map is searched recursively, and the first non-null id in iteration order wins.
            String id = e.getValue() == node ? e.getKey() : sub instanceof Map && ((Map<String, Object>) sub).get("nodes") instanceof Map
                    ? idOf((Map<String, Map<String, Object>>) ((Map<String, Object>) sub).get("nodes"), node) : null;
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * The record (act) of the node a token names, made when it has none yet: kept under the node's
     * own id, so a block's monitor finds the acts of the nodes of its diagram.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> actOf(String token) {
        // For the token "block1/task2", lastIndexOf('/') is 6, so the key is "task2"; a token
        // without '/' gives -1 + 1 = 0, which keeps the whole token. The new map is stored in
        // acts, so a caller's puts are saved with it.
        return (Map<String, Object>) acts.computeIfAbsent(token.substring(token.lastIndexOf('/') + 1), k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> property(String key, Object value) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("key", key);
        p.put("value", value);
        return p;
    }

    @SuppressWarnings("unchecked")
    FlowRuntime toFlowRuntime() {
        // The root execution has no id or node; each act becomes a child, and an act whose id
        // flow.getNode does not find gets a child without a Node.
        Execution root = new Execution(null, null, null);
        for (Map.Entry<String, Object> e : acts.entrySet()) {
            Map<String, Object> node = flow.getNode(e.getKey());
            root.addChild(new Execution(e.getKey(), node == null ? null : new Node(e.getKey(), node),
                    (Map<String, Object>) e.getValue()));
        }
        // The runtime's id is the instance's primary key, which getProcessObj later uses to reload
        // the record.
        FlowRuntime rt = new FlowRuntime(D.l(proc.getPkValue()), flow, new DataArea(flow, vars), root);
        String state = getState();
        // Failed and Interrupted count as suspended, and Complete and Terminated as closed;
        // Created, Running, Ignored and Waiting set neither flag.
        rt.setSuspended(ProcessState.Failed.name().equals(state) || ProcessState.Interrupted.name().equals(state));
        rt.setClosed(ProcessState.Complete.name().equals(state) || ProcessState.Terminated.name().equals(state));
        return rt;
    }

    /** The runtime of a stored instance: its flow, variable values and node executions. */
    public static FlowRuntime loadRuntime(long procInstId) {
        return load(procInstId).toFlowRuntime();
    }

    public static DynamicObject getProcessObj(FlowRuntime runtime) {
        // The record is reloaded from storage, so it shows the last saved state and not the
        // unsaved changes of any ProcessRuntime.
        return BusinessDataServiceHelper.loadSingle(runtime.getId(), "isc_sf_proc_inst");
    }

    /** Sets one variable of a stored instance. */
    public static void updateVariable(long procInstId, String name, Object value) {
        ProcessRuntime rt = load(procInstId);
        // Only variables declared by the flow are accepted; the save then rewrites the whole
        // context, with the tokens and acts exactly as they were loaded.
        if (rt.flow.getVariable(name) == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程中没有变量%s。",
                    "ProcessRuntime_1", "isc-iscb-platform-core"), name));
        }
        rt.vars.put(name, value);
        rt.save();
    }
}
