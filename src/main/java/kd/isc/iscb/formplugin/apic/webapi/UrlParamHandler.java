/*
 * Rebuilds the URL-parameter table of a web API record from a map, or from JSON text converted by
 * Util.getDataMap. Each entry becomes one row with a value type inferred from the sample value;
 * old rows are discarded first.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Util;

/** Fills the web_url_params rows from query parameters (name to example value). */
public class UrlParamHandler {

    /** From JSON text: an object's keys and values (the first object of an array); other text gives no rows. */
    public static DynamicObjectCollection initParams(String json, DynamicObject obj) {
        return initParams(Util.getDataMap(json), obj);
    }

    public static DynamicObjectCollection initParams(Map<String, ?> params, DynamicObject obj) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("web_url_params");
        // Clearing first means the result replaces all existing parameters.
        rows.clear();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                DynamicObject row = rows.addNew();
                row.set("url_param_name", e.getKey());
                row.set("url_param_desc", e.getKey());
                Object v = e.getValue();
                row.set("url_param_value", v == null ? null : String.valueOf(v));
                // Strings and nulls are typed string. Any other value gets the type
                // Util.getIscFieldTypeFromValue2 infers from it.
                row.set("url_param_type", v instanceof String || v == null ? IscFieldType.STRING.getTypeName()
                        : Util.getIscFieldTypeFromValue2(v).getTypeName());
                // Only a List value is flagged as an array. Its value column still holds
                // String.valueOf of the whole list.
                row.set("url_param_is_array", v instanceof java.util.List);
                row.set("url_param_required", Boolean.FALSE);
            }
        }
        return rows;
    }
}
