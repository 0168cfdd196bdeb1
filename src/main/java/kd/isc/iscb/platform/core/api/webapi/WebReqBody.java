/*
 * Turns flat request-body rows, each linked to its parent row by pid, into a nested example map.
 * example(0) collects the top-level rows, and each STRUCT row recurses with its own primary key as
 * the pid. Every other row gets its example value through typed. The prefix picks the column
 * names, so the response body reuses the same walk with a different prefix.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.dt.D;

/**
 * The request body rows of a web API (web_req_body: id, pid, req_b_param_name, _type, _example,
 * _is_array) as an example object: structs nest by pid, arrays hold one example element, examples
 * take their field's type.
 */
public class WebReqBody {
    private final List<DynamicObject> rows;
    private final String prefix;

    public WebReqBody(List<DynamicObject> rows) {
        this(rows, "req_b_param_");
    }

    /** Rows whose columns are named PREFIX + name, _type, _example, _is_array. */
    protected WebReqBody(List<DynamicObject> rows, String prefix) {
        // A null row list is treated as empty, so getExampleParamMap then returns an empty map.
        this.rows = rows == null ? Collections.emptyList() : rows;
        this.prefix = prefix;
    }

    public Map<String, Object> getExampleParamMap() {
        return example(0L);
    }

    /**
     * Keys keep row order because the map is a LinkedHashMap. If two rows at the same level share
     * a name, only the last row's value is kept.
     */
    private Map<String, Object> example(long pid) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if (D.l(row.get("pid")) != pid) {
                continue;
            }
            String type = D.s(row.get(prefix + "type"));
            Object value = IscFieldType.fromTypeName(type) == IscFieldType.STRUCT ? example(D.l(row.getPkValue()))
                    : typed(row.get(prefix + "example"), type);
            // An array field holds a mutable one-element list wrapping the value. For example, a
            // field with is_array set and a typed example gives a list with that single value; a
            // struct array gives a list holding one nested map.
            map.put(D.s(row.get(prefix + "name")),
                    D.x(row.get(prefix + "is_array")) ? new ArrayList<>(Collections.singletonList(value)) : value);
        }
        return map;
    }

    /**
     * A null or empty example gives null for every type. DECIMAL and DOUBLE both become a
     * BigDecimal built from D.s of the example, so a non-numeric example throws
     * NumberFormatException. Any type not listed, STRUCT included, returns the example unchanged.
     */
    public static Object typed(Object example, String type) {
        if (example == null || "".equals(example)) {
            return null;
        }
        switch (IscFieldType.fromTypeName(type)) {
            case INT:
                return D.i(example);
            case LONG:
                return D.l(example);
            case DECIMAL:
            case DOUBLE:
                return new BigDecimal(D.s(example));
            case BOOLEAN:
                return D.x(example);
            default:
                return example;
        }
    }
}
