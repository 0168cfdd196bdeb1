/*
 * Resolves the data source of an integration object or of a start scheme by loading records
 * through BusinessDataServiceHelper. For an integration object it also opens the connection that
 * the data source's dblink names. Missing records are reported as IscBizException with localized
 * messages.
 */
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
        // group_id holds the id of the schema's isc_data_source record.
        long groupId = D.l(meta.get("group_id"));
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(groupId, "isc_data_source");
        if (dataSource == null) {
            // The message names the schema by its full_name.
            throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）的数据源不存在。",
                    "ConnectionUtil_0", "isc-iscb-platform-core"), meta.get("full_name")));
        }
        // The data source is checked through ConnectionManager before its connection is taken.
        ConnectionManager.checkConnection(dataSource);
        Object link = dataSource.get("dblink");
        // dblink may come back as a loaded reference, whose key is then taken, or as a bare id
        // value; either way the result is the id passed to getConnection.
        return ConnectionManager.getConnection(link instanceof DynamicObject ? D.l(((DynamicObject) link).getPkValue()) : D.l(link));
    }

    /**
     * The source data source of a start scheme (isc_data_copy_trigger): its own source system when
     * it names one, else its data copy's data source.
     */
    public static DynamicObject getDataSourceByTrigger(long triggerId) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
        if (trigger == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("启动方案(%s)不存在。",
                    "ConnectionUtil_1", "isc-iscb-platform-core"), triggerId));
        }
        // A value above 0 means the scheme names its own source system, which wins over the data
        // copy's source.
        long sourceId = D.l(trigger.get("new_source_system_id"));
        if (sourceId > 0) {
            return BusinessDataServiceHelper.loadSingle(sourceId, "isc_data_source");
        }
        // Falls back to the scheme's data copy. A missing copy gives null, while a missing scheme
        // throws.
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(D.l(trigger.get("data_copy_id")), "isc_data_copy");
        return copy == null ? null : copy.getDynamicObject("data_source");
    }
}
