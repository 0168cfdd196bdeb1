/*
 * Handles the list page of data integration schemas (entity isc_data_copy). afterDoOperation
 * routes each operation key to opening a related list, form or export/import helper.
 * closedCallBack picks up what child forms return; a batch category change is written with direct
 * SQL to the schema table and the trigger table, in batches of up to 500 ids. The "modify"
 * operation is intercepted in beforeDoOperation: if the schema has an enabled trigger, a confirm
 * box is shown, and a Yes handled in confirmCallBack disables the triggers before the edit tab
 * opens.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.dc.trigger.DataCopyTriggerListPlugin;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyListPlugin extends AbstractListPlugin {
    /**
     * Upper bound on ids bound into one IN clause; for example 1,201 selected rows are written as
     * batches of 500, 500 and 201.
     */
    private static final int MAX_UPDATE_SIZE = 500;

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if(("show_logs").equals(operateKey))
            FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_schema", args);
        else if(("show_executions").equals(operateKey))
            FormOpener.showList(this, "isc_data_copy_execution", "data_copy_schama", args);
        else if(("show_taskstage").equals(operateKey))
            FormOpener.showList(this, "isc_data_copy_taskstage", "data_copy", args);
        else if(("exportschema").equalsIgnoreCase(operateKey)){
            // Only primary keys the operation reported as successful are exported, not the raw
            // selection.
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            ExportUtil.exportDts(this, pkIds, "isc_data_copy");
        }
        else if(("exportzip").equals(operateKey))
            ExportUtil.exportZip(this,args, "isc_data_copy");
        else if(("importschema").equalsIgnoreCase(operateKey))
            FormOpener.openImportForm(this, getView(), "isc_data_copy");
        else if(("show_triggerlist").equalsIgnoreCase(operateKey))
            FormOpener.showList(this, "isc_data_copy_trigger", "data_copy", args);
        else if (("create_trigger").equals(operateKey)){
            // The new trigger bill receives the selected schema id as "data_copy_id"; when nothing
            // is selected no form opens.
            Object id = FormOpener.getSelectedId(this, args);
            if (null != id){
                Map<String, Object> params = new HashMap<>();
                params.put("data_copy_id",id);
                FormOpener.showTabBill(this, "isc_data_copy_trigger",
                        ResManager.loadKDString("新建启动方案", "DataCopyListPlugin_1", "isc-iscb-platform-formplugin",
                                new Object[0]),params,null);
            }
        } else if ("new".equals(operateKey)) {
            createDataCopy();
        } else if ("modify_schema_category".equals(operateKey)) {
            FormOpener.showListForSelected(this, "isc_schema_category", ResManager.loadKDString("批量分类", "DataCopyListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),new Object[0], Collections.emptyMap(), "modify_schema_category");
        } else if ("topology".equals(operateKey)) {
            showTopologyView(args);
        } else if ("dc_to_stream".equals(operateKey)) {
            showDcToStreamView(args);
        } else if ("data_copy_guide".equals(operateKey)) {
            Map<String, Object> param = new HashMap<>();
            FormOpener.showTabForm(this, "isc_dc_guide", "", param, "");
        }else if ("view_conver_rule".equals(operateKey)) {
            viewConverRule(args);
        }else if ("view_datacpoy_imp".equals(operateKey)) {
            // Matches import records whose res_type ends with "(isc_data_copy)", with any prefix
            // before it.
            QFilter filter = new QFilter("res_type", "like", "%(isc_data_copy)");
            FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter),
                    ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * 转换为数据流
     * @param args
     */
    private void showDcToStreamView(AfterDoOperationEventArgs args) {
        // The modal form opens only when the converted selected id is positive; the id is handed
        // over as "data_copy_id_for_create".
        long id = D.l(FormOpener.getSelectedId(this, args));
        if(id > 0) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("data_copy_id_for_create", id);

            FormOpener.showModalForm(this, "iscx_dc_to_data_stream", null, params, "");
        }
    }

    /**
     * 查看值转换规则
     * @param args
     */
    private void viewConverRule(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        if (id != null) {
            // Collects the value conversion rule referenced by each mapping entry, skipping
            // entries without one, then adds the attachment creator rule; the same rule id can
            // appear more than once, which the IN filter tolerates.
            DynamicObject datacopy = DataCopySchema.get(D.l(id));
            DynamicObjectCollection entries = datacopy.getDynamicObjectCollection("mapping_entries");
            List<Long> ruleIdList = new ArrayList<>();
            for (DynamicObject entry : entries) {
                DynamicObject rule = entry.getDynamicObject("value_conver_rule");
                if (rule != null) {
                    ruleIdList.add(rule.getLong("id"));
                }
            }
            // 附件创建规则
            DynamicObject attachCreatorRule = datacopy.getDynamicObject("attach_creator_rule");
            if (attachCreatorRule != null) {
                ruleIdList.add(attachCreatorRule.getLong("id"));
            }
            // With no rule ids at all, a tip is shown for 1500 ms instead of opening an empty
            // list.
            if (ruleIdList.size() > 0) {
                QFilter filter = new QFilter("id", "in", ruleIdList);
                FormOpener.openBillList(this, "isc_value_conver_rule",
                        Collections.singletonList(filter));
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该集成方案未配置值转换规则。", "DataCopyListPlugin_10", "isc-iscb-platform-formplugin",new Object[0]),
                        1500
                );
            }
        }
    }

    /**
     * 打开集成方案拓扑视图
     * @param args
     */
    private void showTopologyView(AfterDoOperationEventArgs args) {
        // Only positive ids open the topology tab; its title comes from the key
        // "isc_data_copy,<id>", e.g. "isc_data_copy,42".
        long id = D.l(FormOpener.getSelectedId(this, args));
        if(id > 0) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("type", "isc_data_copy");
            params.put("id", id);

            FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName("isc_data_copy," + id), params, "");
        }
    }

    /**
     * Chooses the category for a new schema from the focused tree node. When the form has no
     * "treeviewap" control or no node has focus, the "root" id is used.
     */
    private void createDataCopy(){
        Object id = null;
        Control treeviewap = getView().getControl("treeviewap");
        if(null == treeviewap){
            id = "root";
        } else {
            TreeView treeview = (TreeView)treeviewap;
            Map<String, Object> focusNode = treeview.getTreeState().getFocusNode();
            id = focusNode == null ? "root" : focusNode.get("id");
        }
        // "root" maps to category 0, any other node id is converted, e.g. a focused node with id
        // "1024" gives schema_category_id 1024.
        long nodeId = id.equals("root") ? 0 : D.l(id);
        Map<String, Object> params = new HashMap<>(1);
        params.put("schema_category_id", nodeId);

        FormOpener.showTabBill(this, "isc_data_copy",
                ResManager.loadKDString("数据集成方案", "DataCopyListPlugin_3", "isc-iscb-platform-formplugin",new Object[0]), params, null);
    }

    /**
     * 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        // The action id tells which child form closed: an import refreshes the list, a category
        // picker triggers the batch update, and an export task passes its return data on to
        // ExportUtil.
        super.closedCallBack(evt);
        if(StringUtils.equals(evt.getActionId(), "importschema")){
            getView().invokeOperation("refresh");
        } else if (StringUtils.equals(evt.getActionId(), "modify_schema_category")) {
            Object result = evt.getReturnData();
            if (result instanceof ListSelectedRowCollection) {
                try {
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) result;
                    if (!listSelectedRowCollection.isEmpty()) {
                        // Only the first row returned by the category picker is used as the new
                        // category.
                        modifyDataCopyCategory(listSelectedRowCollection.get(0).getPrimaryKeyValue());
                        // Notification and refresh run only when the update returned normally; any
                        // exception skips both and is shown as an error instead.
                        getView().showSuccessNotification(ResManager.loadKDString("批量修改集成方案分类成功，集成方案对应的启动方案也修改分类成功。", "DataCopyListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), 3000);
                        getView().invokeOperation("refresh");
                    }
                } catch (Exception e) {
                    FormOpener.showErrorMessage(getView(), e);
                }
            }
        } else if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
            ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
        }
    }

    /**
     * 修改集成方案分类
     * @param categoryPk
     */
    private void modifyDataCopyCategory(Object categoryPk) {
        // The category id is written to the schema table, while its name is written to the trigger
        // table.
        DynamicObject category = BusinessDataServiceHelper.loadSingle(categoryPk, "isc_schema_category", "name");
        String cateGoryName = category.getString("name");
        DynamicProperty property = EntityMetadataCache.getDataEntityType("isc_data_copy").getProperty("schema_category");
        // The SQL update runs only when the isc_data_copy entity still declares a schema_category
        // property; otherwise nothing is changed, yet the caller still shows success.
        if (property != null) {
            innerUpdateCategory(categoryPk, cateGoryName);
        }
    }

    /**
     * Builds a placeholder list such as "?,?,?" with parallel BIGINT types and id values from the
     * current selection, flushing whenever 500 ids are collected. An empty selection produces no
     * SQL.
     */
    private void innerUpdateCategory(Object categoryPk, String cateGoryName){
        ListSelectedRowCollection selectedSchemaRows = this.getSelectedRows();
        // 集成方案批量修改，所以FSCHEMA_CATEGORY、FMODIFIERID、FMODIFYTIME的value和类型固定
        // in中ID的value和类型不定，因为in中的ID数量可以变化
        int updateCount = selectedSchemaRows.size() >= MAX_UPDATE_SIZE ? MAX_UPDATE_SIZE : selectedSchemaRows.size();
        List<Integer> idTypes = new ArrayList<>(updateCount);
        List<Object> idValues = new ArrayList<>(updateCount);
        StringBuilder selectedIds = new StringBuilder();
        for (ListSelectedRow row : selectedSchemaRows) {
            // A comma goes before every id except the first of a batch; since idValues is
            // recreated after each flush, a new batch never starts with a comma.
            if (idValues.size() > 0) {
                selectedIds.append(',');
            }
            idTypes.add(Types.BIGINT);
            idValues.add(row.getPrimaryKeyValue());
            selectedIds.append('?');
            // Flushes a full batch and starts fresh lists so the next IN clause again holds at
            // most MAX_UPDATE_SIZE placeholders.
            if (idValues.size() >= MAX_UPDATE_SIZE) {
                modifyCateGory(categoryPk, cateGoryName, idTypes, idValues, selectedIds);
                idTypes = new ArrayList<Integer>(updateCount);
                idValues = new ArrayList<Object>(updateCount);
                selectedIds = new StringBuilder();
            }
        }
        // Writes the remaining partial batch, e.g. the last 201 ids of 1,201.
        if (selectedIds.length() > 0) {
            modifyCateGory(categoryPk, cateGoryName, idTypes, idValues, selectedIds);
        }
    }

    /**
     * Each batch gets its own connection from the "ISCB" route; the schema update and the trigger
     * update of that batch share it, and it is closed in finally even when an update throws.
     */
    private void modifyCateGory(Object categoryPk, String cateGoryName, List<Integer> idTypes, List<Object> idValues, StringBuilder selectedIds) {
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", false);
            modifyDataCopyCategory(categoryPk, idTypes, idValues, selectedIds, cn);
            modifyTriggerCategory(cn, selectedIds, idTypes, idValues, cateGoryName);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 批量修改集成方案的分类
     * @param categoryPk
     * @param idTypes
     * @param idValues
     * @param selectedIds
     * @param cn
     */
    private void modifyDataCopyCategory(Object categoryPk, List<Integer> idTypes, List<Object> idValues, StringBuilder selectedIds, Connection cn) {
        // The trailing FSCHEMA_CATEGORY <> ? skips rows already in the target category, so their
        // modifier and modify time stay unchanged. Placeholder order here must match getValues and
        // getTypes exactly.
        String sql = "UPDATE T_ISCB_DATA_COPY SET FSCHEMA_CATEGORY = ?, FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID IN (" + selectedIds  + ") AND FSCHEMA_CATEGORY <> ?";
        List<Object> values = getValues(categoryPk, idValues);
        List<Integer> types = getTypes(idTypes);
        DbUtil.executeUpdate(cn, sql, values, types);
    }

    /**
     * 获取Values
     * @param categoryPk
     * @param idValues
     * @return
     */
    private List<Object> getValues(Object categoryPk, List<Object> idValues) {
        // Order is category id, current user id, current time, each selected id, then the category
        // id again for the inequality check; two ids give six values.
        List<Object> values = new ArrayList<>(idValues.size() + 5);
        values.add(categoryPk);
        values.add(RequestContext.get().getUserId()); // modifier id
        values.add(new Timestamp(System.currentTimeMillis())); // modify time
        values.addAll(idValues);
        values.add(categoryPk);   // 避免重复更新
        return values;
    }

    /**
     * 获取Types
     * @param idTypes
     * @return
     */
    private List<Integer> getTypes(List<Integer> idTypes) {
        // Parallel to getValues position by position: three BIGINT/TIMESTAMP slots, the id types,
        // and a final BIGINT for the repeated category id.
        List<Integer> types = new ArrayList<>(idTypes.size() + 5);
        types.add(Types.BIGINT); // category id
        types.add(Types.BIGINT); // modifier id
        types.add(Types.TIMESTAMP);   // modify time
        types.addAll(idTypes);
        types.add(Types.BIGINT);
        return types;
    }

    /**
     * 修改启动方案（触发器）的分类
     * @param cn
     * @param whereIds
     * @param idTypes
     * @param idValues
     * @param cateGoryName
     */
    private void modifyTriggerCategory(Connection cn, StringBuilder whereIds, List<Integer> idTypes, List<Object> idValues,
                                      String cateGoryName) {
        // Matches triggers by their FDATA_COPY column against the same ids. The category is bound
        // as VARCHAR with the category name, and there is no inequality filter, so every matching
        // trigger gets a new modifier and time.
        String sql = "UPDATE T_ISC_DATA_COPY_TRIGGER SET FSCHEMA_CATEGORY = ?, FMODIFIERID = ?, FMODIFYTIME = ? WHERE FDATA_COPY IN (" + whereIds + ")";
        List<Integer> types = new ArrayList<>(idTypes.size() + 3);
        types.add(Types.VARCHAR);
        types.add(Types.BIGINT);
        types.add(Types.TIMESTAMP);
        types.addAll(idTypes);
        List<Object> values = new ArrayList<Object>(idValues.size() + 3);
        values.add(cateGoryName);
        values.add(RequestContext.get().getUserId());
        values.add(new Timestamp(System.currentTimeMillis()));
        values.addAll(idValues);
        DbUtil.executeUpdate(cn, sql, values, types);
    }

    /**
     * list修改按钮事件，修改前检查是否已设置启动方案
     * @param evt
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // Only the "modify" operation is intercepted; with no selected rows neither branch runs
        // and the operation proceeds unchanged.
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection dataCollection = evt.getListSelectedData();
        if ("modify".equals(operateKey)) {
            // Multiple selection is refused with a 1500 ms tip and the operation is cancelled.
            if (dataCollection.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("不要选择多行。", "DataCopyListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]),1500);
                evt.setCancel(true);
            } else if (dataCollection.size() == 1) {
                Object[] ids = dataCollection.getPrimaryKeyValues();
                // checkTriggerByEnable opens the edit tab itself or shows a confirm box, so the
                // standard modify is cancelled either way to avoid a second form.
                checkTriggerByEnable(ids[0]);
                // 阻止后续修改操作执行
                evt.setCancel(true);
            }
        }
    }

    /**
     * 检查集成方案是否有启动方案，且已经启用
     */
    private void checkTriggerByEnable(Object dataCopy) {
        if (dataCopy == null) {
            return;
        }
        QFilter[] qfs = new QFilter[]{
                new QFilter("data_copy", "=", dataCopy),
                new QFilter("enable", "=", "1")};
        // At least one trigger with enable "1" for this schema leads to a Yes/No confirm whose
        // callback id "disable_trigger" is matched in confirmCallBack; otherwise the edit tab
        // opens directly.
        if (QueryServiceHelper.exists("isc_data_copy_trigger", qfs)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
            this.getView().showConfirm(ResManager.loadKDString("禁用启动方案才能修改集成方案，是否禁用？", "DataCopyListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }else {
            FormOpener.showTabEdit(this, "isc_data_copy", dataCopy);
        }
    }

    /**
     * 禁用启动方案
     */
    private void disableTrigger(Object dataCopyId) {
        // Returns without action when the id converts to null through D.s.
        if (D.s(dataCopyId) == null) {
            return;
        }
        QFilter qFilter = new QFilter("data_copy", "=", dataCopyId);
        // Loads every trigger of the schema regardless of its enable value, with the fields that
        // DataCopyTriggerListPlugin.cancel and the save rely on.
        DynamicObject[] triggers = BusinessDataServiceHelper.load("isc_data_copy_trigger",
                "id," +
                        "enable," +
                        "trigger_type," +
                        "job_define," +
                        "job_schedule," +
                        "events," +
                        "data_copy_id," +
                        "source_schema_id," +
                        "full_name," +
                        "data_source_id," +
                        "new_source_system_id",
                new QFilter[]{qFilter});
        // No triggers found shows an 800 ms tip and leaves everything unchanged.
        if (CollectionUtils.isEmpty(triggers)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无与该集成方案相关联的启动方案。", "DataCopyListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]),800);
            return;
        } else {
            try {
                // Triggers are cancelled first and only then marked disabled; an exception from
                // either step is shown as an error and stops the remaining step.
                DataCopyTriggerListPlugin.cancel(triggers);
                updateState(triggers);
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    /**
     * 更新状态为未启用
     *
     * @param triggers
     */
    private void updateState(DynamicObject[] triggers) {
        // Only triggers with enable "1" are switched to "0"; all loaded triggers are saved and
        // then checked.
        for (DynamicObject trigger : triggers) {
            if ("1".equals(trigger.get("enable"))) {
                trigger.set("enable", "0");
            }
        }
        SaveServiceHelper.save(triggers);
        checkSetEnable(triggers);
    }

    /**
     * 检查是否已禁用
     *
     * @param triggers
     */
    private void checkSetEnable(DynamicObject[] triggers) {
        // Inspects the in-memory objects after saving; the first trigger whose enable is not "0"
        // (for instance one that held a value other than "1") reports failure and stops the check.
        for (DynamicObject trigger : triggers) {
            if (!"0".equals(trigger.get("enable"))) {
                this.getView().showTipNotification(ResManager.loadKDString("关联的启动方案禁用失败。", "DataCopyListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("关联的启动方案已全部禁用成功。", "DataCopyListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), 1000);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // No, close or any answer other than Yes leaves the triggers and the list untouched.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }

        String callback = evt.getCallBackId();
        // Uses the current list selection, not the id that raised the confirm, and proceeds only
        // when exactly one row is selected.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] pk = selectedRows.getPrimaryKeyValues();
        if (pk.length == 1 && "disable_trigger".equals(callback)) {
            disableTrigger(pk[0]);
            // The edit tab opens once disableTrigger returns, whether triggers were disabled, none
            // were found, or an error was caught and shown.
            FormOpener.showTabEdit(this, "isc_data_copy", pk[0]);
        }
    }

    /**
     * 打开查看页面
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling and opens the clicked row's schema in a view tab
        // through FormOpener.showTabViewIfNotExist.
        args.setCancel(true);
        BillList bList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = bList.getCurrentSelectedRowInfo();
        Object selectedId = currentSelectedRowInfo.getPrimaryKeyValue();
        FormOpener.showTabViewIfNotExist(this, "isc_data_copy", selectedId);
    }
}
