/*
 * A node's definition map, copied in order, that can also carry the object attached for running
 * it.
 */
package kd.isc.iscb.util.flow.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** A node's definition in a parsed flow, with what the parser made of it for running (its application). */
public class NodeDefine extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is not serialized with the map and is null after deserialization.
     */
    private transient Object application;

    public NodeDefine(Map<String, Object> define) {
        super(define);
    }

    public Object getApplication() {
        return application;
    }

    public void setApplication(Object application) {
        this.application = application;
    }
}
