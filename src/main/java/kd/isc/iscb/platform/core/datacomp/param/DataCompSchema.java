/*
 * Loads comparison schemes and resolves the data copy scheme they run on, turning a missing record
 * into a business exception so callers need not check for null.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/** Data comparison schemes (isc_data_comp). */
public final class DataCompSchema {

    private DataCompSchema() {
    }

    public static DynamicObject get(long id) {
        // An id of 0 counts as missing without any load.
        DynamicObject comp = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_data_comp");
        if (comp == null) {
            throw new IscBizException(String.format("数据对比方案（id=%s）不存在或已被删除。", id));
        }
        return comp;
    }

    /**
     * The data copy scheme (isc_data_copy) the comparison runs on: the scheme of its start scheme
     * when it has one, else its own.
     */
    public static DynamicObject getDataCopy(DynamicObject comp) {
        // The start scheme's data copy id takes priority. A missing start scheme or an unset link
        // gives 0, which falls back to the scheme's own data_copy_id.
        long id = 0;
        Object trigger = comp.get("data_copy_trigger");
        if (trigger instanceof DynamicObject) {
            DynamicObject t = BusinessDataServiceHelper.loadSingle(((DynamicObject) trigger).getPkValue(), "isc_data_copy_trigger");
            id = t == null ? 0 : t.getLong("data_copy_id");
        }
        if (id == 0) {
            id = comp.getLong("data_copy_id");
        }
        DynamicObject dc = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
        if (dc == null) {
            throw new IscBizException(String.format("数据对比方案（%s）没有指定集成方案。", comp.getString("number")));
        }
        return dc;
    }
}
