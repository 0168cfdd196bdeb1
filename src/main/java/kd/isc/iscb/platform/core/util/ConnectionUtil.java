package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** Connections of the source system an integration object (isc_metadata_schema) belongs to. */
public final class ConnectionUtil {
    private ConnectionUtil() {
    }

    /** The schema's data source (group) names the system connection (dblink) that is opened. */
    public static ConnectionWrapper getConnectionByMeta(DynamicObject meta) {
        long groupId = D.l(meta.get("group_id"));
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(groupId, "isc_data_source");
        if (dataSource == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）的数据源不存在。",
                    "ConnectionUtil_0", "isc-iscb-platform-core"), meta.get("full_name")));
        }
        ConnectionManager.checkConnection(dataSource);
        Object link = dataSource.get("dblink");
        return ConnectionManager.getConnection(link instanceof DynamicObject ? D.l(((DynamicObject) link).getPkValue()) : D.l(link));
    }
}
