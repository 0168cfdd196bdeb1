/*
 * Holds a flow variable's fixed name, title, initial value and input and output flags, plus a
 * mutable attribute map. The definition sits under "define", and getType reads "type" from it.
 */
package kd.isc.iscb.util.flow.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A variable of a flow: its name, title, initial value, whether it is an input or output of the
 * flow, and the attributes of its definition ("define": category, type, is_array, ...).
 */
public class Variable {
    private final String name;
    private final String title;
    private final Object initValue;
    private final boolean input;
    private final boolean output;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Variable(String name, String title, Object initValue, boolean input, boolean output) {
        this.name = name;
        this.title = title;
        this.initValue = initValue;
        this.input = input;
        this.output = output;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public Object getInitValue() {
        return initValue;
    }

    public boolean isInput() {
        return input;
    }

    public boolean isOutput() {
        return output;
    }

    /** The type of the definition: a simple type's number (upper case) or a schema's id. */
    public Object getType() {
        Object define = attributes.get("define");
        // Null when there is no define attribute or it is not a map.
        return define instanceof Map ? ((Map<?, ?>) define).get("type") : null;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public Map<String, Object> getAttributes() {
        // The live map: changes through it and through setAttribute are the same.
        return attributes;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
