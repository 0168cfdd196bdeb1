/*
 * Forms a tree of node runs: each execution holds its node, a mutable attribute map for its state,
 * and child executions in the order they were added.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One execution of a node (or of the whole flow, for the root), with its state attributes. */
public class Execution {
    private final String nodeId;
    private final Node define;
    private final Map<String, Object> attributes;
    private final List<Execution> children = new ArrayList<>();

    public Execution(String nodeId, Node define, Map<String, Object> attributes) {
        this.nodeId = nodeId;
        this.define = define;
        // A given map is shared, not copied; null starts an empty ordered map.
        this.attributes = attributes == null ? new LinkedHashMap<>() : attributes;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** The id of the node it ran. */
    public String getId() {
        // Same value as getNodeId.
        return nodeId;
    }

    public Node getDefine() {
        return define;
    }

    /** A node execution has started once it has a state. */
    public boolean isStarted() {
        // Any non-null state value counts; nulling the attribute makes it unstarted again.
        return attributes.get("state") != null;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public List<? extends Execution> getChildren() {
        return children;
    }

    public void addChild(Execution child) {
        children.add(child);
    }
}
