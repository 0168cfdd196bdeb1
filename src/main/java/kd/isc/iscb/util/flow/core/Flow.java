/*
 * Holds a flow definition that a parser fills through addVariable, addNode and addLink and the
 * runtime then reads. Variables are kept by name in declaration order and filtered into input and
 * output lists. Nodes are stored as NodeDefine so getNode can cast, and links are scanned to find
 * a node's outgoing edges. Free-form attributes hold other flow-level data.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed flow: its id, variables in order, and its graph: nodes (id to node definition, each
 * with a "type") and links (id to link definition with "source", "target" and "type").
 */
public class Flow {
    private final String id;
    private final String title;
    private final Map<String, Variable> variables = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> links = new LinkedHashMap<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Flow(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void addVariable(Variable v) {
        // A second variable with the same name replaces the first but keeps its original position.
        variables.put(v.getName(), v);
    }

    public Map<String, ? extends Variable> getVariables() {
        // Read-only, but it still reflects later additions.
        return Collections.unmodifiableMap(variables);
    }

    public Variable getVariable(String name) {
        return variables.get(name);
    }

    /**
     * Each call builds a new list; a variable that is both input and output appears in both lists.
     */
    public List<? extends Variable> getInputVariables() {
        List<Variable> list = new ArrayList<>();
        for (Variable v : variables.values()) {
            if (v.isInput()) {
                list.add(v);
            }
        }
        return list;
    }

    public List<? extends Variable> getOutputVariables() {
        List<Variable> list = new ArrayList<>();
        for (Variable v : variables.values()) {
            if (v.isOutput()) {
                list.add(v);
            }
        }
        return list;
    }

    public void addNode(String nodeId, Map<String, Object> node) {
        // Plain maps are copied into a NodeDefine, so getNode's cast holds for every node added
        // here; entries put through getNodes() directly must be NodeDefine too.
        nodes.put(nodeId, node instanceof NodeDefine ? node : new NodeDefine(node));
    }

    public void addLink(String linkId, Map<String, Object> link) {
        links.put(linkId, link);
    }

    public Map<String, Map<String, Object>> getNodes() {
        return nodes;
    }

    public NodeDefine getNode(String nodeId) {
        return (NodeDefine) nodes.get(nodeId);
    }

    /** The links leaving a node, in diagram order. */
    public List<Map<String, Object>> getOutgoing(String nodeId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> link : links.values()) {
            // Every link is scanned on each call; String.valueOf lets a numeric source match its
            // text id, and a link without a source compares as "null".
            if (nodeId.equals(String.valueOf(link.get("source")))) {
                out.add(link);
            }
        }
        return out;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
