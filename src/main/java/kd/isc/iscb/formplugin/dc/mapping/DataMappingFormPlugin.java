/*
 * Drives a five-step wizard for value mapping between a source and a target base schema: confirm
 * the source model's number, name and custom fields; sync and maintain source basic data; repeat
 * both steps for the target; then list and manage the rule's mapping results. The step name lives
 * in the page cache under current_step. Every visibility setter writes it, and click, beforeClick,
 * the next and previous buttons and the basic-data list operations read it to pick the prefix
 * ("src" or "tar"), list and job to act on. Sync runs as JobEngine jobs whose ids are cached per
 * side. The two progress bars poll onProgress, which reads job progress and refreshes the lists
 * when a job ends. Form parameters rule_id, src_id and tar_id feed the list filters in initialize
 * and the field values in beforeBindData.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.export.MappingResultXlsDownload;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MappingSchemaUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.syndata.AbstractSynData;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.syndata.SynDataUtil;
import kd.isc.iscb.platform.core.syndata.SyncBaseDataTask;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.vc.MappingResultImportJob;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Registered as the progress listener of both sync bars. One onProgress call updates whichever of
 * the source and target jobs has an id cached.
 */
public class DataMappingFormPlugin extends AbstractFormPlugin implements ProgresssListener, ListRowClickListener {

    /**
     * Entry whose rows carry a mapid, read in beforeDeleteRow to delete the matching
     * isc_mapping_data records.
     */
    private static final String MAPPING_DATA_ENTRY = "mapping_data_entry";
    /**
     * Suffixes joined to a side prefix to build field keys: "src" + NUMBER_FIELD gives
     * "src_number_field", and "tar" + CUS_FIELD_1 gives "tar_custom_field_1".
     */
    private static final String NAME_FIELD = "_name_field";
    private static final String NUMBER_FIELD = "_number_field";
    private static final String CUS_FIELD_3 = "_custom_field_3";
    private static final String CUS_FIELD_2 = "_custom_field_2";
    private static final String CUS_FIELD_1 = "_custom_field_1";
    /**
     * Page cache key holding the name of the step the wizard is on. It is read as a string, so
     * every branch compares against the constants below.
     */
    private static final String CURRENT_STEP = "current_step";
    private static final String FIRST_STEP = "first_step";
    private static final String SEC_STEP = "sec_step";
    private static final String THIRD_STEP = "third_step";
    private static final String FOURTH_STEP = "fourth_step";
    private static final String FIFTH_STEP = "fifth_step";
    /**
     * Page cache keys for the ids of the submitted source and target sync jobs. Cancel, detail and
     * onProgress read them back through D.l.
     */
    private static final String SRC_JOB_ID = "src_job_id";
    private static final String TAR_JOB_ID = "tar_job_id";
    /**
     * Keys of the source data list, the target data list and the mapping result list.
     */
    private static final String SRC_BILLlIST_AP = "src_billlist_ap";
    private static final String TAR_BILLlIST_AP = "tar_billlist_ap";
    private static final String RESULT_BILLlIST_AP = "result_billlist_ap";
    /**
     * Panels tied to the source (15) and target (151) data lists. checkAndSetVisibility shows a
     * panel only while its list has no rows.
     */
    private static final String FLEX_PANEL_AP_15 = "flexpanelap15";
    private static final String FLEX_PANEL_AP_151 = "flexpanelap151";

    /**
     * Wizard order that getPreviousStep and getNextStep index into. Reordering this list changes
     * what the previous and next buttons and setBaseSchemaFields move to.
     */
    private static final List<String> stepList = new ArrayList<>(Arrays.asList(FIRST_STEP, SEC_STEP, THIRD_STEP, FOURTH_STEP, FIFTH_STEP));

    /**
     * Returns the step before the given one, e.g. SEC_STEP gives FIRST_STEP. FIRST_STEP (index 0)
     * and unknown names (index -1) both give null.
     */
    private String getPreviousStep(String currentStep) {
        int currentIndex = stepList.indexOf(currentStep);
        if (currentIndex > 0) {
            return stepList.get(currentIndex - 1);
        }
        return null;
    }

    /**
     * Returns the step after the given one, e.g. FOURTH_STEP gives FIFTH_STEP. FIFTH_STEP gives
     * null. The currentIndex >= 0 check stops an unknown name (index -1) from mapping to
     * FIRST_STEP at index 0.
     */
    private String getNextStep(String currentStep) {
        int currentIndex = stepList.indexOf(currentStep);
        if (currentIndex < stepList.size() - 1 && currentIndex >= 0) {
            return stepList.get(currentIndex + 1);
        }
        return null;
    }

    /**
     * Registers clicks on the step blocks, tags and images, the navigation buttons and the sync
     * cancel and detail controls. Both progress bars report to this plugin's onProgress.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("sync_src_block", "sync_tar_block", "data_map_block", "sync_src_tag", "sync_tar_tag", "result_tag");
        addClickListeners("src_image", "tar_image", "result_image", "tag_first", "tag_sec", "tag_thrid");
        addClickListeners("confirm_src_block", "confirm_tar_block", "confirm_src_tag", "confirm_tar_tag");
        addClickListeners("src_model_image", "tag_fourth", "tar_model_image", "tag_fifth");
        addClickListeners("pre_button", "next_button", "pre_button1", "cancel_src_sync",
                "view_src_detail", "view_tar_detail");
        ProgressBar srcProgressBar = this.getView().getControl("src_progressbarap");
        ProgressBar tarProgressBar = this.getView().getControl("tar_progressbarap");
        srcProgressBar.addProgressListener(this);
        tarProgressBar.addProgressListener(this);
    }

    /**
     * Copies rule_id into the ruleid field, which the mapping operations read later. If
     * is_from_mapping_result is present (any value), the form opens at the result step with the
     * earlier-step indicators hidden; otherwise it opens at the first step.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setValue("ruleid", this.getView().getFormShowParameter().getCustomParam("rule_id"));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (!params.containsKey("is_from_mapping_result")) {
            // The step is cached before any handler runs, because beforeClick and click read it
            // without a null check.
            this.getView().getPageCache().put(CURRENT_STEP, FIRST_STEP);
            this.getView().setVisible(Boolean.FALSE, "src_imaged", "tar_imaged", "result_imaged", "sync_tar_pane",
                    "result_pane", "src_model_image", "tar_model_imaged", "sync_src_pane",
                    "confirm_tar_pane", "pre_button", "cancel_src_sync", "src_progressbarap", "src_sync_per",
                    "view_src_detail", "tar_progressbarap", "tar_sync_per", "cancel_tar_sync", "view_tar_detail");
        } else {
            this.getView().getPageCache().put(CURRENT_STEP, FIFTH_STEP);
            this.getView().setVisible(Boolean.FALSE, "src_model_imaged", "tag_fourthed", "tag_firsted", "confirm_src_pane",
                    "src_imaged", "tag_fifthed", "tar_model_imaged", "tag_seced", "tar_imaged",
                    "sync_src_pane", "confirm_tar_pane", "result_image", "sync_tar_pane", "next_button",
                    "cancel_src_sync", "src_progressbarap", "src_sync_per", "view_src_detail",
                    "tar_progressbarap", "tar_sync_per", "cancel_tar_sync", "view_tar_detail");
            setMappingDataResult();
        }
        // Both sides' header and combo fields are filled here whatever the starting step. Each
        // side is skipped when its src_id or tar_id parameter is absent.
        DynamicObject srcBaseSchema = getSrcDynamicObject();
        processSrcBaseSchema(srcBaseSchema);
        DynamicObject tarDynamicObject = getTarDynamicObject();
        processTarBaseSchema(tarDynamicObject);
    }

    /**
     * Loads the source base schema named by the src_id form parameter, or returns null when that
     * parameter is absent. Callers pass the result to the null-tolerant process methods.
     */
    private DynamicObject getSrcDynamicObject() {
        final Object srcMetaSchemaId = getView().getFormShowParameter().getCustomParam("src_id");
        if (srcMetaSchemaId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(srcMetaSchemaId, "isc_base_schema");
    }

    /**
     * Loads the target base schema from the tar_id parameter, returning null when the parameter is
     * absent.
     */
    private DynamicObject getTarDynamicObject() {
        final Object tarMetaSchemaId = getView().getFormShowParameter().getCustomParam("tar_id");
        if (tarMetaSchemaId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(tarMetaSchemaId, "isc_base_schema");
    }

    /**
     * Makes the result list show only mapping data of this form's rule. The filter is built once
     * from rule_id and appended each time the list assembles its query.
     */
    private void initMappingListFilter() {
        BillList billlist = this.getControl(RESULT_BILLlIST_AP);
        Object ruleId = this.getView().getFormShowParameter().getCustomParam("rule_id");
        QFilter filter = new QFilter("mapping_rule", "=", ruleId);
        billlist.addSetFilterListener(event -> {
            List<QFilter> qFilters = event.getQFilters();
            qFilters.add(filter);
        });
    }

    /**
     * Reloads the base schema with only the field-choice properties. It fills the combo options
     * from its metadata schema before writing the five stored field choices into the form. A
     * data_schema_id of 0 or less skips the combo setup, and the values are still written.
     */
    private void initModelField(long id, String prefix) {
        DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, "isc_base_schema", "id, data_schema, number_field, name_field, cus_field1, cus_field2, cus_field3");
        long dataSchemaId = baseSchema.getLong("data_schema_id");
        if (dataSchemaId > 0) {
            DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
            initNumberNameField(dataSchema, prefix);
        }

        this.getModel().setValue(prefix + NUMBER_FIELD, baseSchema.get("number_field"));
        this.getModel().setValue(prefix + NAME_FIELD, baseSchema.get("name_field"));
        this.getModel().setValue(prefix + CUS_FIELD_1, baseSchema.get("cus_field1"));
        this.getModel().setValue(prefix + CUS_FIELD_2, baseSchema.get("cus_field2"));
        this.getModel().setValue(prefix + CUS_FIELD_3, baseSchema.get("cus_field3"));
    }

    /**
     * Used by the source and target refresh operations: refills the header fields and re-filters
     * the data list for the reloaded schema.
     */
    private void setBaseSchemaAndBasicData(DynamicObject baseSchema, String prefix, String billList) {
        setBaseSchema(baseSchema, prefix);
        setDataList(baseSchema, billList);
    }

    /**
     * Points the data list at rows whose baseSchema equals this schema's id. The list then drops
     * its selection and is redrawn, so no stale row stays selected.
     */
    private void setDataList(DynamicObject baseSchema, String billList) {
        QFilter filter = new QFilter("baseSchema", "=", baseSchema.get("id"));
        BillList billData = this.getControl(billList);
        billData.setFilter(filter);
        billData.clearSelection();
        this.getView().updateView(billList);
    }

    /**
     * Fills the header fields for one side. With prefix "src" these are srcid, src_metadata,
     * src_datasource, src_number, src_name and src_creater. Other handlers read srcid and tarid to
     * reload the schema, so this must run before them.
     */
    private void setBaseSchema(DynamicObject baseSchema, String prefix) {
        long id = D.l(baseSchema.getPkValue());
        this.getModel().setValue(prefix + "id", id);
        this.getModel().setValue(prefix + "_metadata", baseSchema.getDynamicObject("data_schema"));
        this.getModel().setValue(prefix + "_datasource", baseSchema.getDynamicObject("data_source"));
        this.getModel().setValue(prefix + "_number", baseSchema.getString("number"));
        this.getModel().setValue(prefix + "_name", baseSchema.getString("name"));
        this.getModel().setValue(prefix + "_creater", baseSchema.getDynamicObject("creator"));
        // initModelField loads the schema again by the same id with a narrower property list, to
        // set the combo options and field choices.
        initModelField(id, prefix);
    }

    private void setMappingDataResult() {
        initMappingListFilter();
        this.getView().updateView(RESULT_BILLlIST_AP);
    }

    /**
     * Dispatches list and toolbar operations by operation key after the platform has run them.
     * Keys not listed here do nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operate = evt.getOperateKey();
        if ("sync_src".equals(operate)) {
            syncData("src");
            // The empty-list panel is hidden as soon as sync is requested. handleCommonState
            // re-evaluates it when the job stops.
            this.getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP_15);
        } else if ("sync_tar".equals(operate)) {
            syncData("tar");
            this.getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP_151);
        } else if ("view_src_log".equals(operate)) {
            FormOpener.showList(this, "isc_sync_data_log", "base_schema", this.getModel().getValue("srcid"));
        } else if ("view_tar_log".equals(operate)) {
            FormOpener.showList(this, "isc_sync_data_log", "base_schema", this.getModel()
                    .getValue("tarid"));
        } else if ("auto_mapping".equals(operate)) {
            // Auto mapping starts only when neither the source nor the target schema has a sync
            // log still running.
            if (enableAutoMapping()) {
                autoMap();
            }
        } else if ("map_add".equals(operate)) {
            addMappingData();
        } else if ("map_refresh".equals(operate)) {
            // Refresh re-registers the rule filter and clears the selection before redrawing, so
            // the redrawn list has no rows selected.
            initMappingListFilter();
            BillList billlist = this.getControl(RESULT_BILLlIST_AP);
            billlist.clearSelection();
            this.getView().updateView(RESULT_BILLlIST_AP);
        } else if ("map_modify".equals(operate)) {
            handleMappingModify();
        } else if ("src_refresh".equals(operate)) {
            // Reloads the source schema by the id already in srcid, then refreshes both its header
            // fields and its data list.
            DynamicObject srcModel = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("srcid"), "isc_base_schema");
            setBaseSchemaAndBasicData(srcModel, "src", SRC_BILLlIST_AP);
        } else if ("tar_refresh".equals(operate)) {
            DynamicObject tarModel = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("tarid"), "isc_base_schema");
            setBaseSchemaAndBasicData(tarModel, "tar", TAR_BILLlIST_AP);
        } else if ("view_map_log".equals(operate)) {
            FormOpener.showList(this, "isc_sync_data_log", "mapping_rule", this.getModel()
                    .getValue("ruleid"));
        } else if ("cancel_src_sync".equals(operate)) {
            // A single operation key serves both sides; handleCancelSync chooses the source or
            // target job from the current step.
            handleCancelSync();
        } else if ("del_data".equals(operate)) {
            handleDeleteData();
        } else if ("copy_data".equals(operate)) {
            handleCopyData();
        } else if ("add_data".equals(operate)) {
            handleAddData();
        } else if ("edit_data".equals(operate)) {
            handleEditData();
        } else if ("view_detail".equals(operate)) {
            handleViewDetail();
        } else if ("map_delete".equals(operate)) {
            handleMappingDelete();
        } else if ("downloadxls".equals(operate)) {
            handleMappingDownloadXls();
        } else if ("importexcel".equals(operate)) {
            importExcelData();
        }
    }

    /**
     * Shows the cached job's stack trace for the side of the current step: source on the second
     * step, target on the fourth. Any other step does nothing.
     */
    private void handleViewDetail() {
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        if (currentStep.equals(SEC_STEP)) {
            showDetailInfoDialog("src");
        } else if (currentStep.equals(FOURTH_STEP)) {
            showDetailInfoDialog("tar");
        }
    }

    /**
     * The second step cancels the source job and hides the source progress controls. Every other
     * step cancels the target job, so this is meant to be reached only from the two sync steps.
     */
    private void handleCancelSync() {
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        if (currentStep.equals(SEC_STEP)) {
            String jobId = this.getView().getPageCache().get(SRC_JOB_ID);
            JobEngine.cancel(D.l(jobId));
            this.getView().setVisible(Boolean.FALSE, "src_progressbarap", "cancel_src_sync", "src_sync_per");
        } else {
            String jobId = this.getView().getPageCache().get(TAR_JOB_ID);
            JobEngine.cancel(D.l(jobId));
            this.getView().setVisible(Boolean.FALSE, "cancel_tar_sync", "tar_progressbarap", "tar_sync_per");
        }
    }

    /**
     * Locks the current step's action bar while a sync job runs. handleCommonState unlocks it when
     * the job is terminated, completes or fails.
     */
    private void disableActionbar() {
        this.getView().setEnable(Boolean.FALSE, getActionbarId());
    }

    private void enableActionbar() {
        this.getView().setEnable(Boolean.TRUE, getActionbarId());
    }
    
    /**
     * The action bar panel is flexpanelap10 on the second (source sync) step and flexpanelap102 on
     * any other step.
     */
    private String getActionbarId() {
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        String actionbarId;
        if (currentStep.equals(SEC_STEP)) {
            actionbarId = "flexpanelap10";
        } else {
            actionbarId = "flexpanelap102";
        }
        return actionbarId;
    }

    /**
     * Copies one basic data row by opening a new isc_basic_data form. The form is seeded with the
     * current side's base schema id and the selected row's oid. On close, refresh_data_list
     * redraws both data lists.
     */
    private void handleCopyData() {
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        BillList billList = getBillListForStep(currentStep);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        if (isCopyDataPickInvalid(pks)) {
            return;
        }
        // getDataId picks src_id on the second step and tar_id otherwise, matching the list chosen
        // by getBillListForStep.
        long id = getDataId(currentStep);
        DynamicObject iscBasicData = BusinessDataServiceHelper.loadSingle(pks[0], "isc_basic_data");
        HashMap<String, Object> params = createCopyParams(id, iscBasicData);
        FormOpener.showAddNew(this, "isc_basic_data", params, "refresh_data_list");
    }

    /**
     * Builds the two parameters the new-record form reads: baseschema, the owning schema id, and
     * oid, taken from the row being copied.
     */
    private HashMap<String, Object> createCopyParams(long pkId, DynamicObject iscBasicData) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("baseschema", pkId);
        params.put("oid", iscBasicData.get("oid"));
        return params;
    }

    /**
     * Returns true, after a tip, when no row or more than one row is selected, so the caller
     * stops. Exactly one row returns false.
     */
    private boolean isCopyDataPickInvalid(Object[] pks) {
        if (pks.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的数据。",
                    "DataMappingFormPlugin_40", "isc-iscb-platform-formplugin"));
            return true;
        } else if (pks.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                    "DataMappingFormPlugin_39", "isc-iscb-platform-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Exports the result rows the user selected, passing their primary keys in selection order. An
     * empty selection only shows a tip.
     */
    private void handleMappingDownloadXls() {
        BillList billList = this.getControl(RESULT_BILLlIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的数据。", "DataMappingFormPlugin_45", "isc-iscb-platform-formplugin"));
            return;
        }

        Object[] successPkIds = selectedRows.getPrimaryKeyValues();
        List<Object> list = new ArrayList<>(Arrays.asList(successPkIds));
        downLoadExcelData(list);
    }

    /**
     * Deletes the selected mapping results through the platform delete operation on
     * isc_mapping_data. Only the id property is loaded, since the delete operation needs only the
     * keys.
     */
    private void handleMappingDelete() {
        BillList billList = this.getControl(RESULT_BILLlIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要删除的数据。", "DataMappingFormPlugin_31", "isc-iscb-platform-formplugin"));
            return;
        }

        long[] rowIds = extractRowIds(selectedRows);
        QFilter qFilter = new QFilter("id", "in", rowIds);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("isc_mapping_data", "id", new QFilter[]{qFilter});
        // Selection is cleared before the delete, so the list redrawn afterwards has no selection
        // pointing at removed rows.
        billList.clearSelection();
        handleDeleteOperation(dynamicObjects);
    }

    /**
     * handleOperationResult throws on a failed delete. In that case the filter re-registration and
     * redraw below are skipped and the list keeps its old rows.
     */
    private void handleDeleteOperation(DynamicObject[] dynamicObjects) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "isc_mapping_data", dynamicObjects, OperateOption.create());
        handleOperationResult(operationResult);
        initMappingListFilter();
        this.getView().updateView(RESULT_BILLlIST_AP);
    }

    /**
     * Opens the one selected mapping record for editing. is_from_data_match and pkId go to that
     * form, and closing it with update_map_data_callback redraws the result list.
     */
    private void handleMappingModify() {
        BillList billList = this.getControl(RESULT_BILLlIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (isSelectionInvalid(selectedRows)) {
            return;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        Map<String, Object> params = new HashMap<>(2);
        params.put("is_from_data_match", true);
        params.put("pkId", primaryKeyValue);
        FormOpener.showEditWithParams(this, "isc_mapping_data", primaryKeyValue, params, "update_map_data_callback");
    }

    /**
     * Shared check for edit and modify. Returns true, after a tip, when the selection is null,
     * empty or holds more than one row.
     */
    private boolean isSelectionInvalid(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。", "DataMappingFormPlugin_28", "isc-iscb-platform-formplugin"));
            return true;
        } else if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "DataMappingFormPlugin_29", "isc-iscb-platform-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Export needs a rule id, so a form opened without rule_id gets only a tip. Any exception
     * while building the file is shown as an error dialog instead of propagating.
     */
    private void downLoadExcelData(List<Object> successPkIds) {
        Object id = this.getView().getFormShowParameter().getCustomParam("rule_id");
        if (id == null) {
            this.getView().showTipNotification(ResManager.loadKDString("只支持指定值转换规则的值转换数据列表中的数据导出。", "MappingDataListPlugin_1", "isc-iscb-platform-formplugin"));
        } else {
            try {
                this.getView().openUrl(new MappingResultXlsDownload(successPkIds, id).download());
            } catch (Exception ex) {
                FormOpener.showErrorMessage(this.getView(), ex);
            }
        }
    }

    /**
     * Opens the Excel template form keyed by the rule id with source type isc_value_conver_rule.
     * Its close callback startJob hands the result to handleExcelImportJob.
     */
    private void importExcelData() {
        Object id = this.getView().getFormShowParameter().getCustomParam("rule_id");
        if (id == null) {
            this.getView().showTipNotification(ResManager.loadKDString("只支持指定值转换规则的值转换数据列表中的数据导入。", "MappingDataListPlugin_2", "isc-iscb-platform-formplugin"));
        } else {
            Map<String, Object> map = new HashMap<>(2);
            map.put("ID", id);
            map.put("sourceType", "isc_value_conver_rule");
            FormOpener.showForm(this, "isc_excel_tmp", ResManager.loadKDString("人工映射值转换数据导入", "MappingDataListPlugin_3", "isc-iscb-platform-formplugin"), map, "startJob");
        }
    }

    /**
     * Opens a text dialog whose content is the stack trace of the side's cached sync job, or an
     * empty string when the job has none.
     */
    private void showDetailInfoDialog(String prefix) {
        String detail = getStackTraceForPrefix(prefix);
        Map<String, Object> map = new HashMap<>(1);
        map.put("content", detail);
        FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("详细信息", "DataMappingFormPlugin_26", "isc-iscb-platform-formplugin"), map, null);
    }

    /**
     * Maps "src" to SRC_JOB_ID and any other prefix to TAR_JOB_ID, then reads the job progress
     * without its extra data (second argument false).
     */
    private String getStackTraceForPrefix(String prefix) {
        String jobIdKey = prefix.equals("src") ? SRC_JOB_ID : TAR_JOB_ID;
        String jobId = this.getView().getPageCache().get(jobIdKey);
        Job.Progress progress = JobEngine.getProgress(D.l(jobId), false);
        String stackTrace = "";
        if (progress.getStackTrace() != null) {
            stackTrace = progress.getStackTrace();
        }
        return stackTrace;
    }

    /**
     * Deletes the selected basic data rows from the current side's list: the source list on the
     * second step, the target list otherwise.
     */
    private void handleDeleteData() {
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        BillList billList = getBillListForStep(currentStep);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要删除的数据。", "DataMappingFormPlugin_31", "isc-iscb-platform-formplugin"));
            return;
        }

        long[] rowIds = extractRowIds(selectedRows);
        DynamicObject[] dynamicObjects = loadDynamicObjects(rowIds);
        billList.clearSelection();
        OperationResult operationResult = deleteObjects(dynamicObjects);
        // A failed delete throws here, so the list redraw in updateView only runs after success.
        handleOperationResult(operationResult);
        updateView(currentStep);
    }

    /**
     * Success shows a notification. Failure throws IscBizException, which ends the calling handler
     * at this point.
     */
    private void handleOperationResult(OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataMappingFormPlugin_27", "isc-iscb-platform-formplugin"));
        } else {
            throw new IscBizException(ResManager.loadKDString("删除失败。", "DataMappingFormPlugin_30", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Converts each element of the selection to a long through D.l, keeping selection order, for
     * use in an "id in" filter.
     */
    private long[] extractRowIds(ListSelectedRowCollection selectedRows) {
        Object[] array = selectedRows.toArray();
        long[] rowIds = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            rowIds[i] = D.l(array[i]);
        }
        return rowIds;
    }

    /**
     * Loads only the id of each selected basic data row; the delete operation needs nothing else.
     */
    private DynamicObject[] loadDynamicObjects(long[] rowIds) {
        QFilter qFilter = new QFilter("id", "in", rowIds);
        return BusinessDataServiceHelper.load("isc_basic_data", "id", new QFilter[]{qFilter});
    }

    private OperationResult deleteObjects(DynamicObject[] dynamicObjects) {
        return OperationServiceHelper.executeOperate("delete", "isc_basic_data", dynamicObjects, OperateOption.create());
    }

    /**
     * Redraws the current side's data list, then shows its empty-data panel if the list now has no
     * rows. Second step means source; any other step means target.
     */
    private void updateView(String currentStep) {
        String controlId = SEC_STEP.equals(currentStep) ? SRC_BILLlIST_AP : TAR_BILLlIST_AP;
        String panelId = currentStep.equals(SEC_STEP) ? FLEX_PANEL_AP_15 : FLEX_PANEL_AP_151;
        this.getView().updateView(controlId);
        checkAndSetVisibility(controlId, panelId);
    }

    /**
     * Opens the one selected basic data row for editing. Closing it with refresh_data_list redraws
     * and clears both data lists.
     */
    private void handleEditData() {
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        BillList billList = getBillListForStep(currentStep);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (isSelectionInvalid(selectedRows)) {
            return;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        FormOpener.showEditWithParams(this, "isc_basic_data", primaryKeyValue, null, "refresh_data_list");
    }

    /**
     * The second step uses the source list and every other step the target list. The copy, delete
     * and edit operations all rely on this split.
     */
    private BillList getBillListForStep(String currentStep) {
        return SEC_STEP.equals(currentStep) ? this.getControl(SRC_BILLlIST_AP) : this.getControl(TAR_BILLlIST_AP);
    }

    /**
     * New basic data is created under the current side's base schema: source on the second step,
     * target otherwise.
     */
    private void handleAddData() {
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        HashMap<String, Object> params = new HashMap<>(1);
        long id = getDataId(currentStep);
        params.put("baseschema", id);
        FormOpener.showAddNew(this, "isc_basic_data", params, "refresh_data_list");
    }

    private long getDataId(String currentStep) {
        return currentStep.equals(SEC_STEP) ? getBaseSchemaId("src_id") : getBaseSchemaId("tar_id");
    }

    /**
     * Loads the base schema named by the given form parameter and returns its primary key as a
     * long.
     */
    private long getBaseSchemaId(String paramKey) {
        Object srcMetaSchemaId = this.getView().getFormShowParameter().getCustomParam(paramKey);
        DynamicObject srcBaseSchema = BusinessDataServiceHelper.loadSingle(srcMetaSchemaId, "isc_base_schema");
        return D.l(srcBaseSchema.getPkValue());
    }

    /**
     * Handles clicks on the step indicators and navigation buttons. Each nested condition tests a
     * group of six keys (block, image, tag and their "ed" variants) for one step, from source sync
     * through target confirm. A key in none of the groups falls through to the next and previous
     * buttons. beforeClick runs first and may cancel the click or reset current_step.
     */
    @Override
    public void click(EventObject evt) {
        Object src = evt.getSource();
        String key = ((Control)src).getKey();
        if (!"sync_src_block".equals(key) && !"src_image".equals(key) && !"sync_src_tag".equals(key) && !"tag_first".equals(key) && !"src_imaged".equals(key) && !"tag_firsted".equals(key)) {
            if (!"sync_tar_block".equals(key) && !"tar_image".equals(key) && !"sync_tar_tag".equals(key) && !"tag_sec".equals(key) && !"tag_seced".equals(key) && !"tar_imaged".equals(key)) {
                if (!"data_map_block".equals(key) && !"result_image".equals(key) && !"result_tag".equals(key) && !"tag_thrid".equals(key) && !"tag_thrided".equals(key) && !"result_imaged".equals(key)) {
                    if (!"confirm_src_block".equals(key) && !"src_model_image".equals(key) && !"tag_fourth".equals(key) && !"confirm_src_tag".equals(key) && !"tag_fourthed".equals(key) && !"src_model_imaged".equals(key)) {
                        if (!"confirm_tar_block".equals(key) && !"tar_model_image".equals(key) && !"tag_fifth".equals(key) && !"confirm_tar_tag".equals(key) && !"tag_fifthed".equals(key) && !"tar_model_imaged".equals(key)) {
                            if ("next_button".equals(key)) {
                                String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
                                handleNextButton(currentStep);
                            } else if ("pre_button".equals(key)) {
                                String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
                                handlePreButton(currentStep);
                            }
                        } else {
                            // Target confirm group: shows the third step and reloads the target
                            // header and combo fields from tar_id.
                            this.setConfirmTarVisible();
                            DynamicObject tarBaseSchema = getTarDynamicObject();
                            processTarBaseSchema(tarBaseSchema);
                        }
                    } else {
                        // Source confirm group: only switches to the first step; the source fields
                        // keep what is already in the form.
                        this.setConfirmSrcVisible();
                    }
                } else {
                    // Result group: filters and redraws the result list, then tries to enter the
                    // last step. finalStepSetup may instead ask for confirmation when a remote
                    // system holds more rows than are stored locally.
                    this.setMappingDataResult();
                    finalStepSetup();
                    BillList billlist = getControl(RESULT_BILLlIST_AP);
                    billlist.clearSelection();
                    initMappingListFilter();
                }
            } else {
                // Target sync group: shows the fourth step, re-filters the target list, then shows
                // the empty-data panel if that list has no rows.
                this.setSyncTarVisible();
                DynamicObject baseSchema = getTarDynamicObject();
                processTarDataList(baseSchema, TAR_BILLlIST_AP);
                checkAndSetVisibility(TAR_BILLlIST_AP, FLEX_PANEL_AP_151);
            }
        } else {
            setSyncSrcVisible();
            DynamicObject baseSchema = getSrcDynamicObject();
            processSrcDataList(baseSchema);
            checkAndSetVisibility(SRC_BILLlIST_AP, FLEX_PANEL_AP_15);
        }
    }

    /**
     * Next button. The first and third steps save the model's field choices before moving. The
     * second and fourth steps move only when their data list is not empty. The last step has no
     * branch.
     */
    private void handleNextButton(String currentStep) {
        if (FIRST_STEP.equals(currentStep)) {
            handleFirstStepNext();
            // The empty-data panel check runs whether or not the field choices were saved and the
            // step advanced.
            checkAndSetVisibility(SRC_BILLlIST_AP, FLEX_PANEL_AP_15);
        } else if (THIRD_STEP.equals(currentStep)) {
            handleThirdStepNext();
            checkAndSetVisibility(TAR_BILLlIST_AP, FLEX_PANEL_AP_151);
        } else if (SEC_STEP.equals(currentStep)) {
            handleSecondStepNext();
        } else if (FOURTH_STEP.equals(currentStep)) {
            handleFourthStepNext();
        }
    }

    /**
     * Previous button. Each branch reloads what the earlier step shows before switching to it. The
     * first step has no branch, and pre_button is hidden there.
     */
    private void handlePreButton(String currentStep) {
        if (FIFTH_STEP.equals(currentStep)) {
            handleFifthStepPrev();
            checkAndSetVisibility(TAR_BILLlIST_AP, FLEX_PANEL_AP_151);
        } else if (THIRD_STEP.equals(currentStep)) {
            handleThirdStepPrev();
            checkAndSetVisibility(SRC_BILLlIST_AP, FLEX_PANEL_AP_15);
        } else if (SEC_STEP.equals(currentStep)) {
            handleSecondStepPrev();
        } else if (FOURTH_STEP.equals(currentStep)) {
            handleFourthStepPrev();
        }
    }

    /**
     * Shows the panel only when the list has no rows. For example, a count of 0 makes it visible
     * and a count of 3 hides it.
     */
    private void checkAndSetVisibility(String controlId, String panelId) {
        BillList dataList = this.getControl(controlId);
        int size = dataList.queryBillDataCount();
        boolean isVisible = size < 1;
        this.getView().setVisible(isVisible, panelId);
    }

    /**
     * Returns from the result step to target sync: re-filters the target list, then jumps to
     * FOURTH_STEP.
     */
    private void handleFifthStepPrev() {
        DynamicObject baseSchema = getTarDynamicObject();
        processTarDataList(baseSchema, TAR_BILLlIST_AP);
        String previousStep = getPreviousStep(FIFTH_STEP);
        // getPreviousStep gives null only for the first or an unknown step, so this guard never
        // stops a step that has a predecessor.
        if (previousStep == null) {
            return;
        }
        this.jumpStep(previousStep);
    }

    /**
     * Returns from target confirm to source sync, re-filtering the source list first.
     */
    private void handleThirdStepPrev() {
        DynamicObject baseSchema = getSrcDynamicObject();
        processSrcDataList(baseSchema);
        String previousStep = getPreviousStep(THIRD_STEP);
        if (previousStep == null) {
            return;
        }
        this.jumpStep(previousStep);
    }

    /**
     * Returns from source sync to source confirm, reloading the source header and combo fields
     * from src_id first.
     */
    private void handleSecondStepPrev() {
        DynamicObject srcBaseSchema = getSrcDynamicObject();
        processSrcBaseSchema(srcBaseSchema);
        String previousStep = getPreviousStep(SEC_STEP);
        if (previousStep == null) {
            return;
        }
        this.jumpStep(previousStep);
    }

    /**
     * Null means no src_id parameter was given, and the source fields are left unchanged.
     */
    private void processSrcBaseSchema(DynamicObject srcBaseSchema) {
        if (srcBaseSchema == null) {
            return;
        }
        setBaseSchema(srcBaseSchema, "src");
    }

    /**
     * Returns from target sync to target confirm, reloading the target header and combo fields
     * first.
     */
    private void handleFourthStepPrev() {
        DynamicObject tarBaseSchema = getTarDynamicObject();
        processTarBaseSchema(tarBaseSchema);
        String previousStep = getPreviousStep(FOURTH_STEP);
        if (previousStep == null) {
            return;
        }
        this.jumpStep(previousStep);
    }

    /**
     * Saves the source field choices and advances on success, then filters the source list whether
     * or not the save happened. The boolean result is not used by handleNextButton.
     */
    private boolean handleFirstStepNext() {
        long srcId = D.l(this.getModel().getValue("srcid"));
        boolean isFinished = setBaseSchemaFields(srcId, "src", FIRST_STEP);
        DynamicObject baseSchema = getSrcDynamicObject();
        processSrcDataList(baseSchema);
        return isFinished;
    }

    /**
     * Null means no tar_id parameter was given, and the target fields are left unchanged.
     */
    private void processTarBaseSchema(DynamicObject tarBaseSchema) {
        if (tarBaseSchema == null) {
            return;
        }
        setBaseSchema(tarBaseSchema, "tar");
    }

    /**
     * Target counterpart of handleFirstStepNext: saves the target field choices using the id in
     * tarid, then filters the target list.
     */
    private boolean handleThirdStepNext() {
        long tarId = D.l(this.getModel().getValue("tarid"));
        boolean isFinished = setBaseSchemaFields(tarId, "tar", THIRD_STEP);
        DynamicObject baseSchema = getTarDynamicObject();
        processTarDataList(baseSchema, TAR_BILLlIST_AP);
        return isFinished;
    }

    /**
     * Skips filtering when the schema is null, i.e. no matching form parameter.
     */
    private void processTarDataList(DynamicObject baseSchema, String dataListKey) {
        if (baseSchema == null) {
            return;
        }
        setDataList(baseSchema, dataListKey);
    }

    private void processSrcDataList(DynamicObject baseSchema) {
        if (baseSchema == null) {
            return;
        }
        setDataList(baseSchema, SRC_BILLlIST_AP);
    }

    /**
     * Advances from source sync only when the source list has rows. The target header fields are
     * reloaded either way, ready for the third step.
     */
    private void handleSecondStepNext() {
        checkDataCount(SRC_BILLlIST_AP, SEC_STEP);
        final DynamicObject tarBaseSchema = getTarDynamicObject();
        processTarBaseSchema(tarBaseSchema);
    }

    /**
     * Advances from target sync only when the target list has rows. The jump goes through
     * finalStepSetup, and the result list is filtered and redrawn in either case.
     */
    private void handleFourthStepNext() {
        checkDataCount(TAR_BILLlIST_AP, FOURTH_STEP);
        this.setMappingDataResult();
    }

    /**
     * Shows an error and stays on the step when the list has no rows. Otherwise it jumps to the
     * step after currentStep.
     */
    private void checkDataCount(String controlName, String currentStep) {
        BillList dataList = this.getControl(controlName);
        int size = dataList.queryBillDataCount();
        if (size < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有检测到数据，请先同步数据或新增数据。", "DataMappingFormPlugin_32", "isc-iscb-platform-formplugin"));
            return;
        }
        String nextStep = getNextStep(currentStep);
        if (nextStep == null) {
            return;
        }
        this.jumpStep(nextStep);
    }

    /**
     * Saves the chosen number, name and custom field names onto the base schema and moves to the
     * next step. For example, on the first step with both fields chosen it saves and jumps to
     * SEC_STEP. ENUM schemas skip the number/name requirement. Returns true only when the step
     * advanced.
     */
    private boolean setBaseSchemaFields(long id, String prefix, String currentStep) {
        final DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, "isc_base_schema");
        final long data_schema_id = baseSchema.getLong("data_schema_id");
        final DynamicObject metaSchema = BusinessDataServiceHelper.loadSingle(data_schema_id, "isc_metadata_schema", "id,type");
        // The check below treats only a null result as missing, so any value D.s returns counts as
        // filled.
        final String NumberField = D.s(this.getModel().getValue(prefix + NUMBER_FIELD));
        final String NameField = D.s(this.getModel().getValue(prefix + NAME_FIELD));
        if (!"ENUM".equals(metaSchema.getString("type")) && (NumberField == null || NameField == null)) {
            final String type = prefix.equals("src") ? ResManager.loadKDString("源", "DataMappingFormPlugin_21", "isc-iscb-platform-formplugin") : ResManager.loadKDString("目标", "DataMappingFormPlugin_22", "isc-iscb-platform-formplugin");
            this.getView().showTipNotification(ResManager.loadKDString("请先填写%s模型编码字段和名称字段。", "BaseSchemaFormPlugin_6", "isc-iscb-platform-formplugin", new Object[] { type }));
            // Re-showing the current step keeps the wizard where it is while the user fills in the
            // missing fields.
            this.jumpStep(currentStep);
            return false;
        } else {
            final String CustomField1 = D.s(this.getModel().getValue(prefix + CUS_FIELD_1));
            final String CustomField2 = D.s(this.getModel().getValue(prefix + CUS_FIELD_2));
            final String CustomField3 = D.s(this.getModel().getValue(prefix + CUS_FIELD_3));
            baseSchema.set("number_field", NumberField);
            baseSchema.set("name_field", NameField);
            baseSchema.set("cus_field1", CustomField1);
            baseSchema.set("cus_field2", CustomField2);
            baseSchema.set("cus_field3", CustomField3);
            // The schema record is saved before the step changes, so later steps that reload it by
            // id see the new field choices.
            SaveServiceHelper.save(new DynamicObject[] { baseSchema });
            String nextStep = getNextStep(currentStep);
            if (nextStep == null) {
                return false;
            }
            this.jumpStep(nextStep);
            return true;
        }
    }

    /**
     * An empty step falls back to the first step. Each setter writes current_step itself. The
     * fifth step writes it only once matching is entered.
     */
    private void jumpStep(String currentStep) {
        if (StringUtil.isEmpty(currentStep)) {
            this.setConfirmSrcVisible();
        } else if (currentStep.equals(THIRD_STEP)) {
            this.setConfirmTarVisible();
        } else if (currentStep.equals(FIFTH_STEP)) {
            this.finalStepSetup();
        } else if (currentStep.equals(FOURTH_STEP)) {
            this.setSyncTarVisible();
        } else if (currentStep.equals(SEC_STEP)) {
            this.setSyncSrcVisible();
        } else if (currentStep.equals(FIRST_STEP)) {
            this.setConfirmSrcVisible();
        }
    }

    /**
     * Shows the target confirm pane (third step) with both navigation buttons and marks the
     * earlier step indicators.
     */
    private void setConfirmTarVisible() {
        this.getView().getPageCache().put(CURRENT_STEP, THIRD_STEP);
        this.getView().setVisible(Boolean.TRUE, "confirm_tar_pane");
        this.getView().setVisible(Boolean.FALSE, "sync_tar_pane", "result_pane", "confirm_src_pane", "sync_src_pane");
        this.getView().setVisible(Boolean.TRUE, "tar_model_imaged", "src_model_image", "src_image", "tar_image", "result_image", "pre_button", "next_button", "tag_fifthed");
        this.getView().setVisible(Boolean.FALSE, "tar_model_image", "src_model_imaged", "src_imaged", "tar_imaged", "result_imaged");
    }

    /**
     * Shows the source confirm pane (first step). The previous button is hidden because this step
     * has none before it.
     */
    private void setConfirmSrcVisible() {
        this.getView().getPageCache().put(CURRENT_STEP, FIRST_STEP);
        this.getView().setVisible(Boolean.TRUE, "confirm_src_pane", "next_button");
        this.getView().setVisible(Boolean.FALSE, "sync_tar_pane", "result_pane", "confirm_tar_pane", "sync_src_pane", "pre_button");
        this.getView().setVisible(Boolean.TRUE, "src_model_imaged", "src_image", "tar_model_image", "tar_image", "result_image", "tag_fourthed");
        this.getView().setVisible(Boolean.FALSE, "src_model_image", "src_imaged", "tar_model_imaged", "tar_imaged", "result_imaged");
    }

    /**
     * Enters the result step only when, for both source and target, the remote system has no more
     * rows than are stored locally. A larger remote count for the source shows a confirm and
     * returns without checking the target. Exceptions, such as an unreachable data source, are
     * shown as an error and the step stays unchanged.
     */
    private void finalStepSetup() {
        try {
            final Object srcBaseSchemaId = this.getModel().getValue("srcid");
            if (isDataNumNotEqual(srcBaseSchemaId, ResManager.loadKDString("源", "DataMappingFormPlugin_21", "isc-iscb-platform-formplugin"))) {
                return;
            }
            final Object tarBaseSchemaId = this.getModel().getValue("tarid");
            if (isDataNumNotEqual(tarBaseSchemaId, ResManager.loadKDString("目标", "DataMappingFormPlugin_22", "isc-iscb-platform-formplugin"))) {
                return;
            }
            this.setDataMapVisible();
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e.getMessage(), ShowStackTraceUtil.getErrorMsg(e));
        }
    }

    /**
     * Writes current_step as the fifth step.
     */
    private void setDataMapVisible() {
        // Shows only the result pane, hides the next button and keeps previous, which
        // handleFifthStepPrev serves.
        this.getView().getPageCache().put(CURRENT_STEP, FIFTH_STEP);
        this.getView().setVisible(Boolean.TRUE, "src_image", "tar_image", "result_imaged", "tar_model_image", "src_model_image", "pre_button");
        this.getView().setVisible(Boolean.FALSE, "src_imaged", "tar_imaged", "result_image", "tar_model_imaged", "src_model_imaged", "next_button");
        this.getView().setVisible(Boolean.TRUE, "result_pane");
        this.getView().setVisible(Boolean.FALSE, "sync_tar_pane", "sync_src_pane", "confirm_src_pane", "confirm_tar_pane");
    }

    /**
     * Shows the target sync pane (fourth step) with both navigation buttons.
     */
    private void setSyncTarVisible() {
        this.getView().getPageCache().put(CURRENT_STEP, FOURTH_STEP);
        this.getView().setVisible(Boolean.TRUE, "src_image", "tar_imaged", "result_image", "src_model_image", "tar_model_image", "pre_button", "next_button");
        this.getView().setVisible(Boolean.FALSE, "src_imaged", "tar_image", "result_imaged", "tar_model_imaged", "src_model_imaged");
        this.getView().setVisible(Boolean.TRUE, "sync_tar_pane", "tag_seced");
        this.getView().setVisible(Boolean.FALSE, "sync_src_pane", "result_pane", "confirm_tar_pane", "confirm_src_pane");
    }

    /**
     * Shows the source sync pane (second step) with both navigation buttons.
     */
    private void setSyncSrcVisible() {
        this.getView().getPageCache().put(CURRENT_STEP, SEC_STEP);
        this.getView().setVisible(Boolean.TRUE, "src_imaged", "tar_image", "result_image", "src_model_image", "tar_model_image", "tag_firsted", "pre_button", "next_button");
        this.getView().setVisible(Boolean.FALSE, "src_image", "tar_imaged", "result_imaged", "src_model_imaged", "tar_model_imaged");
        this.getView().setVisible(Boolean.TRUE, "sync_src_pane");
        this.getView().setVisible(Boolean.FALSE, "sync_tar_pane", "result_pane", "confirm_src_pane", "confirm_tar_pane");
    }

    /**
     * Reacts to dialogs this form opened, keyed by the action id passed when opening them. A
     * return value of "save" also shows a saved notification.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtil.equals(evt.getActionId(), "map_add_callback")) {
            BillList billlist = this.getControl(RESULT_BILLlIST_AP);
            billlist.clearSelection();
            setMappingDataResult();
            // The return data is checked for null before D.s and equals are applied to it.
            if (evt.getReturnData() != null && D.s(evt.getReturnData()).equals("save")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MappingDataListPlugin_4", "isc-iscb-platform-formplugin"));
            }
        } else if ("refresh_data_list".equals(evt.getActionId())) {
            // Both data lists are redrawn, since this callback serves add, copy and edit of basic
            // data on either side.
            this.getView().updateView(SRC_BILLlIST_AP);
            this.getView().updateView(TAR_BILLlIST_AP);
            BillList srcBillList = this.getView().getControl(SRC_BILLlIST_AP);
            srcBillList.clearSelection();
            BillList tarBillList = this.getView().getControl(TAR_BILLlIST_AP);
            tarBillList.clearSelection();
            if (evt.getReturnData() != null && D.s(evt.getReturnData()).equals("save")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MappingDataListPlugin_4", "isc-iscb-platform-formplugin"));
            }
        } else if ("startJob".equals(evt.getActionId())) {
            handleExcelImportJob(evt);
        } else if ("update_map_data_callback".equals(evt.getActionId())) {
            BillList billlist = this.getControl(RESULT_BILLlIST_AP);
            billlist.clearSelection();
            initMappingListFilter();
            this.getView().updateView(RESULT_BILLlIST_AP);
            if (evt.getReturnData() != null && D.s(evt.getReturnData()).equals("save")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MappingDataListPlugin_4", "isc-iscb-platform-formplugin"));
            }
        } else if ("autoMap_callback".equals(evt.getActionId())) {
            BillList billlist = this.getControl(RESULT_BILLlIST_AP);
            billlist.clearSelection();
            setMappingDataResult();
        }
    }

    /**
     * Starts the mapping result import once the template form returns an excel_tmp_id. If a job
     * with the same owner id already exists, the first such job is reopened instead of submitting
     * a second one.
     */
    private void handleExcelImportJob(ClosedCallBackEvent evt) {
        // The template form is expected to return a map; other return types would fail at this
        // cast.
        Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
        if (params != null && params.get("excel_tmp_id") != null) {
            MappingResultImportJob job = new MappingResultImportJob(Json.toString(params), ResManager.loadKDString("值转换数据导入", "MappingDataListPlugin_0", "isc-iscb-platform-formplugin"));
            List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
            if (jobs.isEmpty()) {
                FormOpener.startJob(this, job, "MappingResultImportJob");
            } else {
                FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), "MappingResultImportJob");
            }
        }
    }

    /**
     * Filters are attached at initialize, before any data is bound, so the first query of each
     * list is already restricted.
     */
    @Override
    public void initialize() {
        super.initialize();
        initBillListFilter();
        initMappingListFilter();
    }

    private void initBillListFilter() {
        initBillListFilter(SRC_BILLlIST_AP, "src_id");
        initBillListFilter(TAR_BILLlIST_AP, "tar_id");
    }

    /**
     * Restricts a data list to rows of the base schema named by the given form parameter. The
     * filter is built once here and appended each time the list assembles its query.
     */
    private void initBillListFilter(String billListId, String paramKey) {
        BillList billList = this.getControl(billListId);
        Object metaSchemaId = this.getView().getFormShowParameter().getCustomParam(paramKey);
        DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(metaSchemaId, "isc_base_schema");
        QFilter filter = new QFilter("baseSchema", "=", baseSchema.get("id"));
        billList.addSetFilterListener(event -> {
            List<QFilter> qFilters = event.getQFilters();
            qFilters.add(filter);
        });
    }

    /**
     * Only a Yes on auto_map_confirm, the dialog from isDataNumNotEqual, enters the result step.
     * No leaves the wizard where it was.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (callBackId.equals("auto_map_confirm") && evt.getResult() == MessageBoxResult.Yes) {
            this.getView().getPageCache().put(CURRENT_STEP, FIFTH_STEP);
            setDataMapVisible();
        }
    }

    /**
     * Before entry rows are removed, reads each row's mapid and deletes the isc_mapping_data
     * records with those ids. The row count is passed along with the "id in" filter.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIds = e.getRowIndexs();
        Long[] ids = new Long[rowIds.length];
        for (int i = 0; i < rowIds.length; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity(MAPPING_DATA_ENTRY, rowIds[i]);
            ids[i] = row.getLong("mapid");
        }
        QFilter filter = new QFilter("id", "in", ids);
        ConnectorUtil.delete("isc_mapping_data", ids.length, new QFilter[]{filter});
    }

    /**
     * Returns false, after an error dialog naming the model number, when the source or target
     * schema still has a sync log running. The source is checked first.
     */
    private boolean enableAutoMapping() {
        final Object srcBaseSchemaId = this.getModel().getValue("srcid");
        if (stopToSyncData(srcBaseSchemaId, "src", ResManager.loadKDString("源模型", "DataMappingFormPlugin_23", "isc-iscb-platform-formplugin"))) {
            return false;
        }
        final Object tarBaseSchemaId = this.getModel().getValue("tarid");
        if (stopToSyncData(tarBaseSchemaId, "tar", ResManager.loadKDString("目标模型", "DataMappingFormPlugin_24", "isc-iscb-platform-formplugin"))) {
            return false;
        }
        return true;
    }

    /**
     * Runs auto matching as a job owned by the rule id. Failures show their message, and the
     * autoMap_callback close redraws the result list.
     */
    private void autoMap() {
        try {
            this.openMappingDataProgress(D.l(this.getModel().getValue("ruleid")), ResManager.loadKDString("执行自动匹配", "DataMappingFormPlugin_25", "isc-iscb-platform-formplugin"), "autoMap_callback");
        } catch (Exception e) {
            this.getView().showMessage(e.getMessage());
        }
    }

    /**
     * Compares the remote row count with the local stored count. For example, 80 local rows
     * against 100 remote ones builds the prompt with 80 and 100, shows a Yes/No confirm and
     * returns true. Equal or smaller remote counts return false.
     */
    private boolean isDataNumNotEqual(Object schemaId, String text) {
        long remoteCount = getRemoteCount(schemaId, text);
        long currentCount = getCurrentCount(schemaId);
        if (remoteCount > currentCount) {
            String tip = String.format(ResManager.loadKDString("当前%1$s模型数据共%2$s条，%3$s系统共%4$s条，可能存在未同步至集成云的数据，是否进入数据匹配阶段？", "DataMappingFormPlugin_36", "isc-iscb-platform-formplugin"), text, D.s(currentCount), text, D.s(remoteCount));
            this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener("auto_map_confirm"));
            return true;
        }
        return false;
    }

    /**
     * Counts stored basic data rows of one base schema on the ISCB route, binding the id as
     * BIGINT. The connection is closed in finally even when the query throws.
     */
    private static long getCurrentCount(Object schemaId) {
        final Connection cn = TX.getConnection("ISCB", true, new String[1]);
        long currentCount;
        try {
            final String sql = "SELECT COUNT(*) FROM t_iscb_basic_data WHERE fbaseschema = ?";
            currentCount = DbUtil.executeCount(cn, sql, Collections.singletonList(schemaId), Collections.singletonList(Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
        return currentCount;
    }

    /**
     * Counts the rows the external system holds for a schema. It resolves base schema, metadata
     * schema type, sync implementation, data source (the metadata schema's group_id) and its
     * dblink_id connection. Any failure becomes an IscBizException naming the side in text.
     */
    private static long getRemoteCount(Object schemaId, String text) {
        final DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_base_schema");
        final long dataSchemaId = baseSchema.getLong("data_schema_id");
        final DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
        final String type = dataSchema.getString("type");
        final AbstractSynData synData = SynDataUtil.getSynDataWithoutLog(type, baseSchema);
        final long dataSourceId = dataSchema.getLong("group_id");
        final DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
        // pushResLicense is paired with popResLicense in the finally below, so the push is undone
        // even when the connection or count fails.
        ConnectionManager.pushResLicense(true);
        long remoteCount;
        try {
            // try-with-resources closes the connection wrapper before the license is popped.
            try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
                remoteCount = synData.queryCount(connectionWrapper, dataSchema);
            }
        }
        catch (final Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("%s模型数据源异常。", "DataMappingFormPlugin_35", "isc-iscb-platform-formplugin"), text), e);
        }
        finally {
            ConnectionManager.popResLicense();
        }
        return remoteCount;
    }

    /**
     * Returns true, after an error dialog with the model number, when MappingSchemaUtil reports a
     * running log for the schema.
     */
    private boolean stopToSyncData(Object baseSchemaId, String prefix, String text) {
        if (MappingSchemaUtil.hasLogRunning(baseSchemaId)) {
            FormOpener.showErrorMessage(this.getView(), String.format(ResManager.loadKDString("%s基础数据尚未同步完成", "DataMappingFormPlugin_37", "isc-iscb-platform-formplugin"), text), String.format(ResManager.loadKDString("%1$s编码：%2$s", "DataMappingFormPlugin_38", "isc-iscb-platform-formplugin"), text, this.getModel().getValue(prefix + "_number")));
            return true;
        }
        return false;
    }

    /**
     * Starts a sync for one side. Type validation comes first; then the action bar is disabled and
     * the progress controls shown before the job is submitted. validModel returns true to reject
     * the model.
     */
    private void syncData(String prefix) {
        if (validModel(prefix)) {
            return;
        }
        disableActionbar();
        if ("src".equals(prefix)) {
            showSrcSyncControls();
        } else {
            showTarSyncControls();
        }
        this.openSyncDataProgress(prefix);
    }

    private void showTarSyncControls() {
        this.getView().setVisible(Boolean.TRUE, "cancel_tar_sync", "tar_progressbarap", "tar_sync_per");
        this.getView().setVisible(Boolean.FALSE, "view_tar_detail");
    }

    private void showSrcSyncControls() {
        this.getView().setVisible(Boolean.TRUE, "cancel_src_sync", "src_progressbarap", "src_sync_per");
        this.getView().setVisible(Boolean.FALSE, "view_src_detail");
    }

    /**
     * Returns true, after a message, unless the metadata schema type is TABLE, ENTITY or ENUM. The
     * model id comes from the srcid or tarid field.
     */
    private boolean validModel(String prefix) {
        final Object id = this.getModel().getValue(prefix + "id");
        final DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, "isc_base_schema", "id,data_schema");
        final long dataSchemaId = baseSchema.getLong("data_schema_id");
        final DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema", "id,type");
        final String type = dataSchema.getString("type");
        if (!"TABLE".equals(type) && !"ENTITY".equals(type) && !"ENUM".equals(type)) {
            this.getView().showMessage(ResManager.loadKDString("只允许实体，枚举，数据表类型的集成对象进行数据同步。", "DataMappingFormPlugin_34", "isc-iscb-platform-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Opens a new mapping data form tied to this rule. Closing it with map_add_callback redraws
     * the result list.
     */
    private void addMappingData() {
        Map<String, Object> params = new HashMap<>(1);
        params.put("mapping_rule", this.getModel().getValue("ruleid"));
        FormOpener.showAddNew(this, "isc_mapping_data", params, "map_add_callback");
    }

    /**
     * Reuses the first existing job owned by the given id, reopening its progress view. Otherwise
     * it creates a map job for that id and starts it.
     */
    private void openMappingDataProgress(long id, String title, String callBack) {
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
        if (!jobs.isEmpty()) {
            FormOpener.reopenJob(this, jobs.get(0).getId(), title, callBack);
        } else {
            Job job = SyncBaseDataTask.createMapJob(id);
            FormOpener.startJob(this, job, callBack);
        }
    }

    /**
     * Submits one sync job per base schema, using the schema id as the owner. If a job with that
     * owner already exists, only a tip is shown and no new job id is cached.
     */
    private void openSyncDataProgress(String prefix) {
        long id = D.l(this.getModel().getValue(prefix + "id"));
        String number = D.s(this.getModel().getValue(prefix + "_number"));
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
        if (!jobs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("同步数据正在进行中。", "DataMappingFormPlugin_41", "isc-iscb-platform-formplugin"));
        } else {
            Job job = SynDataUtil.createSynJob(id, number);
            // AtomicLong lets the anonymous task hand the submitted job id back to this method,
            // since a captured local cannot be reassigned.
            AtomicLong jobId = new AtomicLong();
            TraceStack.trace(Caller.Front, new TraceTask() {
                @Override
                public void run() {
                    jobId.set(JobEngine.submit(job));
                }
            });
            // The cached id is what onProgress, cancel and detail look up for this side.
            if (prefix.equals("src")) {
                this.getView().getPageCache().put(SRC_JOB_ID, D.s(jobId.get()));
            } else {
                this.getView().getPageCache().put(TAR_JOB_ID, D.s(jobId.get()));
            }
            initProgressBarAndLabels(prefix);
        }
    }

    /**
     * Resets the side's bar to 0 and starts it, sets the percent label to "0%", and gives the
     * cancel control its caption.
     */
    private void initProgressBarAndLabels(String prefix) {
        ProgressBar progressBar = getProgressBar(prefix);
        Label perLabel = getPerLabel(prefix);
        Label syncLabel = getSyncLabel(prefix);
        progressBar.setPercent(0);
        progressBar.start();
        perLabel.setText("0%");
        syncLabel.setText(ResManager.loadKDString("取消同步", "DataMappingFormPlugin_42", "isc-iscb-platform-formplugin"));
    }

    private ProgressBar getProgressBar(String prefix) {
        return "src".equals(prefix) ? this.getControl("src_progressbarap") : this.getControl("tar_progressbarap");
    }

    private Label getPerLabel(String prefix) {
        return "src".equals(prefix) ? this.getView().getControl("src_sync_per") : this.getView().getControl("tar_sync_per");
    }

    private Label getSyncLabel(String prefix) {
        return "src".equals(prefix) ? this.getView().getControl("cancel_src_sync") : this.getView().getControl("cancel_tar_sync");
    }

    /**
     * ENUM schemas hide the three custom field combos and disable all five. Other types show all
     * five and fill their options from the schema properties.
     */
    private void initNumberNameField(DynamicObject schema, String prefix) {
        final String type = schema.getString("type");
        if ("ENUM".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, prefix + CUS_FIELD_1, prefix + CUS_FIELD_2, prefix + CUS_FIELD_3);
            this.getView().setEnable(Boolean.FALSE, prefix + NUMBER_FIELD, prefix + NAME_FIELD, prefix + CUS_FIELD_1, prefix + CUS_FIELD_2, prefix + CUS_FIELD_3);
        } else {
            this.getView().setVisible(Boolean.TRUE, prefix + NUMBER_FIELD, prefix + NAME_FIELD, prefix + CUS_FIELD_1, prefix + CUS_FIELD_2, prefix + CUS_FIELD_3);
            initComboValue(schema, prefix);
        }
    }

    /**
     * Runs before click. For the sync and result groups, and for a confirm group clicked from the
     * other confirm step, it saves the field choices of the current confirm step through
     * handleStep. The click is cancelled when the save fails. Clicking the confirm step already
     * shown, or clicking from a non-confirm step, adds nothing here.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object src = evt.getSource();
        String key = ((Control)src).getKey();
        String currentStep = this.getView().getPageCache().get(CURRENT_STEP);
        if (!"sync_src_block".equals(key) && !"src_image".equals(key) && !"sync_src_tag".equals(key) && !"tag_first".equals(key) && !"src_imaged".equals(key) && !"tag_firsted".equals(key)) {
            if (!"sync_tar_block".equals(key) && !"tar_image".equals(key) && !"sync_tar_tag".equals(key) && !"tag_sec".equals(key) && !"tag_seced".equals(key) && !"tar_imaged".equals(key)) {
                if (!"data_map_block".equals(key) && !"result_image".equals(key) && !"result_tag".equals(key) && !"tag_thrid".equals(key) && !"tag_thrided".equals(key) && !"result_imaged".equals(key)) {
                    if (!"confirm_tar_block".equals(key) && !"tar_model_image".equals(key) && !"tag_fifth".equals(key) && !"confirm_tar_tag".equals(key) && !"tag_fifthed".equals(key) && !"tar_model_imaged".equals(key)) {
                        if ("confirm_src_block".equals(key) || "src_model_image".equals(key) || "tag_fourth".equals(key) || "confirm_src_tag".equals(key) || "tag_fourthed".equals(key) || "src_model_imaged".equals(key)) {
                            if (currentStep.equals(FIRST_STEP)) {
                                return;
                            }
                            if (currentStep.equals(THIRD_STEP)) {
                                handleStep(evt, currentStep);
                            }
                        }
                    } else {
                        if (currentStep.equals(THIRD_STEP)) {
                            return;
                        }
                        if (currentStep.equals(FIRST_STEP)) {
                            handleStep(evt, currentStep);
                        }
                    }
                } else {
                    handleStep(evt, currentStep);
                }
            } else {
                handleStep(evt, currentStep);
            }
        } else {
            handleStep(evt, currentStep);
        }
    }

    /**
     * Only the two confirm steps save anything. jumpStep(currentStep) undoes the advance that
     * setBaseSchemaFields made, so click decides the destination. For example, on the first step a
     * click on sync_tar_block saves the source fields, resets to the first step, and click then
     * shows target sync. A failed save cancels the click.
     */
    private void handleStep(BeforeClickEvent evt, String currentStep) {
        if (currentStep.equals(FIRST_STEP)) {
            long id = D.l(this.getModel().getValue("srcid"));
            boolean isFinished = setBaseSchemaFields(id, "src", FIRST_STEP);
            this.jumpStep(currentStep);
            evt.setCancel(!isFinished);
        } else if (currentStep.equals(THIRD_STEP)) {
            long id = D.l(this.getModel().getValue("tarid"));
            boolean isFinished = setBaseSchemaFields(id, "tar", THIRD_STEP);
            this.jumpStep(currentStep);
            evt.setCancel(!isFinished);
        }
    }

    /**
     * Gives all five field combos the same option list built from the schema properties, skipping
     * controls that are absent. Only on a new form with both number and name empty does it
     * pre-fill them.
     */
    private void initComboValue(final DynamicObject schema, final String prefix) {
        final ComboEdit number_field = this.getView().getControl(prefix + NUMBER_FIELD);
        final ComboEdit name_field = this.getView().getControl(prefix + NAME_FIELD);
        final ComboEdit cus_field1 = this.getView().getControl(prefix + CUS_FIELD_1);
        final ComboEdit cus_field2 = this.getView().getControl(prefix + CUS_FIELD_2);
        final ComboEdit cus_field3 = this.getView().getControl(prefix + CUS_FIELD_3);
        List<ComboItem> comboItems = getComboItems(schema);
        if (number_field != null) {
            number_field.setComboItems(comboItems);
        }
        if (name_field != null) {
            name_field.setComboItems(comboItems);
        }
        if (cus_field1 != null) {
            cus_field1.setComboItems(comboItems);
        }
        if (cus_field2 != null) {
            cus_field2.setComboItems(comboItems);
        }
        if (cus_field3 != null) {
            cus_field3.setComboItems(comboItems);
        }
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            Object numberField = this.getModel().getValue(prefix + NUMBER_FIELD);
            Object nameField = this.getModel().getValue(prefix + NAME_FIELD);
            if (ObjectUtils.isEmpty(numberField) && ObjectUtils.isEmpty(nameField)) {
                // Pre-fill the number and name fields from the first matching properties
                int count = 0;
                // Every match raises count and the loop stops at two matches. Two number matches
                // therefore also end the scan, the later one overwriting the first and leaving the
                // name unset.
                for (ComboItem comboItem : comboItems) {
                    if (MapDataUtil.existNumber(comboItem.getValue())) {
                        if (number_field != null) {
                            this.getModel().setValue(prefix + NUMBER_FIELD, comboItem.getValue());
                            ++count;
                        }
                    } else if (MapDataUtil.existName(comboItem.getValue()) && name_field != null) {
                        this.getModel().setValue(prefix + NAME_FIELD, comboItem.getValue());
                        ++count;
                    }
                    if (count != 2) {
                        continue;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds one option per property entry, in entry order, using prop_name as both value and
     * caption.
     */
    private List<ComboItem> getComboItems(final DynamicObject schema) {
        final List<ComboItem> items = new ArrayList<>();
        final DynamicObjectCollection prop_entryentity = (DynamicObjectCollection)schema.get("prop_entryentity");
        for (final DynamicObject dynamicObject : prop_entryentity) {
            final ComboItem comboItem = new ComboItem();
            comboItem.setValue(dynamicObject.getString("prop_name"));
            comboItem.setCaption(new LocaleString(dynamicObject.getString("prop_name")));
            items.add(comboItem);
        }
        return items;
    }

    /**
     * Both cached jobs are checked on every tick, whichever bar fired, and both write the same
     * event. When both ids are cached, the target job's values are written last.
     */
    public void onProgress(ProgressEvent evt) {
        String srcJobId = this.getView().getPageCache().get(SRC_JOB_ID);
        String tarJobId = this.getView().getPageCache().get(TAR_JOB_ID);
        if (!StringUtil.isEmpty(srcJobId)) {
            handleProgress("src_progressbarap", evt, srcJobId, "src");
        }
        if (!StringUtil.isEmpty(tarJobId)) {
            handleProgress("tar_progressbarap", evt, tarJobId, "tar");
        }
    }

    /**
     * A null progress means the job no longer exists; otherwise the failure details and state are
     * applied.
     */
    private void handleProgress(final String progressBarId, final ProgressEvent evt, final String jobId, final String prefix) {
        final Job.Progress progress = JobEngine.getProgress(D.l(jobId), false);
        ProgressBar progressBar = this.getControl(progressBarId);
        if (progress == null) {
            handleNullProgress(evt, progressBar);
            return;
        }
        handleNonNullProgress(progress, evt, progressBar, prefix);
    }

    /**
     * Reports the deleted job as 0% with a notice and stops the bar.
     */
    private void handleNullProgress(final ProgressEvent evt, final ProgressBar progressBar) {
        evt.setText(ResManager.loadKDString("任务已删除", "JobExecutorFormPlugin_4", "isc-iscb-platform-formplugin"));
        evt.setProgress(0);
        progressBar.stop();
    }

    /**
     * Failure handling runs before the state refresh; the state switch then also handles FAILED.
     */
    private void handleNonNullProgress(final Job.Progress progress, final ProgressEvent evt, final ProgressBar progressBar, final String prefix) {
        showStackTrace(evt, progress, progressBar, prefix);
        refreshJobState(evt, progress, progressBar, prefix);
    }

    /**
     * Only a job carrying a stack trace reaches the failed-state handling below.
     */
    private void showStackTrace(final ProgressEvent e, final Job.Progress progress, final ProgressBar progressBar, final String prefix) {
        final String stackTrace = D.s(progress.getStackTrace());
        Label perLabel = getProgressLabel(prefix);
        if (stackTrace != null) {
            handleStackTrace(prefix, progress, perLabel, e, progressBar);
        }
    }

    private Label getProgressLabel(String prefix) {
        return "src".equals(prefix) ? (Label)this.getView().getControl("src_sync_per") : (Label)this.getView().getControl("tar_sync_per");
    }

    /**
     * Only FAILED acts here; other states are left to refreshJobState.
     */
    private void handleStackTrace(final String prefix, final Job.Progress progress, final Label perLabel, final ProgressEvent e, final ProgressBar progressBar) {
        switch (progress.getState()) {
            case FAILED:
                handleFailedState(prefix, perLabel, progressBar);
                break;
            default:
                break;
        }
    }

    /**
     * Marks the sync failed and sets the bar from local against remote counts, capped at 99.99 and
     * rounded up. For example, 45 of 200 gives 22.5 and the bar shows 23, while 199 of 200 gives
     * 99.5 and shows 100. The detail control is shown and cancel hidden even when counting throws.
     */
    private void handleFailedState(final String prefix, final Label perLabel, final ProgressBar progressBar) {
        perLabel.setText(ResManager.loadKDString("同步失败", "DataMappingFormPlugin_43", "isc-iscb-platform-formplugin"));
        try {
            long completedCount = getCompletedCount(prefix);
            long totalCount = getTotalCount(prefix);
            final double progressValue = Math.min(99.99, completedCount * 100.0 / totalCount);
            int progressInt = (int) Math.ceil(progressValue);
            progressBar.setPercent(progressInt);
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex.getMessage(), ShowStackTraceUtil.getErrorMsg(ex));
        } finally {
            updateVisibility(prefix);
        }
    }

    /**
     * After a failure the detail control becomes visible and cancel is hidden for the given side.
     */
    private void updateVisibility(final String prefix) {
        String detailControl = "src".equals(prefix) ? "view_src_detail" : "view_tar_detail";
        String cancelControl = "src".equals(prefix) ? "cancel_src_sync" : "cancel_tar_sync";
        this.getView().setVisible(Boolean.TRUE, detailControl);
        this.getView().setVisible(Boolean.FALSE, cancelControl);
    }

    /**
     * Applies the job state to the event, bar and label. The three end states then refresh the
     * side's list, recheck its empty panel and re-enable the action bar through handleCommonState.
     */
    private void refreshJobState(final ProgressEvent e, final Job.Progress progress, final ProgressBar progressBar, final String prefix) {
        Label perLabel = getProgressLabel(prefix);
        saveTotalWorkIfNotSet(progress);
        switch (progress.getState()) {
            case RUNNING:
                handleRunningState(e, progress, perLabel);
                break;
            case TERMINATED:
                handleTerminatedState(progressBar, perLabel, prefix);
                // Runs after every end state so the list shows the synced rows and the locked
                // action bar is released.
                handleCommonState(prefix);
                break;
            case COMPLETE:
                handleCompleteState(progressBar, perLabel, prefix, progress);
                handleCommonState(prefix);
                break;
            case FAILED:
                handleFailedState(progressBar);
                handleCommonState(prefix);
                break;
            default:
                handleDefaultState();
                break;
        }
    }

    /**
     * The list is redrawn with no selection, the percent label stays visible, and the action bar
     * of the current step is re-enabled.
     */
    private void handleCommonState(String prefix) {
        if (prefix.equals("src")) {
            this.getView().setVisible(Boolean.TRUE, "src_sync_per");
            BillList srcBillList = this.getView().getControl("src_billlist_ap");
            srcBillList.clearSelection();
            this.getView().updateView(SRC_BILLlIST_AP);
            checkAndSetVisibility(SRC_BILLlIST_AP, FLEX_PANEL_AP_15);
        } else {
            this.getView().setVisible(Boolean.TRUE, "tar_sync_per");
            BillList tarBillList = this.getView().getControl("tar_billlist_ap");
            tarBillList.clearSelection();
            this.getView().updateView(TAR_BILLlIST_AP);
            checkAndSetVisibility(TAR_BILLlIST_AP, FLEX_PANEL_AP_151);
        }
        enableActionbar();
    }

    /**
     * The total work is cached once under total_num, on the first tick that finds the key empty.
     */
    private void saveTotalWorkIfNotSet(final Job.Progress progress) {
        if (StringUtil.isEmpty(this.getView().getPageCache().get("total_num"))) {
            this.getView().getPageCache().put("total_num", D.s(progress.getTotalWork()));
        }
    }

    /**
     * The label shows one decimal and the bar rounds up, capped at 99 while running. For example,
     * 37 of 120 gives 30.833, so the label reads "30.8%" and the bar shows 31.
     */
    private void handleRunningState(final ProgressEvent e, final Job.Progress progress, final Label perLabel) {
        final double v = Math.min(99.99, progress.getCompletedWork() * 100.0 / progress.getTotalWork());
        e.setProgress(Math.min(99, (int) Math.ceil(v)));
        perLabel.setText(String.format("%.1f", v) + "%");
    }

    /**
     * Stops the bar and reports the total and synced counts. These come from the remote count and
     * the local stored rows, not from the job's own counters.
     */
    private void handleTerminatedState(final ProgressBar progressBar, final Label perLabel, final String prefix) {
        progressBar.stop();
        long completedCount = getCompletedCount(prefix);
        long totalCount = this.getTotalCount(prefix);
        perLabel.setText(ResManager.loadKDString("已取消，共：%1$s 条，已同步 %2$s条", "DataMappingFormPlugin_44", "isc-iscb-platform-formplugin", new Object[] { totalCount, completedCount }));
    }

    /**
     * Shows the job's own description as the label, then hides the bar and the cancel control.
     */
    private void handleCompleteState(final ProgressBar progressBar, final Label perLabel, final String prefix, final Job.Progress progress) {
        perLabel.setText(progress.getDescription());
        progressBar.stop();
        final String progressBarControl = "src".equals(prefix) ? "src_progressbarap" : "tar_progressbarap";
        final String cancelControl = "src".equals(prefix) ? "cancel_src_sync" : "cancel_tar_sync";
        this.getView().setVisible(Boolean.FALSE, progressBarControl, cancelControl);
    }

    /**
     * This one-argument variant runs from refreshJobState: it stops the bar and toggles
     * btn_show_stacktrace on and btncancel off.
     */
    private void handleFailedState(final ProgressBar progressBar) {
        progressBar.stop();
        this.getView().setEnable(Boolean.TRUE, "btn_show_stacktrace");
        this.getView().setEnable(Boolean.FALSE, "btncancel");
    }

    private void handleDefaultState() {
        this.getView().setEnable(Boolean.FALSE, "btn_show_stacktrace");
    }

    /**
     * Queries the remote system on each call, so each use during progress handling opens a data
     * source connection.
     */
    private long getTotalCount(final String prefix) {
        Object schemaId = this.getModel().getValue(prefix + "id");
        final String text = "src".equals(prefix) ? ResManager.loadKDString("源", "DataMappingFormPlugin_21", "isc-iscb-platform-formplugin")
                : ResManager.loadKDString("目标", "DataMappingFormPlugin_22", "isc-iscb-platform-formplugin");
        return getRemoteCount(schemaId, text);
    }

    /**
     * Counts the basic data rows stored locally for the side's base schema.
     */
    private long getCompletedCount(String prefix) {
        Object schemaId = this.getModel().getValue(prefix + "id");
        return getCurrentCount(schemaId);
    }

}
