/*
 * Drives a field-mapping dialog in a service-flow configuration, where each row pairs a target
 * column with a source column, a fixed value, an aggregate function and an optional
 * value-conversion rule. beforeBindData fills the source/target schema combos and the rows from
 * the caller's custom parameters and, in edit mode, from the flow's "variables" and "resources"
 * collections. Property, fixed-value, aggregate and rule pickers open as child forms under an
 * action id, and closedCallBack dispatches on that id, with the row index carried out and back as
 * "$row". Schemas and rules are stored by variable name or resource alias and resolved to ids
 * through the flow on demand. getReturnData hands the edited state back to the caller.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.dc.DataCopyFormPlugin;
import kd.isc.iscb.formplugin.util.AutoMappingUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.SetFilterUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Registered for toolbar item clicks, control clicks and mapping-grid cell and row events. Most
 * handlers re-read the "editable" custom parameter on each event instead of caching it, so the
 * show parameters alone decide between edit and read-only behaviour.
 */
public class FieldMappingFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener, RowClickEventListener {
    //工作流里面的资源的type的名字
    private static final String ISC_METADATA_SCHEMA2 = "isc_metadata_schema";
    /**
     * Used as the resource category filter, the entity loaded by primary key, and the form opened
     * for editing, viewing or list selection of a rule.
     */
    private static final String ISC_VALUE_CONVER_RULE2 = "isc_value_conver_rule";

    /**
     * Action id of the property-tree child form; closedCallBack treats a List result as a batch
     * add and a Map result as a single row pick.
     */
    private static final String GET_PROPERTY = "get_property";

    /**
     * Carries the grid row index to child forms and back in their result map, where it is parsed
     * with Integer.parseInt on toString, so a number or a numeric string both work.
     */
    private static final String PARAM_ROW = "$row";
    /**
     * Tells the property tree which side is being picked, "src" or "tar".
     */
    private static final String PARAM_TYPE = "$type";

    /**
     * Model and control key of the source combo; its value is a flow variable name, and
     * getSelectedVar turns that name into a schema id.
     */
    private static final String SOURCE_SCHEMA = "source_schema";
    private static final String TARGET_SCHEMA2 = "target_schema";

    /**
     * Serves as a toolbar item key, a registered click key and one of the controls hidden in
     * read-only mode.
     */
    private static final String CREATE_MAPPING = "createmapping";

    private static final String VAR_NAME = "var_name";
    private static final String VAR_DESC = "var_desc";
    private static final String VAR_CATEGORY = "var_category";
    private static final String VAR = "var";
    private static final String RES_ALIAS = "res_alias";
    private static final String RES_CATEGORY = "res_category";
    private static final String VALUE_CONVER_RULE2 = "value_conver_rule";
    private static final String SRC_DESC2 = "src_desc";
    private static final String AGGR_FN = "aggr_fn";
    private static final String MAPPING_SRC_COLUMN2 = "mapping_src_column";
    private static final String CANDIDATE_KEY = "candidate_key";
    private static final String FIXED_VALUE = "fixed_value";
    private static final String TAR_DESC2 = "tar_desc";
    private static final String MAPPING_TAR_COLUMN2 = "mapping_tar_column";
    /**
     * Suffixed keys and the unsuffixed page-control keys below hold the same strings and are mixed
     * for model and control access, so a changed value has to change in both sets.
     */
    private static final String MAPPING_ENTRIES2 = "mapping_entries";

    /**
     * Also passed to the property tree as its "operation" parameter.
     */
    private static final String BATCH_ADD = "batch_add";

    //页面上的控件的标识
    private static final String MAPPING_ENTRIES = "mapping_entries";
    private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
    private static final String TAR_DESC = "tar_desc";
    private static final String SRC_DESC = "src_desc";
    /**
     * Key under which getReturnData stores the alias-to-rule-id map; the read-only view reads this
     * map back before falling back to a query.
     */
    private static final String VC_RULE = "vc_rule";
    private static final String MAPPING_SRC_COLUMN = "mapping_src_column";


    /**
     * The toolbar routes item clicks to itemClick, the registered keys route to click(), and the
     * grid routes row and cell events here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar mbar = getView().getControl("advcontoolbarap");
        mbar.addItemClickListener(this);

        // click() acts on vectorap1, vectorap2 and the two retry-script keys; createmapping is
        // acted on in itemClick and btnok in the operation callbacks.
        addClickListeners("vectorap1", "vectorap2", CREATE_MAPPING, "btnok", "wait_for_premise", "wait_for_on_failed");

        EntryGrid mappingEntries = this.getView().getControl(MAPPING_ENTRIES);
        mappingEntries.addRowClickListener(this);
        mappingEntries.addCellClickListener(this);
    }

    /**
     * Both branches only open another form or a confirm box; the actual work happens later in
     * closedCallBack or confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //批量新增
        if (BATCH_ADD.equals(itemKey)) {
            // A target schema must be chosen first, because its id is what the property tree
            // lists.
            String tarName = D.s(getModel().getValue(TARGET_SCHEMA2));
            if (StringUtil.isEmpty(tarName)) {
                getView().showMessage(ResManager.loadKDString("请选择目标对象。", "FieldMappingFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            // No "$row" is sent here, unlike single-cell picking, so the reply is handled as a
            // list in closedCallBack and applied by AutoMappingUtil.setReturnListValues.
            Map<String, Object> param = new HashMap<>();
            param.put("operation", BATCH_ADD);
            // If the name matches no schema variable in the flow, getSelectedVar returns an empty
            // map and a null id is sent.
            param.put("id", getSelectedVar(tarName).get("id"));
            param.put(PARAM_TYPE, "tar");
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择目标对象属性", "FieldMappingFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
        }
        //创建映射
        else if (CREATE_MAPPING.equals(itemKey)) {
            // The confirm reply arrives in confirmCallBack under the id "createMapping", and the
            // mapping runs only on Yes because it overwrites the existing rows.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createMapping", this);
            getView().showConfirm(ResManager.loadKDString("自动映射会将原有的映射配置内容覆盖，请确定是否需要执行。", "FieldMappingFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }

    }


    /**
     * Required by CellClickListener; a single click does nothing, and picking happens only on
     * double-click.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // In read-only mode double-clicks are ignored, so no picker opens.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            openAndGetProperty(cellClickEvent);
        }
    }

    /**
     * Opens the picker that matches the double-clicked column; both schema names must be set even
     * for the fixed-value and aggregate columns.
     */
    private void openAndGetProperty(CellClickEvent cellClickEvent) {
        String source_schema_name = D.s(this.getModel().getValue(SOURCE_SCHEMA));
        String target_schema_name = D.s(this.getModel().getValue(TARGET_SCHEMA2));

        if (StringUtil.isEmpty(source_schema_name) || StringUtil.isEmpty(target_schema_name)) {
            getView().showTipNotification(ResManager.loadKDString("源或目标对象为空。", "FieldMappingFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        // Each id is assigned inside its branch condition, so getSelectedVar runs only when the
        // field key matches, and a zero id skips that picker and lets evaluation fall through to
        // branches whose key tests then fail.
        long srcId, tarId;  //源对象id，目标对象id
        String fieldKey = cellClickEvent.getFieldKey();
        //源字段或说明
        if ((MAPPING_SRC_COLUMN.equals(fieldKey) || SRC_DESC.equals(fieldKey)) && (srcId = D.l(getSelectedVar(source_schema_name).get("id"))) != 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("id", srcId);
            param.put(PARAM_TYPE, "src");
            // The row index goes out so that setReturnValues can write the chosen property into
            // the same row.
            param.put(PARAM_ROW, cellClickEvent.getRow());   //行，第几行
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择源对象属性", "FieldMappingFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
        }
        //目标字段或说明
        else if ((MAPPING_TAR_COLUMN.equals(fieldKey) || TAR_DESC.equals(fieldKey)) && (tarId = D.l(getSelectedVar(target_schema_name).get("id"))) != 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("id", tarId);
            param.put(PARAM_TYPE, "tar");
            param.put(PARAM_ROW, cellClickEvent.getRow());
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择目标对象属性", "FieldMappingFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
        }
        //固定值
        else if ((FIXED_VALUE.equals(fieldKey))) {
            Map<String, Object> params = new HashMap<>();
            params.put(PARAM_ROW, cellClickEvent.getRow());
            // The flow id is forwarded, and the selector's reply returns under "getFixedValue"
            // with the same "$row".
            params.put("flow", getView().getFormShowParameter().getCustomParam("flow"));
            FormOpener.showForm(this, "fixed_value_selector", ResManager.loadKDString("选择表达式", "DataCopyFormPlugin_65", "isc-iscb-platform-formplugin", new Object[0]), params, "getFixedValue");
        }
        //聚合函数
        else if (fieldKey.equals("aggr_fn")) {
            Map<String, Object> params = new HashMap<>();
            int row = cellClickEvent.getRow();
            params.put(PARAM_ROW, row);
            // The reply under "get_aggr_fn" is written into the aggr_fn column by
            // SetFilterUtil.setReturnVariable.
            FormOpener.showForm(this, "isc_aggr_fn_selecor", ResManager.loadKDString("选择聚合函数", "DataCopyFormPlugin_48", "isc-iscb-platform-formplugin", new Object[0]), params, "get_aggr_fn");
        }

    }

    /**
     * Handles operations after they run, branching on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        boolean edit = D.x(getView().getFormShowParameter().getCustomParam("editable"));
        if (operateKey.equals("btnok")) {
            //只读时直接关闭
            if (!edit) {
                getView().close();
                return;
            }
            checkOpResultAndShowTipsMsg(evt);
        }
        //新建值转换规则
        else if ("create_value_conver".equalsIgnoreCase(operateKey)) {
            // The "flow" custom parameter is cast to Long and unboxed into a long, so it must be
            // present and a Long here; the grid is refreshed afterwards to show the rule alias
            // written into the selected row.
            doCreateConvertRule((Long) getView().getFormShowParameter().getCustomParam("flow"));
            getView().updateView(MAPPING_ENTRIES);
        }
        //查看值转换规则
        else if ("view_conver_rule".equalsIgnoreCase(operateKey)) {
            // Exactly one selected row is required; checkSelectedRow has already shown a message
            // when it returns null.
            int[] selectRows = checkSelectedRow();
            if (selectRows == null)
                return;

            DynamicObject entryRowEntity = getView().getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);
            String value_conver_rule = entryRowEntity.getString(VALUE_CONVER_RULE2);
            if (StringUtil.isEmpty(value_conver_rule)) {
                getView().showTipNotification(ResManager.loadKDString("所选择的行没有配置值转换规则。", "FieldMappingFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            // In edit mode the alias is resolved against the flow's resources and the rule opens
            // for editing; otherwise it is opened view-only.
            if (edit) {
                Map<String, Object> vcMap = getSelectedRes(value_conver_rule, ISC_VALUE_CONVER_RULE2);
                FormOpener.showEdit(this, ISC_VALUE_CONVER_RULE2, D.l(vcMap.get("id")));
            } else {
                Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                // Read-only mode first uses the alias-to-id map that getReturnData stored, and
                // only if it is absent or empty loads the released flow ("released_id" to
                // isc_service_flow_r to its flow) and scans its resources.
                Map<String, Object> map = (Map<String, Object>) params.get(VC_RULE);
                if (map == null || map.isEmpty()) {
                    DynamicObject flow_r = BusinessDataServiceHelper.loadSingle(params.get("released_id"), "isc_service_flow_r");
                    DynamicObject flow = BusinessDataServiceHelper.loadSingle(flow_r.getString("flow"), "isc_service_flow");
                    DynamicObjectCollection variables = flow.getDynamicObjectCollection("resources");
                    for (DynamicObject var : variables) {
                        if (!ISC_VALUE_CONVER_RULE2.equals(var.get(RES_CATEGORY))) continue;
                        String var_name = D.s(var.get(RES_ALIAS));
                        if (!value_conver_rule.equals(var_name)) continue;
                        // A map is built only when a value-conversion resource with this alias is
                        // found; otherwise the map stays as it was before the loop.
                        map = new HashMap<>(1);
                        map.put(value_conver_rule, var.get("res_ref.id"));
                        break;
                    }
                }
                if (map == null) {
                    return;
                }
                // The id is looked up by the rule alias stored in the row, the same key getRules
                // uses.
                Object id = map.get(value_conver_rule);
                FormOpener.showView(this, ISC_VALUE_CONVER_RULE2, D.l(id));
            }
        }
        //选择值转换规则
        else if ("choose_value_conver".equalsIgnoreCase(operateKey)) {
            int[] selectRows = checkSelectedRow();
            if (selectRows == null)
                return;

            DynamicObject entryRowEntity = getView().getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);
            String mapping_tar_column = entryRowEntity.getString(MAPPING_TAR_COLUMN2);
            String mapping_src_column = entryRowEntity.getString(MAPPING_SRC_COLUMN2);

            // The rule is chosen for a concrete source-to-target pair, so both columns must
            // already be filled.
            if (StringUtils.isEmpty(mapping_src_column)) {
                getView().showTipNotification(ResManager.loadKDString("源对象字段为空。", "FieldMappingFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isEmpty(mapping_tar_column)) {
                getView().showTipNotification(ResManager.loadKDString("目标对象字段为空。", "FieldMappingFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            // The chosen list row comes back under "get_conver_value" and is applied to the
            // selected grid row by setConverRule.
            FormOpener.showListForSelected(this, ISC_VALUE_CONVER_RULE2, ResManager.loadKDString("值转换规则", "FieldMappingFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), new Object[0], Collections.emptyMap(), "get_conver_value");
        }
    }

    /**
     * Builds on the map from getCustomParams, so the keys the caller passed in go back together
     * with the edited values written here.
     */
    @Override
    public Map<String, Object> getReturnData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        DynamicObjectCollection mappingEntries = this.getModel().getEntryEntity(MAPPING_ENTRIES);
        String sourceName = D.s(this.getModel().getValue(SOURCE_SCHEMA));
        String targetName = D.s(this.getModel().getValue(TARGET_SCHEMA2));

        // Schemas are returned as {id, var, name} maps, the shape that loadVariables and viewCombo
        // read back through "var" and "name" when the dialog reopens.
        params.put(SOURCE_SCHEMA, this.getSelectedVar(sourceName));
        params.put(TARGET_SCHEMA2, this.getSelectedVar(targetName));

        params.put("title", getModel().getValue("title"));
        // Rows go back as a list of maps with the column keys that loadMappingEntries reads.
        params.put(MAPPING_ENTRIES, DynamicObjectUtil.objectCollection2List(mappingEntries));
        params.put(VC_RULE, getRules(mappingEntries));

        // The three flags and the two retry scripts are passed through from the model exactly as
        // stored, with no conversion.
        params.put("is_safe_mode", getModel().getValue("is_safe_mode"));
        params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
        params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
        return params;
    }

    /**
     * Collects every problem instead of stopping at the first, each keyed by the field it
     * concerns.
     */
    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        DynamicObjectCollection mappingEntries = this.getModel().getEntryEntity(MAPPING_ENTRIES);
        // Counts as empty when there are no rows, or when there is a single row whose target,
        // source and fixed value all read null through D.s; two blank rows therefore count as
        // configured.
        if (isEmptyMapping(mappingEntries)) {
            checkResult.addErrorInfo(MAPPING_ENTRIES, ResManager.loadKDString("请配置字段映射", "FieldMappingFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
        }
        //先对field_mappings根据mapping_tar_column分组
        Pair<Map<String, List<DynamicObject>>, Map<String, List<DynamicObject>>> mapMapPair = DataCopyFormPlugin.groupEntryByTarFieldName(mappingEntries);
        // Only the first map of the returned pair feeds the message, and any text built from it is
        // reported against the target column.
        StringBuilder tipsBill = DataCopyFormPlugin.generateTipMessage(mapMapPair.getA());
        if (tipsBill.length() > 0) {
            checkResult.addErrorInfo(MAPPING_TAR_COLUMN, tipsBill.toString());
        }

        //先判断前端的校验是否生效
        OperationResult operationResult = evt.getOperationResult();
        // Errors found by the platform while running the operation are merged into this result
        // under "front_check".
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }


    /**
     * A lone row with only a description or a rule still counts as empty, because only the target,
     * source and fixed-value fields are checked.
     */
    private boolean isEmptyMapping(DynamicObjectCollection mappingEntries) {
        if (mappingEntries.isEmpty()) {
            return true;
        }
        if (mappingEntries.size() == 1) {
            DynamicObject object = mappingEntries.get(0);
            return D.s(object.get(MAPPING_TAR_COLUMN2)) == null && D.s(object.get(MAPPING_SRC_COLUMN2)) == null && D.s(object.get(FIXED_VALUE)) == null;
        }
        return false;
    }

    /**
     * Maps each rule alias used in the rows to its rule id; blank aliases are skipped and repeated
     * aliases collapse into one key.
     */
    private Map<String, Object> getRules(DynamicObjectCollection mappingEntries) {
        Map<String, Object> map = new HashMap<>(mappingEntries.size());
        for (DynamicObject entry : mappingEntries) {
            String rule = D.s(entry.get(VALUE_CONVER_RULE2));
            if (!StringUtil.isEmpty(rule)) {
                // An alias missing from the flow's resources yields an empty map, so null is
                // stored as its id.
                Map<String, Object> vcMap = getSelectedRes(rule, ISC_VALUE_CONVER_RULE2);
                map.put(rule, vcMap.get("id"));
            }
        }
        return map;
    }

    /**
     * 校验是不是选择了一行
     */
    private int[] checkSelectedRow() {
        EntryGrid mapping_entries = getView().getControl(MAPPING_ENTRIES);
        int[] selectRows = mapping_entries.getSelectRows();
        if (selectRows.length != 1) {
            getView().showMessage(ResManager.loadKDString("请选择 1 条记录。", "FieldMappingFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
            return null;
        }
        return selectRows;
    }

    /**
     * 新建值转换规则
     */
    private void doCreateConvertRule(long flowId) {
        String source_schema_name = D.s(this.getModel().getValue(SOURCE_SCHEMA));
        String target_schema_name = D.s(this.getModel().getValue(TARGET_SCHEMA2));

        long source_schema_id = D.l(getSelectedVar(source_schema_name).get("id"));
        long target_schema_id = D.l(getSelectedVar(target_schema_name).get("id"));

        // A null rule from AutoMappingUtil makes setConverRule return without touching the row.
        DynamicObject rule = AutoMappingUtil.doCreateConvertRule(source_schema_id, target_schema_id, this.getView());
        setConverRule(flowId, rule);
    }

    /**
     * 设置值转换规则
     */
    private void setConverRule(long flowId, DynamicObject rule) {
        if (rule == null || flowId == 0) {
            return;
        }
        EntryGrid mapping_entries = getView().getControl(MAPPING_ENTRIES);
        int[] selectRows = mapping_entries.getSelectRows();
        // Takes the first selected row; the choose path has already required exactly one selected
        // row before the rule list opened.
        DynamicObject entryRowEntity = getView().getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);
        //原型库所有字段属性
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection dynamicObjectCollection = flow.getDynamicObjectCollection("resources");
        String ruleName = getRuleName(rule, flow, dynamicObjectCollection);
        entryRowEntity.set(VALUE_CONVER_RULE2, new LocaleString(ruleName));

        // The edited row is put back into the model's data-entity collection at the same index, so
        // the model holds the new alias before the grid is refreshed.
        DynamicObjectCollection mappingEntries = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES2);
        mappingEntries.set(selectRows[0], entryRowEntity);
        this.getView().getModel().getDataEntity(true).set(MAPPING_ENTRIES2, mappingEntries);
    }

    /**
     * 获取转换规则在流程的资源列表中的名称
     */
    private String getRuleName(DynamicObject rule, DynamicObject flow, DynamicObjectCollection dynamicObjectCollection) {
        String ruleName = null;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.get("res_ref.number").equals(rule.getString("number"))) {
                ruleName = dynamicObject.getString(RES_ALIAS);
                break;
            }
        }
        if (StringUtil.isEmpty(ruleName)) {
            ruleName = getName();
            saveAsResource(rule, flow, dynamicObjectCollection, ruleName);
        }
        return ruleName;
    }

    /**
     * Produces "dynamic_rule_" followed by the current epoch milliseconds.
     */
    private String getName() {
        return "dynamic_rule_" + System.currentTimeMillis();
    }

    /**
     * 作为流程资源保存起来
     *
     * @param rule 值转换规则
     * @param flow 流程
     */
    private void saveAsResource(DynamicObject rule, DynamicObject flow, DynamicObjectCollection dynamicObjectCollection, String ruleName) {
        DynamicObject dyNew = dynamicObjectCollection.addNew();
        dyNew.set(RES_CATEGORY, ISC_VALUE_CONVER_RULE2);
        dyNew.set("res_ref", rule);
        dyNew.set(RES_ALIAS, ruleName);
        //存储资源的源和目标数据源名称
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), ISC_VALUE_CONVER_RULE2);
        String srcVal = meta.getDynamicObject("source_data_source").getString("name");
        String tarVal = meta.getDynamicObject("target_data_source").getString("name");
        dyNew.set("res_source_text", srcVal + ";" + tarVal);
        //保存下原型库的更新
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /**
     * Handles clicks on the schema view buttons and the retry-script fields registered in
     * registerListener.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if ("vectorap1".equals(key)) {
            // Read-only mode uses the {id} map the caller passed, because the combo there holds
            // only a single item built from that map.
            if (!editable) {
                Map<String, Object> src = (Map<String, Object>) params.get(SOURCE_SCHEMA);
                if (src == null) {
                    getView().showErrorNotification(ResManager.loadKDString("源对象变量为空。", "FieldMappingFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                FormOpener.showView(this, ISC_METADATA_SCHEMA2, src.get("id"));
            } else {
                // Edit mode resolves the combo's current variable name to a schema id through the
                // flow.
                String varValue = D.s(getModel().getValue(SOURCE_SCHEMA));
                if (ObjectUtils.isEmpty(varValue)) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择源对象变量。", "FieldMappingFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                showMetaDataSchema(varValue);
            }

        } else if ("vectorap2".equals(key)) {
            if (!editable) {
                Map<String, Object> tar = (Map<String, Object>) params.get(TARGET_SCHEMA2);
                if (tar == null) {
                    getView().showErrorNotification(ResManager.loadKDString("目标对象变量为空。", "FieldMappingFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                FormOpener.showView(this, ISC_METADATA_SCHEMA2, tar.get("id"));
            } else {
                String varValue = D.s(getModel().getValue(TARGET_SCHEMA2));
                if (ObjectUtils.isEmpty(varValue)) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择目标对象变量。", "FieldMappingFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                showMetaDataSchema(varValue);
            }
        } else if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
            // The key doubles as the action id, so the script form's reply comes back to the
            // matching branch in closedCallBack.
            if (editable) {
                ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
            }
        }
    }

    private void showMetaDataSchema(String varValue) {
        FormOpener.showView(this, ISC_METADATA_SCHEMA2, getSelectedVar(varValue).get("id"));
    }

    /**
     * Required by RowClickEventListener; row clicks need no handling.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * Looks up the flow through getFlowPropertyData on every call, then finds the schema-category
     * variable with this name and returns {id, var, name}, or an immutable empty map when none
     * matches; callers only read the result.
     */
    private Map<String, Object> getSelectedVar(String varName) {
        long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        for (DynamicObject var : variables) {
            if (!ISC_METADATA_SCHEMA2.equals(var.get(VAR_CATEGORY))) continue;
            if (!D.s(var.get(VAR_NAME)).equals(varName)) continue;
            Map<String, Object> map = new HashMap<>(3);
            map.put("id", var.get("var_type.id"));
            map.put(VAR, varName);
            map.put("name", var.get("var_type.name.zh_CN"));
            return map;
        }

        return Collections.emptyMap();
    }

    /**
     * Same lookup as getSelectedVar, but over the flow's resources, matching the given category
     * and the alias.
     */
    private Map<String, Object> getSelectedRes(String resName, String type) {
        long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("resources");
        for (DynamicObject var : variables) {
            if (!var.get(RES_CATEGORY).equals(type)) continue;
            if (!resName.equals(D.s(var.get(RES_ALIAS)))) continue;
            Map<String, Object> map = new HashMap<>(3);
            map.put("id", var.get("res_ref.id"));
            map.put(VAR, resName);
            map.put("name", var.get("res_ref.name.zh_CN"));
            return map;
        }
        return Collections.emptyMap();
    }


    /**
     * Dispatches each child form's result by the action id it was opened with.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (action.equals(GET_PROPERTY)) {
            Object returnData = evt.getReturnData();
            // A List is the batch result from the toolbar; anything else is treated as a
            // single-row pick carrying "$row".
            if (returnData instanceof List) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) returnData;
                AutoMappingUtil.setReturnListValues(data, this.getView());
            } else {
                setReturnValues(returnData, action);
            }
        } else if (action.equals("get_conver_value")) {
            Object result = evt.getReturnData();
            if (result == null) {
                return;
            }
            // Only the first selected list row is used, and nothing happens when the selection
            // collection is null.
            ListSelectedRowCollection billListSelectedRowCollection = ((ListSelectedRowCollection) result).getBillListSelectedRowCollection();
            if (billListSelectedRowCollection == null)
                return;
            ListSelectedRow listSelectedRow = billListSelectedRowCollection.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(D.l(primaryKeyValue), "isc_value_conver_rule");
            // The chosen rule is written into the grid row still selected on this form.
            this.setConverRule(D.l(getView().getFormShowParameter().getCustomParam("flow")), rule);
            this.getView().updateView(MAPPING_ENTRIES);
        } else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
            ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), action);
        }
        //获取固定值
        else if ("getFixedValue".equals(action)) {
            Object returnData = evt.getReturnData();
            // Writes the returned expression into the row named by "$row"; the grid is refreshed
            // even when no row index came back.
            if (returnData instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) returnData;
                Object rowValue = map.get(PARAM_ROW);
                if (rowValue != null) {
                    int index = Integer.parseInt(rowValue.toString());
                    DynamicObject row = this.getModel().getEntryRowEntity(MAPPING_ENTRIES, index);
                    row.set(FIXED_VALUE, map.get("expression"));
                }
                this.getView().updateView(MAPPING_ENTRIES);
            }
        }
        //聚合函数
        else if ("get_aggr_fn".equals(action)) {
            SetFilterUtil.setReturnVariable(evt, getView(), MAPPING_ENTRIES, AGGR_FN, AGGR_FN);
        }
    }

    /**
     * Ignores every answer except Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callback = evt.getCallBackId();
        if ("createMapping".equals(callback)) {
            // Both names are checked here because itemClick shows the confirm box without checking
            // them.
            String source_schema_name = D.s(this.getModel().getValue(SOURCE_SCHEMA));
            String target_schema_name = D.s(this.getModel().getValue(TARGET_SCHEMA2));
            if (StringUtil.isEmpty(source_schema_name) || StringUtil.isEmpty(target_schema_name)) {
                getView().showTipNotification(ResManager.loadKDString("源或目标对象为空。", "FieldMappingFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            long srcId = D.l(getSelectedVar(source_schema_name).get("id"));  //源对象id
            long tarId = D.l(getSelectedVar(target_schema_name).get("id"));  //目标对象id
            AutoMappingUtil.createMapping(srcId, tarId, getView(), false);
        }
    }

    /**
     * 获取返回的结果
     */
    private void setReturnValues(Object data, String action) {
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            Object rowValue = map.get(PARAM_ROW);
            if (rowValue != null) {
                int index = Integer.parseInt(rowValue.toString());
                if (action.equals(GET_PROPERTY)) {
                    AutoMappingUtil.setMappingColumnValues((Map) data, index, this.getView());
                }
            }
        }
    }

    /**
     * Edit mode loads the combos and rows from the flow only if the flow record exists; otherwise
     * only the common fields below are set.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            long flowId = D.l(params.get("flow"));
            if (QueryServiceHelper.exists("isc_service_flow", flowId)) {
                DynamicObject flow = getFlowPropertyData(flowId);
                this.loadVariables(params, flow);
                this.loadMappingEntries(flow, params);

                this.loadValueConver(flow);
            }
        } else {
            // Read-only mode builds single-item combos from the caller's maps and loads rows with
            // a null flow, so rule aliases are kept without checking.
            getView().setStatus(OperationStatus.VIEW);
            viewDataRetriever(params);
            loadMappingEntries(null, params);
        }
        // Safe mode is forced on for a new mapping (neither schema passed in); otherwise it
        // follows the caller's flag.
        getModel().setValue("is_safe_mode", isNew() || isSafeModeOpen());
        getModel().setValue("title", params.get("title"));
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
        // Clears the changed flag so the values filled in programmatically above are not counted
        // as user edits.
        getModel().setDataChanged(false);
    }

    /**
     * 判断是否是新建
     */
    private boolean isNew() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        return params.get(SOURCE_SCHEMA) == null && params.get(TARGET_SCHEMA2) == null;
    }

    private boolean isSafeModeOpen() {
        return D.x(getView().getFormShowParameter().getCustomParam("is_safe_mode"));
    }

    /**
     * Hides every creating and editing control so the read-only dialog cannot change rows.
     */
    private void viewDataRetriever(Map<String, Object> params) {
        viewCombo(params, SOURCE_SCHEMA);
        getView().setVisible(Boolean.FALSE, CREATE_MAPPING, "newentry", "deleteentry", "advconbaritemap4", "create_value_conver", "choose_value_conver");
        viewCombo(params, TARGET_SCHEMA2);
    }

    /**
     * Only a change affecting one row of the source column triggers the cleanup.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // 单个值change
        if (changeSet.length == 1) {
            // 源字段的change
            if (MAPPING_SRC_COLUMN.equals(e.getProperty().getName())) {
                refreshFieldMapping(changeSet);
            }
        }
    }

    /**
     * When the source column's new value reads null through D.s, clears the dependent aggregate,
     * source description and rule fields of that row; the grid is redrawn in either case.
     */
    private void refreshFieldMapping(ChangeData[] changeSet) {
        DynamicObject row = this.getModel().getEntryRowEntity(MAPPING_ENTRIES, changeSet[0].getRowIndex());
        // 源字段被置为空的清空聚合函数、源字段说明和值转换规则
        if (D.s(changeSet[0].getNewValue()) == null) {
            row.set(AGGR_FN, "");
            row.set(SRC_DESC, "");
            row.set(VALUE_CONVER_RULE2, null);
        }
        this.getView().updateView(MAPPING_ENTRIES);
    }

    /**
     * Builds a combo with a single item whose value is the stored variable name and whose caption
     * comes from Util.getVarOrResName(name, var); with no map, the item value and the model value
     * are null.
     */
    private void viewCombo(Map<String, Object> params, String control) {
        Map<String, Object> res = (Map<String, Object>) params.get(control);
        String title = null;
        String name = null;
        if (res != null) {
            title = D.s(res.get("name"));
            name = D.s(res.get(VAR));
        }

        ComboItem itemRes = new ComboItem();
        ComboEdit comboRes = (ComboEdit) getView().getControl(control);
        itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
        itemRes.setValue(name);
        comboRes.setComboItems(Collections.singletonList(itemRes));
        getModel().setValue(control, name);
    }


    /**
     * 加载字段映射数据，存在一个场景若值转换规则被修改了，需在原型库中检查是否存在，不存在置空，存在就回显
     *
     * @param flow 原型库
     * @param params 页面参数
     */
    private void loadMappingEntries(DynamicObject flow, Map<String, Object> params) {
        List<Map<String, Object>> array = (List<Map<String, Object>>) params.get(MAPPING_ENTRIES2);
        if (!CollectionUtils.isEmpty(array)) {
            DynamicObjectCollection collection = getModel().getEntryEntity(MAPPING_ENTRIES2);
            collection.clear();
            int i = 1;
            for (Map<String, Object> map : array) {
                DynamicObject entry = collection.addNew();
                entry.set("seq", i);
                entry.set(MAPPING_TAR_COLUMN2, map.get(MAPPING_TAR_COLUMN2));
                entry.set(TAR_DESC2, map.get(TAR_DESC2));
                entry.set(FIXED_VALUE, map.get(FIXED_VALUE));
                entry.set(CANDIDATE_KEY, map.get(CANDIDATE_KEY));
                entry.set(MAPPING_SRC_COLUMN2, map.get(MAPPING_SRC_COLUMN2));
                entry.set(AGGR_FN, map.get(AGGR_FN));
                entry.set(SRC_DESC2, map.get(SRC_DESC2));
                i++;
                // In edit mode an alias no longer present among the flow's value-conversion
                // resources is blanked; read-only mode keeps it as passed.
                Object converRule = map.get(VALUE_CONVER_RULE2);
                boolean editable = D.x(params.get("editable"));
                if (editable) {
                    if (existValueConver(flow, converRule)) {
    					entry.set(VALUE_CONVER_RULE2, converRule);
                    } else {
                    	entry.set(VALUE_CONVER_RULE2, null);
                    }
                } else {
                    entry.set(VALUE_CONVER_RULE2, converRule);
                }
            }
        }
    }

    /**
     * 原型库中是否存在值转换规则的资源
     * @param flow 原型库
     * @param converRule 值转换资源
     */
    private boolean existValueConver(DynamicObject flow, Object converRule) {
        if (flow == null || converRule == null) {
            return false;
        }
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject resource : resources) {
            if (!ISC_VALUE_CONVER_RULE2.equals(D.s(resource.get(RES_CATEGORY)))) continue;
            String resAlias = D.s(resource.get(RES_ALIAS));
            if (converRule.equals(resAlias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the flow's value-conversion resources as rule options, with the alias as the stored
     * value, so rows hold aliases that getSelectedRes can resolve later.
     */
    private void loadValueConver(DynamicObject flow) {
        if (flow == null)
            return;
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        List<ComboItem> items = new ArrayList<>(resources.size());
        for (DynamicObject resource : resources) {
            if (!ISC_VALUE_CONVER_RULE2.equals(D.s(resource.get(RES_CATEGORY)))) continue;
            String resAlias = D.s(resource.get(RES_ALIAS));
            String resTitle = D.s(resource.get("res_ref.name"));
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(Util.getVarOrResName(resTitle, resAlias)));
            item.setValue(resAlias);
            items.add(item);
        }
        ComboEdit combo = (ComboEdit) getView().getControl(VALUE_CONVER_RULE2);
        combo.setComboItems(items);
    }

    /**
     * Both combos receive the same list of schema variables. A previous choice is kept only if a
     * variable with that name still exists in the flow; otherwise the combo is set to null, for
     * example when a variable has been renamed.
     */
    private void loadVariables(Map<String, Object> params, DynamicObject flow) {
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        List<ComboItem> variableList = new ArrayList<>(variables.size());

        Map<String, Object> src = (Map<String, Object>) params.get(SOURCE_SCHEMA);
        Map<String, Object> tar = (Map<String, Object>) params.get(TARGET_SCHEMA2);

        String srcOldName = null;
        if (src != null) {
            srcOldName = D.s(src.get(VAR));
        }

        String tarOldName = null;
        if (tar != null) {
            tarOldName = D.s(tar.get(VAR));
        }

        Object existedSrcId = null;
        Object existedTarId = null;

        for (DynamicObject variable : variables) {
            if (!ISC_METADATA_SCHEMA2.equals(D.s(variable.get(VAR_CATEGORY)))) continue;
            String varDesc = variable.getString(VAR_DESC);
            String varName = variable.getString(VAR_NAME);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));


            if (varName.equals(tarOldName)) {
                // Holds the variable name itself, since the combo values are names.
                existedTarId = tarOldName;
            }

            if (varName.equals(srcOldName)) {
                existedSrcId = srcOldName;
            }

            comboItem.setValue(varName);

            variableList.add(comboItem);
        }

        this.getModel().setValue(SOURCE_SCHEMA, existedSrcId);
        this.getModel().setValue(TARGET_SCHEMA2, existedTarId);

        ComboEdit srcComboEdit = (ComboEdit) getView().getControl(SOURCE_SCHEMA);
        ComboEdit tarComboEdit = (ComboEdit) getView().getControl(TARGET_SCHEMA2);

        srcComboEdit.setComboItems(variableList);
        tarComboEdit.setComboItems(variableList);
    }

    /**
     * Only platform operations are examined; a read-only OK is cancelled and the dialog closed
     * before the operation runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }

        AbstractOperate oper = (AbstractOperate) args.getSource();
        String operateKey = oper.getOperateKey();
        if ("btnok".equals(operateKey)) {
            boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));
            if (!editable) {
                args.setCancel(true);
                getView().close();
            }
        }
    }
}
