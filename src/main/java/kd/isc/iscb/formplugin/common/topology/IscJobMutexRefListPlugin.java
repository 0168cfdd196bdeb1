/*
 * Lists every integration record that points to one job mutex, whose id comes from the "id" custom
 * parameter. The list is built on load and again on the "refresh" operation. Four entity types are
 * queried by "job_mutex_id", and each hit becomes a row in "entryentity" holding its type and the
 * loaded record. Clicking a row's item link opens that record in a tab, using the stored type as
 * the form to show.
 */
package kd.isc.iscb.formplugin.common.topology;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;

public class IscJobMutexRefListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        refresh();
    }

    private void refresh() {
        // The parameter must be a non-null Long, or unboxing throws before any query runs.
        long id = (Long) getView().getFormShowParameter().getCustomParam("id");

        // One filter is shared by all four queries, so each entity needs a "job_mutex_id" field.
        QFilter qFilter = new QFilter("job_mutex_id", "=", id);
        DynamicObjectCollection isc_data_copy_triggers = QueryServiceHelper.query("isc_data_copy_trigger",
                "number,id,name,enable,createtime,modifytime", new QFilter[]{qFilter});
        DynamicObjectCollection isc_service_flows = QueryServiceHelper.query("isc_service_flow", "number,id,name,enable,createtime,modifytime", new QFilter[]{qFilter});
        DynamicObjectCollection iscx_data_flow_triggers = QueryServiceHelper.query("iscx_data_flow_trigger",
                "number,id,name,enable,createtime,modifytime", new QFilter[]{qFilter});
        DynamicObjectCollection isc_data_comps = QueryServiceHelper.query("isc_data_comp",
                "number,id,name,enable,createtime,modifytime", new QFilter[]{qFilter});

        IDataModel model = this.getModel();
        model.getDataEntity(true);
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        // Clearing first stops a refresh from appending duplicates; rows are then grouped by type
        // in the query order below.
        entries.clear();
        for (DynamicObject isc_data_copy_trigger : isc_data_copy_triggers) {
            this.buildEntry(entries, isc_data_copy_trigger, "isc_data_copy_trigger");
        }
        for (DynamicObject isc_service_flow : isc_service_flows) {
            this.buildEntry(entries, isc_service_flow, "isc_service_flow");
        }
        for (DynamicObject iscx_data_flow_trigger : iscx_data_flow_triggers) {
            this.buildEntry(entries, iscx_data_flow_trigger, "iscx_data_flow_trigger");
        }
        for (DynamicObject isc_data_comp : isc_data_comps) {
            this.buildEntry(entries, isc_data_comp, "isc_data_comp");
        }
        // Pushes the rebuilt rows to the client; without it the grid keeps showing the old rows.
        this.getView().updateView("entryentity");
    }

    /**
     * Loads each record in full by id and entity name, one load per row. The entity name goes into
     * "type" so that a link click can open the right form.
     */
    private void buildEntry(DynamicObjectCollection entries, DynamicObject obj, String type) {
        DynamicObject object = entries.addNew();
        object.set("type", type);
        object.set("item", BusinessDataServiceHelper.loadSingle(obj.get("id"), type));
        object.set("enable", obj.get("enable"));
        object.set("createtime", obj.get("createtime"));
        object.set("modifytime", obj.get("modifytime"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the "refresh" operation reloads the rows; all other operations pass through
        // unchanged.
        if (args.getOperateKey().equals("refresh")) {
            refresh();
            getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "IscJobMutexRefListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Acts only on the "item" column and on non-negative row indexes.
        if ("item".equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
            IDataModel model = this.getModel();
            DynamicObject data = model.getDataEntity(true);
            DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
            DynamicObject currentObject = entryentity.get(evt.getRowIndex());
            // The form id comes from the row's stored type, and "item_id" supplies the referenced
            // record's id.
            FormOpener.showTabView(this, currentObject.getString("type"), currentObject.get("item_id"));
        }
    }
}
