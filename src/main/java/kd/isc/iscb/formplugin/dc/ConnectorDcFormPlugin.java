/*
 * Shows a list of data centers passed in by the caller and returns the one the user picks.
 * afterBindData rebuilds the grid from the "dc_list" custom parameter. Both the "select" operation
 * and a double-click read the chosen row through getSelectedRowData, hand the data center code
 * back to the parent view and close the dialog.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConnectorDcFormPlugin extends AbstractFormPlugin implements CellClickListener {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DATACENTER = "datacenter";
    private static final String DATACENTER_NAME = "datacenter_name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid needs this listener registered in order to deliver cellDoubleClick.
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object dc = params.get("dc_list");
        // Without a "dc_list" parameter the grid keeps whatever rows it was bound with.
        if (dc == null) {
            return;
        }

        // A List fills only the datacenter column, and any other value is cast to a Map whose keys
        // fill datacenter and whose values fill datacenter_name.
        if (dc instanceof List) {
            List<String> dcList = (List<String>) dc;
            // Existing rows are deleted first, so each bind shows only the data centers that were
            // passed in.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            for (String datacenter : dcList) {
                DynamicObject obj = entries.addNew();
                obj.set(DATACENTER, datacenter);
            }
        } else {
            Map<String, String> dcMap = (Map<String, String>) dc;
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            Iterator<Map.Entry<String, String>> it = dcMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                DynamicObject obj = entries.addNew();
                obj.set(DATACENTER, entry.getKey());
                obj.set(DATACENTER_NAME, entry.getValue());
            }
        }

        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("select".equals(operateKey)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            int[] rowNum = entryGrid.getSelectRows();
            // Only a single selected row is returned, and otherwise the dialog stays open.
            if (rowNum.length == 1) {
                Map<String, Object> selectedRowData = getSelectedRowData(rowNum[0]);
                this.getView().returnDataToParent(selectedRowData);
                this.getView().close();
            }
        }
    }

    private Map<String, Object> getSelectedRowData(int row) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        Map<String,Object> data = new HashMap<String,Object>();
        String center =  rowEntity.getString(DATACENTER);
        // a value like "name　(code)" is reduced to the code inside the last parentheses
        String splitTag = "　(";
        int prefix = center.lastIndexOf(splitTag);
        int suffix = center.lastIndexOf(')');
        if(prefix > 0 && prefix < suffix) {
            center = center.substring(prefix+2, suffix);
        }
        // The result map holds the single key datacenter.
        data.put(DATACENTER, center);
        return data;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // A double-click returns the clicked row directly, without checking the grid selection.
        Map<String,Object> data = getSelectedRowData(evt.getRow());
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
