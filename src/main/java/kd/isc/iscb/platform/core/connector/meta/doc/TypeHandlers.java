/*
 * Turns an integration object record into the map that ExportMetaXML writes: a title made of name
 * and number, the type and full name, and table rows whose first row is a localized heading. Enums
 * list the value and label of each constant. Every other type lists property name, label, data
 * type, and Y marks for key and required.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;

/**
 * What the document of an integration object shows of each kind: the object itself, then its
 * properties (or, for an enum, its constants) as rows of a table with their headings.
 */
public final class TypeHandlers {

    private TypeHandlers() {
    }

    public static Map<String, Object> buildInfo(DynamicObject meta) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        // For example, name Customer and number C01 give "Customer (C01)".
        info.put("title", D.s(meta.get("name")) + " (" + D.s(meta.get("number")) + ")");
        info.put("type", meta.get("type"));
        info.put("full_name", meta.get("full_name"));
        List<String[]> rows = new ArrayList<String[]>();
        // Only type ENUM reads consts_entryentity; every other type reads prop_entryentity.
        if ("ENUM".equals(meta.get("type"))) {
            rows.add(new String[] {ResManager.loadKDString("值", "TypeHandlers_0", "isc-iscb-platform-core"),
                ResManager.loadKDString("标签", "TypeHandlers_1", "isc-iscb-platform-core")});
            for (DynamicObject c : meta.getDynamicObjectCollection("consts_entryentity")) {
                rows.add(new String[] {D.s(c.get("const_value")), D.s(c.get("const_label"))});
            }
        } else {
            rows.add(new String[] {ResManager.loadKDString("属性", "TypeHandlers_2", "isc-iscb-platform-core"),
                ResManager.loadKDString("名称", "TypeHandlers_3", "isc-iscb-platform-core"),
                ResManager.loadKDString("类型", "TypeHandlers_4", "isc-iscb-platform-core"),
                ResManager.loadKDString("主键", "TypeHandlers_5", "isc-iscb-platform-core"),
                ResManager.loadKDString("必填", "TypeHandlers_6", "isc-iscb-platform-core")});
            for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
                // A flag shows "Y" when set and empty text otherwise, so each row has five cells,
                // like its heading.
                rows.add(new String[] {D.s(p.get("prop_name")), D.s(p.get("prop_label")), D.s(p.get("data_type")),
                    D.x(p.get("is_primary_key")) ? "Y" : "", D.x(p.get("required")) ? "Y" : ""});
            }
        }
        info.put("rows", rows);
        return info;
    }
}
