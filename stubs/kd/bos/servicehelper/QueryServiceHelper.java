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
            // Only the first order field and its direction are used. The platform takes a
            // comma-separated list of fields to sort by.
            String[] o = orderBy.trim().split("\\s+");
            java.util.Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(o[0]), b.get(o[0]));
            rows.sort(o.length > 1 && o[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        for (DynamicObject r : rows) {
            // A selected field of an entry (entry.field) gives one row per entry row, as a join.
            String entry = null;
            for (String f : selectFields.split(",")) {
                String p = f.trim().split("(?i)\\s+as\\s+")[0];
                if (p.indexOf('.') > 0 && r.get(p.substring(0, p.indexOf('.'))) instanceof DynamicObjectCollection) {
                    entry = p.substring(0, p.indexOf('.'));
                    break;
                }
            }
            java.util.List<DynamicObject> entryRows = entry == null ? null : (DynamicObjectCollection) r.get(entry);
            for (int i = 0; i < (entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size()); i++) {
                if (top >= 0 && out.size() >= top) {
                    break;
                }
                DynamicObject row = new DynamicObject(type);
                for (String f : selectFields.split(",")) {
                    String[] parts = f.trim().split("(?i)\\s+as\\s+");
                    if (parts[0].isEmpty()) {
                        continue;
                    }
                    Object v = entry != null && parts[0].startsWith(entry + ".")
                            ? (entryRows.isEmpty() ? null : entryRows.get(i).get(parts[0].substring(entry.length() + 1)))
                            : r.get(parts[0]);
                    row.set(parts.length > 1 ? parts[1] : parts[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(row);
            }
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
