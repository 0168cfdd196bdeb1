/*
 * Loads an isc_data_copy_trigger record through the record cache and raises IscBizException when
 * the id is 0 or no record is found.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/** A start scheme of data copy (isc_data_copy_trigger) by id. */
public final class DataCopyTrigger {
    private DataCopyTrigger() {
    }

    public static DynamicObject get(long id) {
        // Id 0 skips the load and fails with the same message as a missing record.
        DynamicObject trigger = id == 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "isc_data_copy_trigger");
        if (trigger == null) {
            throw new IscBizException(String.format("启动方案（id=%s）不存在或已被删除。", id));
        }
        return trigger;
    }
}
