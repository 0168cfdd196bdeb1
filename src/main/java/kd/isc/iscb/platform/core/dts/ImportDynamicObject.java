/*
 * Turns the JSON of one record into a platform record and saves it. importResource parses and
 * checks the content, loads the record of that id or makes a new one, lets fill copy the fields
 * onto it recursively, then saves that record alone. Because each content is saved on its own,
 * innerImport stopping at a throwing content leaves the ones before it saved.
 */
package kd.isc.iscb.platform.core.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Writes resources given as their content into the platform: a content is the JSON of one record,
 * naming its entity in "$entityname" and its primary key in "id". A record whose id exists is
 * overwritten, any other is added under that id. A reference is the referred record's id (or a
 * nested object holding it), an entry is a list of rows.
 */
public final class ImportDynamicObject {

    private ImportDynamicObject() {
    }

    /** Imports the contents in their order (the resources they need first). */
    public static void innerImport(List<String> contents) {
        for (String content : contents) {
            importResource(content);
        }
    }

    /** Imports one content; gives the record's primary key. */
    @SuppressWarnings("unchecked")
    public static Object importResource(String content) {
        Object parsed = Json.toObject(content);
        if (!(parsed instanceof Map) || D.s(((Map<String, Object>) parsed).get("$entityname")) == null) {
            throw new IscBizException(ResManager.loadKDString("资源内容不是带有“$entityname”的记录。",
                    "ImportDynamicObject_0", "isc-iscb-platform-core"));
        }
        Map<String, Object> res = (Map<String, Object>) parsed;
        String entity = D.s(res.get("$entityname"));
        Object id = res.get("id");
        // A new record also gets the given id, since fill sets the "id" field like any other; with
        // no id in the content, the key is whatever the new object has.
        DynamicObject obj = id != null && QueryServiceHelper.exists(entity, id)
                ? BusinessDataServiceHelper.loadSingle(id, entity)
                : BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, res);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // Keys starting with "$", such as "$entityname", are directives, not fields.
            if (key.startsWith("$")) {
                continue;
            }
            // An entry is replaced whole: its rows are cleared and each map in the list is filled
            // into a new row, while list items that are not maps are skipped; e.g. [{"qty":2},"x"]
            // leaves one row.
            if (obj.get(key) instanceof DynamicObjectCollection && value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                for (Object row : (List<Object>) value) {
                    if (row instanceof Map) {
                        fill(rows.addNew(), (Map<String, Object>) row);
                    }
                }
            } else if (value instanceof Map) {
                // A nested object stands for a reference, and only its "id" is stored.
                obj.set(key, ((Map<String, Object>) value).get("id"));
            } else {
                obj.set(key, value);
            }
        }
    }
}
