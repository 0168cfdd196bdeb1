/*
 * Keeps a run's variable values by name, and as children the areas of sub flows started from it,
 * in the order they were added.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values of a flow's variables during one run, with the areas of the sub flows it started. */
public class DataArea {
    private final Flow flow;
    private final Map<String, Object> values;
    private final List<DataArea> children = new ArrayList<>();

    public DataArea(Flow flow, Map<String, Object> values) {
        this.flow = flow;
        // A given map is used as is, not copied, so the caller and the area see each other's
        // changes; null starts an empty ordered map.
        this.values = values == null ? new LinkedHashMap<>() : values;
    }

    public Flow getFlow() {
        return flow;
    }

    public Object getAt(Variable variable) {
        return values.get(variable.getName());
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public List<? extends DataArea> getChildren() {
        return children;
    }

    public void addChild(DataArea child) {
        children.add(child);
    }
}
