/*
 * Drives the editor dialog for a data-comparison step. It fills a parameter grid from the chosen
 * comparison scheme, lets each parameter be bound to a fixed value or a variable, and returns the
 * settings to the parent form. beforeBindData takes one of two paths. The editable path loads the
 * scheme choices and rebuilds the grid from the scheme's own parameter entries. The read-only
 * instance path rebuilds the grid straight from the passed "input" map and switches the view to
 * VIEW status. In the editable path, changing the schema field or closing the scheme viewer
 * rebuilds the grid again, and saved bindings are reapplied by parameter name.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据比对修改界面插件
 *
 */
public class DataCompEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener {

    /**
     * Public key of the source-data variable field; it is also a member of CTL, so clicking it
     * opens the variable picker.
     */
    public static final String SRC_DATA_VAR = "src_data_var";

    private static final String VIEW = "view";

    private static final String GET_PROPERTY = "get_property";

    private static final String SCHEMA = "schema";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String INPUT = "input";

    // 参数名称
    public static final String PARAM_NAME = "param_name";
    // 参数标题
    public static final String PARAM_TITLE = "param_title";
    // 参数类型
    public static final String PARAM_TYPE = "param_type";
    // 参数变量 - 固定
    public static final String PARAM_VAR_FIXED = "param_var_fixed";
    // 参数变量
    public static final String PARAM_VAR = "param_var";

    /**
     * Fields whose click opens the variable picker through EditorUtil.selectVariableProperty,
     * keyed by the field name itself.
     */
    private static final Set<String> CTL = new HashSet<String>(Arrays.asList("src_data_var", "state_var"));

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // The "editable" custom parameter, converted by D.x, decides which initialisation path
        // runs and whether the save button stays available.
        if (isEditable()) {
            initEditableView(params);
        } else {
            initInstView(params);
            // 实例化对象查看界面参数赋值完成就可以隐藏保存按钮
            getView().setStatus(OperationStatus.VIEW);
        }
        // Marks the model unchanged so that the values filled in programmatically above do not
        // count as user edits.
        getModel().setDataChanged(false);
    }

    // 可编辑界面 - 初始化
    private void initEditableView(Map<String, Object> params) {
        getModel().setValue("title", params.get("title"));
        setCombo();
        String alias = D.s(params.get(SCHEMA));
        getModel().setValue(SCHEMA, alias);
        // With no scheme alias the grid is not built and the settings fields stay unset, so a new
        // step opens empty.
        if (!StringUtil.isEmpty(alias)) {
            setInputEntrytity(alias);
            setPropertyValue(params);
        }
    }

    // 实例化对象查看界面 - 初始化
    private void initInstView(Map<String, Object> params) {
        getModel().setValue("title", params.get("title"));
        EditorUtil.setInstCombo(this, SCHEMA, "description");
        String alias = D.s(params.get(SCHEMA));
        getModel().setValue(SCHEMA, alias);
        // The instance path skips the scheme lookup and trusts the passed "input" map for every
        // row.
        this.setInstInputEntry(params);
        this.setPropertyValue(params);
    }

    // 实例化对象查看界面 - 设置输入参数
    private void setInstInputEntry(Map<String, Object> params) {
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> inputs = (Map<String, Map<String, String>>)params.get(INPUT);
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Clearing first means a repeated call replaces the rows instead of appending duplicates.
        entries.clear();
        // Row numbers follow the map's iteration order starting at 1, so three inputs get seq 1, 2
        // and 3.
        int i = 1;
        for (Map.Entry<String, Map<String, String>> input : inputs.entrySet()) {

            DynamicObject item = entries.addNew();
            item.set("seq", i);
            item.set(PARAM_NAME, input.getKey());
            item.set(PARAM_TYPE, input.getValue().get(PARAM_TYPE));
            item.set(PARAM_TITLE, input.getValue().get(PARAM_TITLE));
            item.set(PARAM_VAR_FIXED, input.getValue().get(PARAM_VAR_FIXED));
            item.set(PARAM_VAR, input.getValue().get(PARAM_VAR));
            i++;
        }
    }

    // 可编辑界面 - 初始化输入参数
    private void setInputEntrytity(String alias) {
        @SuppressWarnings("unused")
        DynamicObject dataEntity = getModel().getDataEntity(true);
        try {
            // Looks up the comparison scheme record by alias; any failure here or while reading
            // its parameter entries falls into the catch below.
            DynamicObject schema = EditorUtil.getObjByAlias(this, "isc_data_comp", alias);
            DynamicObjectCollection paramsEntryentity = schema.getDynamicObjectCollection("params_entryentity");
            DynamicObjectCollection inputs = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Switching schemes discards all existing rows; bindings survive only through
            // setFixedAndVar.
            inputs.clear();
            int i = 1;
            for (DynamicObject obj : paramsEntryentity) {

                DynamicObject item = inputs.addNew();
                item.set("seq", i);
                item.set(PARAM_NAME, obj.get("param_name"));
                item.set(PARAM_TITLE, obj.get("param_title"));
                item.set(PARAM_TYPE, obj.get("param_type"));

                this.setFixedAndVar(obj, item);
                i++;
            }
            // Refreshes the grid control so the rebuilt rows are shown.
            getView().updateView(ENTRY_ENTITY);
        } catch (Exception e) {
            // On failure the message is shown and the schema field is cleared, so the dialog never
            // keeps an alias it could not resolve.
            getView().showErrorNotification(e.getMessage());
            getModel().setValue(SCHEMA, null);
        }
    }

    // 可编辑界面 - 初始化固定值和变量值
    private void setFixedAndVar(DynamicObject obj, DynamicObject item) {
        // Reads the "input" map from the show parameter and matches it by parameter name; with no
        // map, or no entry for that name, both binding columns stay empty.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> inputMap = (Map<String, Map<String, String>>)getView().getFormShowParameter()
            .getCustomParam(INPUT);
        if (inputMap != null) {
            Map<String, String> inputParam = inputMap.get(obj.getString(PARAM_NAME));
            if (inputParam != null) {
                item.set(PARAM_VAR_FIXED, inputParam.get(PARAM_VAR_FIXED));
                item.set(PARAM_VAR, inputParam.get(PARAM_VAR));
            }
        }
    }

    /**
     * Copies the five step settings from the parameters into the model; both initialisation paths
     * share it.
     */
    private void setPropertyValue(Map<String, Object> params) {
        getModel().setValue(SRC_DATA_VAR, params.get(SRC_DATA_VAR));
        getModel().setValue("state_var", params.get("state_var"));
        getModel().setValue("save_state_on_success", params.get("save_state_on_success"));

        getModel().setValue("wait_for_premise", params.get("wait_for_premise"));
        getModel().setValue("wait_for_on_failed", params.get("wait_for_on_failed"));
    }

    /**
     * Fills the schema drop-down with the choices EditorUtil builds for isc_data_comp records.
     */
    void setCombo() {
        List<ComboItem> items = EditorUtil.getComboItems(this, "isc_data_comp");
        ComboEdit combo = (ComboEdit)getView().getControl(SCHEMA);
        combo.setComboItems(items);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"wait_for_premise", "wait_for_on_failed", VIEW});
        this.addClickListeners(CTL.toArray(new String[0]));
        // The grid listener feeds cellDoubleClick, which opens the variable picker for the
        // variable column.
        EntryGrid entries = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
        entries.addCellClickListener(this);
        this.addClickListeners(new String[] {PARAM_VAR});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // In read-only mode any operation just closes the dialog and skips the parent handling and
        // the result check.
        if (!isEditable()) {
            getView().close();
            return;
        }
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            this.checkOpResultAndShowTipsMsg(args);
        }
    }

    @Override
    public Map<String, Object> getReturnData() {
        // Writes into the map returned by getCustomParams, so keys not rewritten here are passed
        // back as they came in.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        params.put("title", getModel().getValue("title"));
        String alias = D.s(getModel().getValue(SCHEMA));
        params.put(SCHEMA, alias);
        // The description is looked up again from the alias, so it matches the scheme that is
        // selected now.
        params.put("description", EditorUtil.getDescByAlias(this, alias));
        this.setInputParamsReturnData(params);
        params.put("src_data_var", getModel().getValue("src_data_var"));
        params.put("state_var", getModel().getValue("state_var"));
        params.put("save_state_on_success", getModel().getValue("save_state_on_success"));

        params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", getModel().getValue("wait_for_premise"));

        return params;
    }

    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        // Collects every problem rather than stopping at the first one. For example, an empty
        // title plus a row "a" with neither a fixed value nor a variable gives two errors, the
        // second naming "a".
        CheckResult checkResult = new CheckResult();

        if (StringUtil
            .isEmpty(D.s(this.getModel().getValue("title")))) {
            checkResult.addErrorInfo("title",
                ResManager.loadKDString("请填写标题。", "EditorUtil_3", "isc-iscb-platform-formplugin"));
        }

        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (collection.isEmpty()) {
            checkResult.addErrorInfo(ENTRY_ENTITY,
                ResManager.loadKDString("参数不能为空。", "DataCompEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
        }

        DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject entry : paramEntries) {
            // A row is valid when either binding column is filled; it needs only one of them.
            if (StringUtil.isEmpty(entry.getString(PARAM_VAR_FIXED))
                && StringUtil.isEmpty(entry.getString(PARAM_VAR))) {
                checkResult.addErrorInfo(PARAM_VAR_FIXED, String.format(
                    ResManager.loadKDString("输入变量 %s的参数赋值不能为空。", "DataCompEditorFormPlugin_4", "isc-iscb-platform-formplugin"),
                    entry.getString(PARAM_NAME)));
            }
        }
        return checkResult;
    }

    /**
     * Throwing form of the per-row check in getValidators: stops at the first row where both
     * binding columns are empty.
     */
    private void checkInputParams() {
        DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject entry : paramEntries) {
            if (StringUtil.isEmpty(entry.getString(PARAM_VAR_FIXED))
                && StringUtil.isEmpty(entry.getString(PARAM_VAR))) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("输入变量 %s的参数赋值不能为空。", "DataCompEditorFormPlugin_4", "isc-iscb-platform-formplugin"),
                    entry.getString(PARAM_NAME)));
            }
        }
    }

    /**
     * Throwing form of the empty-grid check in getValidators.
     */
    private void checkParams() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (collection.isEmpty()) {
            throw new IscBizException(
                ResManager.loadKDString("参数不能为空。", "DataCompEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Builds the same map as getReturnData and sends it to the parent view.
     */
    private void setReturnData() {
        Map<String, Object> params = getReturnData();
        this.getView().returnDataToParent(params);
    }

    // 把输入参数放到返回界面的数据里面
    private void setInputParamsReturnData(Map<String, Object> params) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Insertion order keeps the grid order. Keying by parameter name means a later row with a
        // duplicate name overwrites the earlier one.
        Map<String, Object> input = new LinkedHashMap<String, Object>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            Map<String, Object> line = new HashMap<String, Object>(5);
            line.put(PARAM_NAME, entry.getString(PARAM_NAME));
            line.put(PARAM_TITLE, entry.getString(PARAM_TITLE));
            line.put(PARAM_TYPE, entry.getString(PARAM_TYPE));
            line.put(PARAM_VAR_FIXED, entry.getString(PARAM_VAR_FIXED));
            line.put(PARAM_VAR, entry.getString(PARAM_VAR));
            input.put(entry.getString(PARAM_NAME), line);

        }
        params.put("input", input);
    }

        @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // CTL fields open the variable picker, VIEW opens the selected scheme, and the two wait
        // fields open the retry script editor using the field key as the callback action.
        if (CTL.contains(key)) {
            EditorUtil.selectVariableProperty(this, key);
        } else if (VIEW.equals(key)) {
            this.openView();
        } else if("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))
        	ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
    }

    private void openView() {
        String alias = D.s(getModel().getValue(SCHEMA));
        // Opening the viewer needs a selected scheme; otherwise a tip is shown and nothing opens.
        if (StringUtil.isEmpty(alias)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择一个数据对比方案。", "DataCompEditorFormPlugin_3", "isc-iscb-platform-formplugin"));
            return;
        }
        try {
            long id = EditorUtil.getIdByAlias(this, alias);
            // The VIEW action id sends the viewer's close back to closedCallBack, which rebuilds
            // the grid.
            CloseCallBack closeCallBack = new CloseCallBack(this, VIEW);
            EditorUtil.showView(this, "isc_data_comp", id, closeCallBack);
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            getModel().setValue(SCHEMA, null);
        }

    }

    private boolean isEditable() {
        return D.x(getView().getFormShowParameter().getCustomParam("editable"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        if (SCHEMA.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Uses the first change entry only and rebuilds the grid for the new alias; an empty
            // alias goes to the lookup and its error handling.
            String newValue = D.s(changeSet[0].getNewValue());
            setInputEntrytity(newValue);
        }
    }

    /**
     * Single clicks on the grid do nothing; only double-clicks act.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        // Only the variable column opens the picker, with its field key as the target.
        if (PARAM_VAR.equals(fieldKey)) {
            EditorUtil.selectVariableProperty(this, fieldKey);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String action = evt.getActionId();
        // GET_PROPERTY is the picker's return; the chosen variable is written into the model by
        // EditorUtil.
        if (GET_PROPERTY.equals(action)) {
            EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
        }else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
        	ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), action);
        } else if (VIEW.equals(action) && isEditable()) {
            String alias = D.s(this.getModel().getValue("schema"));
            setInputEntrytity(alias);
        }
    }
}
