/*
 * Loads single records through BusinessDataServiceHelper's cached loads, either by id or by
 * number.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads records through the platform's record cache.
 */
public final class DynamicObjectCacheProxy {

    private DynamicObjectCacheProxy() {
    }

    public static DynamicObject getById(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    public static DynamicObject getByNumber(String entity, String number) {
        // Only the id property is selected, so the returned record carries its id and no other
        // field.
        return BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                new QFilter[] { new QFilter("number", "=", number) });
    }
}
