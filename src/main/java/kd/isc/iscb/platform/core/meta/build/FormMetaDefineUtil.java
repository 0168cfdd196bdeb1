/*
 * Holds the permission gate and the reader that turns an isc_buildmeta record's tree entry rows
 * into a FormMetaDefine. A first pass builds a FieldDefine for each usable row, keyed by row id,
 * and remembers each row's parent id. A second pass attaches each field to its parent or, when
 * there is none, to the top level.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefine.FieldDefine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/** Reads the definition of an intermediate table from its isc_buildmeta record. */
public final class FormMetaDefineUtil {

    private FormMetaDefineUtil() {
    }

    /** Only where the tenant parameter isc_create_meta_data is switched on may tables be made. */
    public static boolean hasPermission() {
        return D.x(AppParameterServiceHelper.getAppParam("isc_create_meta_data"));
    }

    @SuppressWarnings("unchecked")
    public static FormMetaDefine newFormMetaDefine(DynamicObject buildMeta) {
        FormMetaDefine define = new FormMetaDefine(buildMeta.getString("number"), buildMeta.getString("name"),
                buildMeta.getString("table_name"), buildMeta.get("bizapp"));
        // A LinkedHashMap keeps row order, so both top-level fields and children come out in entry
        // order.
        Map<Object, FieldDefine> byId = new LinkedHashMap<Object, FieldDefine>();
        Map<Object, Object> parents = new HashMap<Object, Object>();
        for (DynamicObject row : buildMeta.getDynamicObjectCollection("treeentryentity")) {
            // Rows without a number or type are dropped. Their child rows then find no parent in
            // byId and become top-level fields.
            if (D.s(row.get("field_number")) == null || D.s(row.get("field_type")) == null) {
                continue;
            }
            // Anything that does not parse to a Map, such as a JSON list, falls back to an empty
            // map below.
            Object settings = Json.toObject(D.s(row.get("field_info_tag")));
            FieldDefine f = new FieldDefine(row.getString("field_number"), row.getString("field_desc"),
                    row.getString("field_type"), row.getString("table_field"), D.x(row.get("show_inlist")),
                    D.x(row.get("insearch")), D.x(row.get("isrequired")),
                    settings instanceof Map ? (Map<String, Object>) settings : new HashMap<String, Object>());
            // Both maps are keyed by the same long row id, so parents.get(...) feeds byId.get(...)
            // directly.
            byId.put(D.l(row.getPkValue()), f);
            parents.put(D.l(row.getPkValue()), D.l(row.get("pid")));
        }
        for (Map.Entry<Object, FieldDefine> e : byId.entrySet()) {
            // Runs after all rows are read, so a parent listed after its child is still found. For
            // example, a row whose pid matches row 1 becomes row 1's child, while a pid matching
            // no row leaves the field at the top level.
            FieldDefine parent = byId.get(parents.get(e.getKey()));
            if (parent != null) {
                parent.getChildren().add(e.getValue());
            } else {
                define.getFields().add(e.getValue());
            }
        }
        return define;
    }
}
