/*
 * Rebuilds the request-header table of a web API record from a map, or from JSON text converted to
 * one by Util.getDataMap. Each entry becomes one row; old rows are discarded first.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Util;

/** Fills the web_req_header rows from request headers (name to value). */
public class ReqHeadHandler {

    /** From JSON text: an object's keys and values (the first object of an array); other text gives no rows. */
    public static DynamicObjectCollection initHeaders(String json, DynamicObject obj) {
        return initHeaders(Util.getDataMap(json), obj);
    }

    public static DynamicObjectCollection initHeaders(Map<String, ?> headers, DynamicObject obj) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("web_req_header");
        // Existing rows are cleared, so the result replaces the headers rather than merging with
        // them.
        rows.clear();
        if (headers != null) {
            for (Map.Entry<String, ?> e : headers.entrySet()) {
                DynamicObject row = rows.addNew();
                row.set("req_h_param_name", e.getKey());
                // The description starts out as the header name itself.
                row.set("req_h_param_desc", e.getKey());
                // Values are kept as text: a number 5 becomes "5", while null stays null.
                row.set("req_h_param_value", e.getValue() == null ? null : String.valueOf(e.getValue()));
                // Every header is typed string and not required, whatever the type of its value.
                row.set("req_h_param_type", IscFieldType.STRING.getTypeName());
                row.set("req_h_param_required", Boolean.FALSE);
            }
        }
        return rows;
    }
}
