// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Flat queries: each result row holds the selected fields under their (dotted) names or aliases. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        java.util.List<DynamicObject> rows = Store.query(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] o = orderBy.trim().split("\\s+");
            java.util.Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(o[0]), b.get(o[0]));
            rows.sort(o.length > 1 && o[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        for (DynamicObject r : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String f : selectFields.split(",")) {
                String[] parts = f.trim().split("(?i)\\s+as\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Object v = r.get(parts[0]);
                row.set(parts.length > 1 ? parts[1] : parts[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(row);
        }
        return out;
    }

    /** The ids of the matching records, at most top of them (top < 0: all). */
    public static java.util.List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (DynamicObject r : query(entityName, "id", filters, orderBy, top)) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.load(pk, entityName) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }
}
