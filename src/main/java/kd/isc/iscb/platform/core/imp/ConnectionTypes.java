/*
 * Upserts one connection type by its number: the record is looked up by number, then reloaded in
 * full or created, its fields and entry rows overwritten from the map, saved, and the
 * database-type environment reset.
 */
package kd.isc.iscb.platform.core.imp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;

/** Writes connection types given as maps (fields, "entryentity" rows) into isc_connection_type, by number. */
public final class ConnectionTypes {

    private ConnectionTypes() {
    }

    @SuppressWarnings("unchecked")
    public static void save(Map<String, Object> type) {
        // This first load fetches only the id, enough to tell whether the number exists; the full
        // record is then loaded by that key so every field can be set.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_connection_type", "id",
                new QFilter[] {new QFilter("number", "=", type.get("number"))});
        obj = obj == null ? BusinessDataServiceHelper.newDynamicObject("isc_connection_type")
                : BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_connection_type");
        for (Map.Entry<String, Object> e : type.entrySet()) {
            // Entry rows are replaced whole: existing rows are cleared, then each map adds one new
            // row with every key set as a field.
            if ("entryentity".equals(e.getKey()) && e.getValue() instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
                rows.clear();
                for (Object r : (List<Object>) e.getValue()) {
                    DynamicObject row = rows.addNew();
                    ((Map<String, Object>) r).forEach(row::set);
                }
            } else if (!"id".equals(e.getKey())) {
                // The map's "id" is skipped, so an existing record keeps its key and a new one
                // keeps its own.
                obj.set(e.getKey(), e.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        DatabaseType.resetEnvironment();
    }
}
