/*
 * Walks a record's values() map and copies each field into a LinkedHashMap, which keeps the field
 * order. Entry collections recurse into lists of maps, and references shrink to their key.
 * objectCollection2List adds reference ids for the pickers. map2Object goes the other way,
 * building a new record of an entity from such a map.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Converts records to maps (references by id, entries as lists of maps) and back. */
public final class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    public static Map<String, Object> object2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            // Entry rows are converted by this same method, so nested entries become nested lists.
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(object2Map(row));
                }
                map.put(e.getKey(), rows);
            } else if (v instanceof DynamicObject) {
                // Only the referenced record's key is kept, not its fields.
                map.put(e.getKey(), ((DynamicObject) v).getPkValue());
            } else {
                map.put(e.getKey(), v);
            }
        }
        return map;
    }

    /**
     * Entry rows as maps (object2Map); a reference field is also given as "FIELD_id" with the
     * referenced record's id, as the pickers read relation rows.
     */
    public static List<Map<String, Object>> objectCollection2List(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = object2Map(row);
            // Reads the row again so each top-level reference gets a second key: a field "user"
            // holding record 42 gives both "user" 42 and "user_id" 42. References inside nested
            // entries get no _id key.
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (e.getValue() instanceof DynamicObject) {
                    map.put(e.getKey() + "_id", ((DynamicObject) e.getValue()).getPkValue());
                }
            }
            list.add(map);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject map2Object(String entity, Map<String, Object> map) {
        // The record starts new from the entity, so fields absent from the map keep the entity's
        // defaults.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            // Any Collection value is taken as the entry rows of the field with that name.
            if (v instanceof Collection) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                // Rows already present on the new record are removed, so the result holds only the
                // map's rows.
                rows.clear();
                for (Object r : (Collection<Object>) v) {
                    DynamicObject row = rows.addNew();
                    // An element that is not a Map still adds an empty row. Values inside a row
                    // are set as they are, so nested lists are not expanded.
                    if (r instanceof Map) {
                        for (Map.Entry<String, Object> f : ((Map<String, Object>) r).entrySet()) {
                            row.set(f.getKey(), f.getValue());
                        }
                    }
                }
            } else {
                obj.set(e.getKey(), v);
            }
        }
        return obj;
    }
}
