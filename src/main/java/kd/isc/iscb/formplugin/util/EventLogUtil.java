/*
 * Opens the event-log or event-queue view that fits a trigger, and manages event-binding state on
 * database links. showEventLogList picks the target form by first checking, through getK3LinkId,
 * whether the trigger's source data source uses a k3cloud_sdk link, and then whether the trigger
 * type is an event source. clearEvtBind undeploys through a connection to a link, and
 * updateDeployState writes the link's deploy state directly into t_isc_database_link.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ischub.triggerInfo.TriggerUtil;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class EventLogUtil {

    /**
     * A null trigger id opens nothing. The k3cloud_sdk check runs first, so such triggers always
     * get the isc_k3_evt_que tab, even when their type is an event source.
     */
    public static void showEventLogList(AbstractFormPlugin form, String abstractTriggerType, Object triggerId) {
        if (triggerId != null) {
            long id = D.l(triggerId);
            long k3linkId = getK3LinkId(abstractTriggerType, id);
            if(k3linkId != 0L){
                final Map<String, Object> params = new HashMap<>(2);
                params.put("dblink", k3linkId);
                params.put("frompage", "databaseLink");
                FormOpener.showTabForm(form, "isc_k3_evt_que", null, params, null);
            }else if (TriggerUtil.isEventSrcType(abstractTriggerType, id)) {
                FormOpener.showList(form, "isc_res_evt_log", "trigger", id);
            } else {
                Map<String, Object> params = new HashMap<>(2);
                // Only data-copy triggers carry the link id and name; other triggers get just
                // their id and type.
                if (QueryServiceHelper.exists("isc_data_copy_trigger",id)) {
                    DynamicObject dblink = getDblinkByTriggerId(id);
                    params.put("dblink", dblink.getLong("id"));
                    params.put("name", dblink.getString("name"));
                }
                params.put("trigger_id", id);
                params.put("type", abstractTriggerType);
                FormOpener.showTabForm(form, "isc_con_evt_que", null, params, null);
            }
        }
    }

    private static DynamicObject getDblinkByTriggerId(long triggerId) {
        DynamicObject dataSource = ConnectionUtil.getDataSourceByTrigger(triggerId);
        return BusinessDataServiceHelper.loadSingle(dataSource.get("dblink_id"), "isc_database_link");
    }

    /**
     * The finally block undoes the resource-license push and closes the connection, so both also
     * happen when undeploy throws.
     */
    public static void clearEvtBind(long dblinkId, String serverURL, String adminPassword) {
        ConnectionManager.pushResLicense(true);
        ConnectionWrapper connection = null;
        try {
            connection = ConnectionManager.getConnection(dblinkId);
            String iscHub = ConnectorUtil.getIscHub(connection.getConfig());
            connection.getFactory().undeploy(connection, iscHub, serverURL, adminPassword);
        } finally {
            ConnectionManager.popResLicense();
            ConnectorUtil.close(connection);
        }
    }

    public static void updateDeployState(long dblink, String deployState) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String sql = "update t_isc_database_link set fdeploy_state = ?, fmodifytime = ? where fid = ?";
            // Values and SQL types are parallel lists: the state as VARCHAR, the current time as
            // the modify time, and the link id as BIGINT.
            DbUtil.executeUpdate(cn, sql, Arrays.asList(new Object[]{deployState, new Timestamp(System.currentTimeMillis()), dblink}), Arrays.asList(new Integer[]{Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT}));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Follows the trigger's source schema to its group data source, the cached config and that
     * config's dblink, then reloads the link with its connector type. Returns the link id only for
     * connector number k3cloud_sdk; 0 means there is no link or the link has another type.
     */
    private static long getK3LinkId(String abstractTriggerType, long id) {
        DynamicObject object = TriggerUtil.getTrigger(abstractTriggerType).getSrcSchema(id);
        DynamicObject dataSource = object.getDynamicObject("group");
        dataSource = DataSource.get(dataSource.getLong("id")).getConfig();
        DynamicObject link = dataSource.getDynamicObject("dblink");
        if(link != null){
            link = BusinessDataServiceHelper.loadSingle("isc_database_link", "dum_link", new QFilter[]{new QFilter("id", "=", link.getLong("id"))});
            DynamicObject cnType = link.getDynamicObject("dum_link");
            String cnNumber = cnType.getString("number");
            if("k3cloud_sdk".equals(cnNumber)){
                return link.getLong("id");
            }else{
                return 0L;
            }
        }else{
            return 0L;
        }
    }
}
