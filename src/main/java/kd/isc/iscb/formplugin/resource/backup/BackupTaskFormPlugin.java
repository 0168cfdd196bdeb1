/*
 * Edits one backup task, whose entry grid "entryentity" lists the resources to back up. A save is
 * cancelled unless the grid holds between one and Util.getBackupLimit() rows. The "choose_res"
 * operation opens a modal multi-select resource list, and its close callback, tagged "select_res",
 * passes the chosen rows to addResources. addResources refreshes rows already present, matched on
 * entity and primary key, and appends the rest. The "log" operation shows the log of the single
 * selected row, and entering a name fills "billno" with a hash of that name.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class BackupTaskFormPlugin extends AbstractFormPlugin {
    /**
     * Shared by all instances; it records failures caught in afterDoOperation.
     */
    private static Log logger = LogFactory.getLog(BackupTaskFormPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate oper = (AbstractOperate) args.getSource();
        String key = oper.getOperateKey();

        if ("save".equals(key)) {
            // 至少添加一个资源
            int size = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
            // An empty grid cancels the save with one tip, and too many rows cancel it with
            // another; with a limit of 3, four rows take the second branch.
            if (size == 0) {
                String tips = ResManager.loadKDString("请选择资源。", "BackupTaskFormPlugin_1", "isc-iscb-platform-formplugin");
                getView().showTipNotification(tips);
                // Cancelling here stops the save before the task is written.
                args.setCancel(Boolean.TRUE);
            } else if (size > Util.getBackupLimit()) {
                String tips = ResManager.loadKDString("最多添加%s个资源。", "BackupTaskFormPlugin_2", "isc-iscb-platform-formplugin", Util.getBackupLimit());
                getView().showTipNotification(tips);
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String key = args.getOperateKey();
        // Any Throwable from opening the list or the log is logged with the operation key and
        // shown as a tip, so it never leaves the event handler.
        try {

            if ("choose_res".equals(key)) {
                showF7();
            } else if ("log".equals(key)) {
                showLog();
            }
        } catch (Throwable t) {
            logger.error("The operation of " + key + " has an exception", t);
            getView().showTipNotification(t.getMessage());
        }
    }

    private void showLog() {
        EntryGrid e = (EntryGrid) getControl("entryentity");
        int[] selectRows = e.getSelectRows();
        // Zero or several selected rows are rejected, because a log is shown for one resource at a
        // time.
        if (selectRows.length != 1) {
            String tips = String.format(ResManager.loadKDString("请选择一条数据查看日志。", "BackupTaskFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            getView().showTipNotification(tips);
            return;
        }
        // The grid's selected row index is used directly as the index into the model's entry
        // collection; the type number and res_pk identify the resource for Util.showLog.
        DynamicObject selectRes = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(selectRows[0]);
        Util.showLog(getView(), selectRes.getString("res_type.number"), selectRes.getString("res_pk"));
    }

    private void showF7() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("isc_resource_f7");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setF7Style(0);
        p.setMultiSelect(true);
        p.setShowTitle(true);
        p.setHasRight(true);

        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("700px");
        p.getOpenStyle().setInlineStyleCss(css);

        // closedCallBack matches this action id to send the returned selection to addResources.
        p.setCloseCallBack(new CloseCallBack(this, "select_res"));

        p.setShowFilter(false);
        p.setShowQuickFilter(false);
        // The same backup limit checked on save is handed to the resource list as custom parameter
        // "limit".
        p.setCustomParam("limit", Util.getBackupLimit());
        getView().showForm(p);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return, such as closing the list without choosing, leaves the grid as it was.
        if (returnData == null) {
            return;
        }

        if ("select_res".equals(actionId)) {
            addResources((ListSelectedRowCollection) returnData);
        }
    }

    private void addResources(ListSelectedRowCollection collection) {
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The index is built once from the rows present before this selection is added.
        Map<String, DynamicObject> objectMap = convertToMap(entries);

        for (ListSelectedRow row : collection) {
            Object resourcesId = row.getPrimaryKeyValue();
            String entity = row.getFormID();

            // 是否已经存在
            String key = SolutionUtil.getFullKey(entity, resourcesId);
            // On a hit the existing row is reused and overwritten, so a resource already listed is
            // refreshed instead of being appended a second time.
            DynamicObject existedRes = objectMap.get(key);
            DynamicObject item;
            if (existedRes != null) {
                item = existedRes;
            } else {
                item = entries.addNew();
            }

            // Every field is reloaded from the database, so reused rows also get the current
            // number, name and time; res_time is read from the field that
            // SolutionUtil.getTimeField names for the entity.
            DynamicObject res = BusinessDataServiceHelper.loadSingle(resourcesId, entity);
            item.set("res_type", BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype"));
            item.set("res_number", res.getString("number"));
            item.set("res_name", res.getString("name"));
            item.set("res_pk", res.getPkValue());
            item.set("res_time", res.get(SolutionUtil.getTimeField(entity)));

        }

        // Without this refresh the client grid would not show the rows changed in the model.
        getView().updateView("entryentity");
    }

    /**
     * 转换为Map
     */
    private static Map<String, DynamicObject> convertToMap(DynamicObjectCollection entries) {
        // LinkedHashMap keeps entry order; if two rows produce the same key, the later row
        // replaces the earlier one in the map.
        Map<String, DynamicObject> map = new LinkedHashMap<>(entries.size());
        for (DynamicObject object : entries) {
            // res_type is loaded as bos_objecttype by entity ID in addResources, so its primary
            // key is that entity ID, and the key built here matches the one built there.
            String entity = D.s(((DynamicObject) object.get("res_type")).getPkValue());
            String pk = D.s(object.get("res_pk"));
            map.put(SolutionUtil.getFullKey(entity, pk), object);
        }
        return map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only changes to "name" matter, and only the first entry of the change set is read.
        if (e.getProperty().getName().equals("name")) {
            String name = D.s(e.getChangeSet()[0].getNewValue());
            // An empty name leaves billno unchanged; otherwise Hash.mur32 derives billno from the
            // name, so equal names give equal billno values.
            if (!StringUtil.isEmpty(name)) {
                getModel().setValue("billno", Hash.mur32(name));
            }
        }
    }
}
