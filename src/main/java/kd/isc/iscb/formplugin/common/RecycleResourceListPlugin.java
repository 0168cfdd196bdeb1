/*
 * Restores a recycled resource from its JSON snapshot. The record with the snapshot's id is
 * loaded, or created if it is missing. Known fields are copied back, entry lists are rebuilt row
 * by row, and the record is saved.
 */
package kd.isc.iscb.formplugin.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * The recycle bin of resources: a resource is kept as the JSON of its record (field to value, an
 * entry as a list of its rows) and can be put back as it was.
 */
public class RecycleResourceListPlugin extends AbstractListPlugin {

    /**
     * Writes the resource of the entity back from its JSON content, under its id: the record is
     * overwritten when it exists and made anew otherwise. Fields the entity does not have are left out.
     */
    @SuppressWarnings("unchecked")
    public static void restore(String entity, String content) {
        Object parsed = Json.toObject(content);
        // Content that does not parse to a map, or whose id reads as 0, is refused before anything
        // is loaded.
        if (!(parsed instanceof Map) || D.l(((Map<String, Object>) parsed).get("id")) == 0) {
            throw new IscBizException("The content of the " + entity + " resource has no id.");
        }
        Map<String, Object> data = (Map<String, Object>) parsed;
        DynamicObject o = BusinessDataServiceHelper.loadSingle(D.l(data.get("id")), entity);
        // A resource with no stored record gets a fresh object, which is then filled in and saved
        // under the same id.
        if (o == null) {
            o = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            // Keys the entity has no property for are skipped instead of failing the set call.
            if (!o.values().containsKey(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            // An entry property given a list is rebuilt: old rows are dropped and each element,
            // which must be a map, sets its keys on a new row.
            if (o.get(e.getKey()) instanceof DynamicObjectCollection && v instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (Object r : (List<Object>) v) {
                    DynamicObject row = rows.addNew();
                    ((Map<String, Object>) r).forEach(row::set);
                }
            } else if (v instanceof Map || v instanceof List) {
                o.set(e.getKey(), Json.toString(v));
            } else {
                o.set(e.getKey(), v);
            }
        }
        // The id is set last as a long, so even a newly made object is saved under the snapshot's
        // id.
        o.set("id", D.l(data.get("id")));
        SaveServiceHelper.save(new DynamicObject[] {o});
    }
}
