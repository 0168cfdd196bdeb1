/*
 * Gives scripts record access by wrapping the platform's query, load and save helpers and turning
 * DynamicObjects into maps and back through DynamicObjectUtil.
 */
package kd.isc.iscb.platform.core.fn.orm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;

/**
 * "ORM" of the scripts: the platform's records of an entity. ORM.query(entity, fields[,
 * conditions]) gives maps, ORM.load(entity, id) one record as a map (null when absent),
 * ORM.save(entity, map) stores a new record and gives its id.
 */
public class ORMToolKit {

    public List<Map<String, Object>> query(String entity, String fields, Object conditions) {
        // BizQueryFunction.filters turns the conditions into query filters, and each row of the
        // result collection becomes one map.
        return DynamicObjectUtil.objectCollection2List(QueryServiceHelper.query(entity, fields, BizQueryFunction.filters(conditions)));
    }

    public List<Map<String, Object>> query(String entity, String fields) {
        // Same as the three-argument query with null conditions.
        return query(entity, fields, null);
    }

    public Map<String, Object> load(String entity, Object id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        return obj == null ? null : DynamicObjectUtil.object2Map(obj);
    }

    public Object save(String entity, Map<String, Object> values) {
        // map2Object builds the record from the map; its key is read only after the save, so the
        // id given back is the one the save leaves on the object.
        DynamicObject obj = DynamicObjectUtil.map2Object(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    @Override
    public String toString() {
        return "ORM";
    }
}
