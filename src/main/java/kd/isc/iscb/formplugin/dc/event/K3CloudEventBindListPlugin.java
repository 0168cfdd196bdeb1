/*
 * Form plugin that pages through the event bindings of a K3Cloud Web API connection given as the
 * "dblink" custom parameter, 200 rows per page. The zero-based page index lives in the page cache
 * under "page_index". The "last_page" and "next_page" operations step from that index and call
 * queryByDatabaseLink, which stores the new index only when a page is actually shown. Rows arrive
 * as string lists and are written into the entry grid, with trigger ids turned into names.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3CloudWebApiFactory;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3EventUtils;
import kd.isc.iscb.util.dt.D;

public class K3CloudEventBindListPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object dblink = params.get("dblink");
        if (dblink != null) {
            getPageCache().put("dblink", D.s(dblink));
            queryByDatabaseLink(D.s(dblink), 0);
            // Written after the query as well, so the index is 0 even when the first query failed
            // and stored nothing.
            getView().getPageCache().put("page_index", "0");
        }
    }

    private void queryByDatabaseLink(String dblink, int page) {
        int limit = 200;
        // For example, page 2 gives start 400 with limit 200, which covers rows 400 to 599.
        int start = page * limit;
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dblink))) {
            if (!(cn.getFactory() instanceof K3CloudWebApiFactory)) {
                // A non-K3Cloud connection throws here; the catch below shows it as an error.
                throw new UnsupportedOperationException();
            } else {
                List<List<String>> list = K3EventUtils.queryEventBnd(cn, start, limit);
                // An empty page past the first means the end was reached. The grid and index stay
                // unchanged, so pressing next again repeats the notice. An empty first page is
                // still shown, which clears the grid.
                if (list.isEmpty() && page != 0) {
                    getView().showTipNotification(ResManager.loadKDString("已经是最后一页。", "K3CloudEventBindListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                } else {
                    showEventBind(list);
                    getView().getPageCache().put("page_index", D.s(page));
                }

            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(getView(), ex);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    private void showEventBind(List<List<String>> list) {

        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Cleared before refilling so each page replaces the previous one.
        dynamicObjects.clear();

        for (List<String> strings : list) {
            DynamicObject temp = dynamicObjects.addNew();
            // Columns are positional: 0 id, 1 created, 2 modified, 3 entity, 4 trigger type, 5
            // trigger id, 6 events, 7 required fields.
            temp.set("id", strings.get(0));
            temp.set("created_time", D.t(strings.get(1)));
            temp.set("modify_time", D.t(strings.get(2)));
            temp.set("entity", strings.get(3));
            temp.set("trigger_type", strings.get(4));
            String trigger_name = EventUtils.getTriggerName(strings.get(5), D.s(strings.get(4)));
            temp.set("trigger_name", trigger_name);
            temp.set("events", strings.get(6));
            temp.set("frequired_fields", strings.get(7));
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The link is read from the show parameters, not the page cache, and without it both
        // operations do nothing.
        Object dblink = params.get("dblink");
        if (dblink == null) {
            return;
        }
        int page_index = D.i(this.getView().getPageCache().get("page_index"));
        if ("last_page".equals(key)) {
            // Going back from page 0 gives -1, so a notice is shown and no query runs.
            int index = --page_index;
            if (index < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是第一页。", "K3CloudEventBindListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            this.queryByDatabaseLink(D.s(dblink), index);
        } else if ("next_page".equals(key)) {
            // No upper bound is checked here; queryByDatabaseLink reports the last page when the
            // next one comes back empty.
            int index = ++page_index;
            this.queryByDatabaseLink(D.s(dblink), index);
        }
    }
}
