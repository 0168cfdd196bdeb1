/*
 * Form plugin listing event bindings from the T_ISCB_CON_EVT_BND table of the database reached
 * through the "dblink" custom parameter. The link id is kept in the page cache so the "refresh"
 * operation reruns the same query. Each query loads the link record to work out the hub value to
 * filter on. It then opens a connection while a resource license flag is pushed, reads the newest
 * 500 rows and replaces the entry grid with them.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class EventBindFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DB_LINK = "dblink";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object dblinkObj = params.get(DB_LINK);
        if (dblinkObj != null) {
            // Cached as a string; refresh passes this string back as the id for loadSingle and
            // D.l.
            getPageCache().put(DB_LINK, D.s(dblinkObj));
            queryByDatabaseLink(D.s(dblinkObj));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("refresh".equals(e.getOperateKey())) {
            queryByDatabaseLink(getPageCache().get(DB_LINK));
        }
    }

    private void queryByDatabaseLink(Object dblink) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
        String iscHub = ConnectorUtil.getIscHub(link);
        String type = link.getString("database_type");
        // The push happens before the connection opens, and the pop sits in finally, so the flag
        // stays balanced even when getConnection or the query throws.
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dblink))) {
            List<Object> values = new ArrayList<>(1);
            List<Integer> types = new ArrayList<>(1);
            // Links of type "self" filter on the literal "{self}" instead of the hub derived from
            // the link.
            if (("self").equals(type)) {
                iscHub = "{self}";
            }
            values.add(iscHub);
            types.add(Types.VARCHAR);
            String sql = "select fid,fcreated_time,fisc_hub,fentity,ftrigger_type, ftrigger_id,fevents,frequired_fields from T_ISCB_CON_EVT_BND " +
                    " where fisc_hub = ? " +
                    " order by fcreated_time desc ";
            // topSQL applies the connection's own row limit, and with the descending order this
            // keeps the 500 newest bindings.
            sql = cn.topSQL(sql, 500);
            ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
            try {
                showEntryData(reader);
            } finally {
                // The reader is closed in its own finally, before try-with-resources closes the
                // connection.
                reader.close();
            }
        } catch (Throwable ex) {
            // Any Throwable is shown on the form, not rethrown; if it happens before
            // showEntryData, the grid keeps its previous rows.
            FormOpener.showErrorMessage(getView(), ex);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    private void showEntryData(ObjectReader<DataRow> reader) {
        // The grid is emptied first so a refresh replaces rows instead of appending duplicates.
        getModel().deleteEntryData(ENTRY_ENTITY);
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);

        for (DataRow data = reader.read(); data != null; data = reader.read()) {
            DynamicObject row = entryentity.addNew();
            setRowValues(row, data);
        }
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * id,fcreated_time,fisc_hub,fentity,ftrigger_type, ftrigger_id,fevents,frequired_fields
     */
    private void setRowValues(DynamicObject row, DataRow data) {
        row.set("id", data.getValue("fid"));
        // A null creation time stays null; otherwise D.t converts it.
        row.set("created_time", data.getValue("fcreated_time") == null ? null : D.t(data.getValue("fcreated_time")));
        // The hub column is stored as a flag: true only when the stored hub is "{self}".
        row.set("isc_hub", data.getValue("fisc_hub").equals("{self}"));
        row.set("entity", data.getValue("fentity"));
        row.set("trigger_type", data.getValue("ftrigger_type"));

        // The raw trigger id is replaced by a display name resolved from the trigger type.
        row.set("trigger_id", EventUtils.getTriggerName(data.getValue("ftrigger_id"), D.s(data.getValue("ftrigger_type"))));
        row.set("events", data.getValue("fevents"));
        row.set("frequired_fields", data.getValue("frequired_fields"));
    }
}
