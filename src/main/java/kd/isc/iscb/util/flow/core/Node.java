/*
 * Wraps a node id and its settings map and reads title, type and other attributes from it by key.
 */
package kd.isc.iscb.util.flow.core;

import java.util.Map;

/** A node of a flow's diagram: its id and its settings ("type", "title", ...). */
public class Node {
    private final String id;
    private final Map<String, Object> settings;

    public Node(String id, Map<String, Object> settings) {
        this.id = id;
        this.settings = settings;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        Object title = settings.get("title");
        // Non-text values are turned into text, so a numeric title comes back as its digits.
        return title == null ? null : String.valueOf(title);
    }

    public String getType() {
        Object type = settings.get("type");
        return type == null ? null : String.valueOf(type);
    }

    public Object getAttribute(String key) {
        return settings.get(key);
    }
}
