/*
 * Loads a system connection's isc_database_link record and fails with a localized IscBizException
 * when it is absent; it also tells whether a password counts as empty.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The configuration of a system connection: its isc_database_link record.
 */
public final class ConnectionConfig {

    private ConnectionConfig() {
    }

    /** The isc_database_link record with this id; a missing record raises IscBizException. */
    public static DynamicObject getConfig(long id) {
        // Id 0 is treated as absent without a load, so it raises the same error as a deleted
        // record.
        DynamicObject cfg = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
        if (cfg == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("系统连接（id=%s）不存在或已被删除。",
                    "ConnectionConfig_0", "isc-iscb-platform-core"), id));
        }
        return cfg;
    }

    /** A password counts as empty when it is null or only blanks. */
    public static boolean isEmptyPassword(String password) {
        // For example, "   " counts as empty, while " a " does not.
        return password == null || password.trim().isEmpty();
    }
}
