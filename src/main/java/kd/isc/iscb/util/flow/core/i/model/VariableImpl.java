/*
 * Adds an array check to a variable, read from its define attribute.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Variable;

/** The variable of a released flow, as the flow parser makes it: its definition says whether it is an array. */
public class VariableImpl extends Variable {

    public VariableImpl(String name, String title, Object initValue, boolean input, boolean output) {
        super(name, title, initValue, input, output);
    }

    public boolean isArray() {
        Object define = getAttribute("define");
        // True only when define is a map whose is_array passes D.x: Boolean true, a nonzero
        // number, or true, yes, y or 1 as text.
        return define instanceof Map && D.x(((Map<?, ?>) define).get("is_array"));
    }
}
