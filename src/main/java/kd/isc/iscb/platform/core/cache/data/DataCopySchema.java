/*
 * Loads an isc_data_copy record through the record cache and raises IscBizException when the id is
 * 0 or no record is found.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/** An integration scheme (isc_data_copy) by id, with its entries. */
public final class DataCopySchema {
    private DataCopySchema() {
    }

    public static DynamicObject get(long id) {
        // Id 0 skips the load and fails with the same message as a missing record.
        DynamicObject schema = id == 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "isc_data_copy");
        if (schema == null) {
            throw new IscBizException(String.format("集成方案（id=%s）不存在或已被删除。", id));
        }
        return schema;
    }
}
