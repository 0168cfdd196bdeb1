/*
 * Edits one bill-splitting step of a service flow: the source and target object variables, a
 * title, and a list of split fields kept as grid rows. beforeBindData fills the model from the
 * form's custom parameters, and propertyChanged keeps the target choices and the field rows in
 * step with the chosen source. Double-clicking a field cell opens a field picker, and
 * closedCallBack merges the picked nodes back into the rows. getValidators requires every field to
 * be written as entry.field with one shared entry. getReturnData then packs the model back into
 * the parameter map, together with the derived entry key.
 */
package kd.isc.iscb.formplugin.sf;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.sf.select.TreeModel;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

//分单配置项
public class BillSplittingEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener {
    /**
     * Runs before the first bind and loads every value from the custom parameters, so the form
     * always opens showing what the caller passed in.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("title", params.get("title"));//标题
        getModel().setValue("source", params.get("source"));//源对象变量
        getModel().setValue("target", params.get("target"));//目标对象变量

        // When the parameter is absent, the grid rows already in the model are left untouched.
        // Otherwise they are rebuilt, numbered from 1 in list order.
        List<Map<String, Object>> entryentity = (List<Map<String, Object>>) params.get("entryentity");
        if (entryentity != null) {
            DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
            collection.clear();//重新添加时记得清除原有数据
            int i = 1;
            for (Map<String, Object> map : entryentity) {
                DynamicObject obj = collection.addNew();
                obj.set("seq", i);//编号
                obj.set("field", map.get("field"));//字段field
                obj.set("desc", map.get("desc"));//字段描述
                i++;
            }
        }
        // In edit mode the source combo offers every non-simple flow variable. In view mode the
        // status is locked to VIEW and both combos are filled by EditorUtil.setInstCombo from
        // their _desc keys.
        if (isEditable()) {
            List<ComboItem> vars = getVarComboItems(false, 0);
            ComboEdit combo = (ComboEdit) getView().getControl("source");
            combo.setComboItems(vars);
            if (params.get("source") != null) {
                // The target combo is filled here only when a source was passed in. Otherwise it
                // stays empty until the user picks a source and propertyChanged fills it.
                initTarCombo(D.s(params.get("source")));
            }
        } else {
            getView().setStatus(OperationStatus.VIEW);
            EditorUtil.setInstCombo(this, "source", "source_desc");
            EditorUtil.setInstCombo(this, "target", "target_desc");
        }

        if (getModel().getValue("title") == null) {
            getModel().setValue("title", ResManager.loadKDString("分单", "BillSplittingEditorFormPlugin_9", "isc-iscb-platform-formplugin"));
        }
        refreshClickButton(getModel().getDataEntity().getString("source"), "src");
        refreshClickButton(getModel().getDataEntity().getString("target"), "tar");
        // Clears the change flag, so the values written during binding do not count as unsaved
        // user edits.
        getModel().setDataChanged(false);
    }

    /**
     * Shows the button when the alias has text and hides it when the alias is null or empty. The
     * button opens that variable's schema.
     */
    public void refreshClickButton(String alias, String buttonKey) {
        if (StringUtil.isEmpty(alias)) {
            getView().setVisible(false, buttonKey);
        } else {
            getView().setVisible(true, buttonKey);
        }
    }

    /**
     * Without needMuli, every variable whose category is not isc_type_simple_value is listed. With
     * needMuli, only array variables are listed, and only when the schema with their type id has
     * the same full_name as the schema metaID. For example, needMuli true with metaID 0 returns an
     * empty list.
     */
    public List<ComboItem> getVarComboItems(boolean needMuli, long metaID) {
        List<ComboItem> vars = new ArrayList<>();
        DynamicObject flow = EditorUtil.getFlow(this);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        for (DynamicObject variable : variables) {//创建下拉框
            if (!"isc_type_simple_value".equals(variable.get("var_category"))) {//简单类型可以忽略
                ComboItem item = new ComboItem();
                String varName = D.s(variable.get("var_name"));
                item.setValue(varName);//变量名称
                String varDesc = D.s(variable.get("var_desc"));
                item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));//变量描述
                if (needMuli && D.x(variable.get("is_array")) && metaID > 0l) {//数组变量需与源对象类型一致
                    long var_type_id = variable.getLong("var_type_id");
                    QFilter q = new QFilter("id", "=", var_type_id);
                    // The source schema is loaded again for each array variable that is checked,
                    // so the lookups grow with the number of such variables.
                    String fullname = BusinessDataServiceHelper.loadSingle(metaID, "isc_metadata_schema", "full_name").getString("full_name");
                    q.and(new QFilter("full_name", "=", fullname));
                    if (QueryServiceHelper.exists("isc_metadata_schema", new QFilter[]{q}))
                        vars.add(item);
                } else if (!needMuli) {
                    vars.add(item);
                }
            }
        }
        return vars;
    }

    /**
     * Only the first entry of the change set is read for the new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String alias = D.s(e.getChangeSet()[0].getNewValue());
        if ("source".equals(name)) {
            refreshClickButton(alias, "src");
            // A new source rebuilds the target choices but does not clear the current target
            // value. The split rows are cleared, because fields picked from the old source's
            // schema no longer apply.
            initTarCombo(alias);
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            collection.clear();//源对象变化后，需重新选择分单字段
            getView().updateView("entryentity");
        } else if ("target".equals(name)) {
            refreshClickButton(alias, "tar");
        }
    }

    /**
     * Finds the variable named alias and offers, as targets, the array variables whose type
     * matches its schema. Any exception is shown as a tip and leaves the target combo as it was.
     */
    public void initTarCombo(String alias) {
        try {
            DynamicObject var = EditorUtil.getVar(this, alias);
            long metaId = var.getLong("var_type_id");
            List<ComboItem> vars = getVarComboItems(true, metaId);
            ComboEdit combo = (ComboEdit) getView().getControl("target");
            combo.setComboItems(vars);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Opens the schema view for the type of the source variable when "src" is clicked, or of the
     * target variable when "tar" is clicked. Any failure is shown as a tip.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            Object src = evt.getSource();
            String key = ((Control) src).getKey();
            if ("src".equals(key)) {
                DynamicObject source = EditorUtil.getVar(this, getModel().getDataEntity().getString("source"));
                long metaId = source.getLong("var_type_id");
                FormOpener.showView(this, "isc_metadata_schema", metaId);
            } else if ("tar".equals(key)) {
                DynamicObject source = EditorUtil.getVar(this, getModel().getDataEntity().getString("target"));
                long metaId = source.getLong("var_type_id");
                FormOpener.showView(this, "isc_metadata_schema", metaId);
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Handles only the "field" action, the one cellDoubleClick uses to open the picker. currNodeId
     * holds a JSON list of nodes, each with an id and a text, and $row is the row that was
     * double-clicked.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("field".equals(action) && (returnData instanceof Map)) {
            Map<String, Object> params = (Map<String, Object>) returnData;
            List<Map<String, Object>> nodes = (List<Map<String, Object>>) Json.toObject(D.s(params.get("currNodeId")));
            DynamicObjectCollection fields = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            int index = D.i(params.get("$row"));
            // With one picked node, the clicked row's field and description are replaced. If that
            // field is already in any row, nothing changes at all.
            if (nodes.size() == 1) {
                Map<String, Object> map = nodes.get(0);
                String field = D.s(map.get("id"));
                if (!hasField(fields, field, "field")) {
                    DynamicObject entry = fields.get(index);
                    entry.set("field", field);//字段field替换
                    entry.set("desc", map.get("text"));//字段描述替换
                }
            } else {
                // With any other count, the clicked row is dropped if its field is empty, and each
                // node not yet present is appended at the end. For example, rows ["e.a", ""] with
                // $row 1 and nodes e.a and e.b become ["e.a", "e.b"].
                DynamicObject sentry = getModel().getEntryRowEntity("entryentity", index);
                if (StringUtil.isEmpty(sentry.getString("field"))) {//当前行字段为空时删除该行
                    fields.remove(index);
                }
                for (Map<String, Object> map : nodes) {
                    String field = D.s(map.get("id"));
                    if (hasField(fields, field, "field")) {
                        continue;
                    }

                    DynamicObject entry = fields.addNew();
                    entry.set("field", field);//字段field添加
                    entry.set("desc", map.get("text"));//字段描述添加
                }
            }
            getView().updateView("entryentity");
        }
    }

    /**
     * Scans the rows one by one and compares fieldColumn with field. Because field is the receiver
     * of equals, it must not be null.
     */
    private static boolean hasField(DynamicObjectCollection entries, String field, String fieldColumn) {
        for (DynamicObject item : entries) {
            if (field.equals(item.getString(fieldColumn)))
                return true;
        }
        return false;
    }

    /**
     * The grid needs the cell listener for cellDoubleClick, and the two buttons need their click
     * listeners for click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid retrieverEntries = getView().getControl("entryentity");
        retrieverEntries.addCellClickListener(this);
        addClickListeners("src", "tar");
    }

    /**
     * Edit mode depends only on the "editable" custom parameter passed in by the opener.
     */
    private boolean isEditable() {
        return D.x(getView().getFormShowParameter().getCustomParam("editable"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // In read-only mode any operation just closes the form, and no checks run.
        if (!isEditable()) {
            getView().close();
            return;
        }
        String key = evt.getOperateKey();
        if ("returndata".equals(key)) {
            checkOpResultAndShowTipsMsg(evt);
        }
    }

    /**
     * Writes into the map returned by getCustomParams, and returns that same map. source_desc and
     * target_desc receive the same alias values as source and target.
     */
    @Override
    public Map<String, Object> getReturnData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title",getModel().getValue("title"));
        params.put("source",getModel().getValue("source"));
        params.put("target",getModel().getValue("target"));
        params.put("source_desc",getModel().getValue("source"));
        params.put("target_desc",getModel().getValue("target"));
        List<Map<String, Object>> entryentity = new ArrayList<>();
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<String> fields = new ArrayList<>();
        for (DynamicObject object : collection) {
            Map<String, Object> entry = new HashMap<>();
            String field = object.getString("field");
            entry.put("field", field);
            fields.add(field);
            entry.put("desc", object.getString("desc"));
            entryentity.add(entry);
        }
        params.put("entryentity", entryentity);
        // The entry key is taken without checking the field format. Format errors are reported by
        // getValidators instead.
        params.put("entryKey", getAutoSaveEntryKey(fields));//分录对象
        return params;
    }

    /**
     * Collects every problem without stopping early. Note that an empty title is recorded under
     * the "source" key.
     */
    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        if (StringUtil.isEmpty(D.s(getModel().getValue("title")))) {
            checkResult.addErrorInfo("source", ResManager.loadKDString("请填写标题。", "EditorUtil_3", "isc-iscb-platform-formplugin"));
        }
        if (StringUtil.isEmpty(getModel().getDataEntity().getString("source"))) {
            checkResult.addErrorInfo("source", ResManager.loadKDString("请填写源对象变量。", "BillSplittingEditorFormPlugin_3", "isc-iscb-platform-formplugin"));
        }
        if (StringUtil.isEmpty(getModel().getDataEntity().getString("target"))) {
            checkResult.addErrorInfo("target", ResManager.loadKDString("请填写目标对象变量。", "BillSplittingEditorFormPlugin_4", "isc-iscb-platform-formplugin"));
        }
        if (getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").isEmpty()) {
            checkResult.addErrorInfo("entryentity", ResManager.loadKDString("请选择分单字段。", "BillSplittingEditorFormPlugin_5", "isc-iscb-platform-formplugin"));
        }
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<String> fields = new ArrayList<>();
        for (DynamicObject object : collection) {
            Map<String, Object> entry = new HashMap<>();
            String field = object.getString("field");
            entry.put("field", field);
            fields.add(field);
        }
        //将分录对象提出来 如果设置的不是一个分录字段 提示
        String commonPrefix = null;
        for (String key : fields) {
            String[] parts = key.split("\\.");
            if (parts.length != 2) { //分割后如果数量不是2说明没有前缀后缀或者多个前缀
                checkResult.addErrorInfo("entryentity_field", ResManager.loadKDString("设置的分单字段只能是分录字段，且只支持分录标识.字段格式。", "BillSplittingEditorFormPlugin_6", "isc-iscb-platform-formplugin"));
                break;
            }
            String prefix = parts[0]; //字段前缀
            if (commonPrefix == null) { //首次为空
                commonPrefix = prefix;
            } else if (!commonPrefix.equals(prefix)) { //比较当前前缀和公共前缀是否一致
                checkResult.addErrorInfo("entryentity_field", ResManager.loadKDString("设置的分单字段只能来自同一个分录。", "BillSplittingEditorFormPlugin_7", "isc-iscb-platform-formplugin"));
                break;
            }
        }
        //检查后台规则和节点校验通过
        OperationResult operationResult = evt.getOperationResult();
        // Adds the errors from the backend rules and the node checks of this operation to the
        // form's own checks.
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }

    /**
     * Builds the same map as getReturnData and hands it to the parent view.
     */
    private void setReturnData() {
        Map<String, Object> params = getReturnData();
        getView().returnDataToParent(params);
    }

    /**
     * Uses the same rules as getValidators, but throws KDBizException instead of collecting
     * errors. It returns the shared prefix, so ["e.a", "e.b"] gives "e", and an empty list gives
     * null.
     */
    public String getEntryKey(List<String> keys) {
        String commonPrefix = null;
        for (String key : keys) {
            String[] parts = key.split("\\.");
            if (parts.length != 2) { //分割后如果数量不是2说明没有前缀后缀或者多个前缀
                throw new KDBizException(ResManager.loadKDString("设置的分单字段只能是分录字段，且只支持分录标识.字段格式。", "BillSplittingEditorFormPlugin_6", "isc-iscb-platform-formplugin"));
            }
            String prefix = parts[0]; //字段前缀
            if (commonPrefix == null) { //首次为空
                commonPrefix = prefix;
            } else if (!commonPrefix.equals(prefix)) { //比较当前前缀和公共前缀是否一致
                throw new KDBizException(ResManager.loadKDString("设置的分单字段只能来自同一个分录。", "BillSplittingEditorFormPlugin_7", "isc-iscb-platform-formplugin"));
            }
        }
        return commonPrefix;
    }

    /**
     * Never validates. It returns the text before the first dot of the first key, or the whole key
     * when there is no dot. For example, ["e.a", "f.b"] gives "e", and an empty list gives null.
     */
    public String getAutoSaveEntryKey(List<String> keys) {
        String commonPrefix = null;
        for (String key : keys) {
            String[] parts = key.split("\\.");
            String prefix = parts[0]; //字段前缀
            if (commonPrefix == null) { //首次为空
                commonPrefix = prefix;
            }
        }
        return commonPrefix;
    }

    /**
     * Left empty on purpose. Only double-clicks open the picker.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
    }

    /**
     * Works only in edit mode and only after a source is chosen, because the picker tree is built
     * from the source variable's type schema.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        try {
            if (!isEditable()) {
                return;
            }
            String src = getModel().getDataEntity().getString("source");
            if (StringUtil.isEmpty(src)) {
                getView().showTipNotification(ResManager.loadKDString("请选择源对象变量。", "BillSplittingEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
                return;
            }
            DynamicObject var = EditorUtil.getVar(this, src);
            long metaId = var.getLong("var_type_id");

            String fieldKey = evt.getFieldKey();
            if ("field".equals(fieldKey)) {//选择分录字段
                DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // Joins the last segment of each existing field with commas, so the picker can
                // preselect them. For example, "e.a" and "e.b" give "a,b". A field with no dot
                // adds an empty segment, but the comma is still added.
                StringBuilder sb = new StringBuilder();
                for (DynamicObject object : collection) {
                    String field = object.getString("field");
                    int index = field.lastIndexOf(".");
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    if (index > -1) {
                        sb.append(field.substring(index + 1));
                    }
                }
                Map<String, Object> param = new HashMap<>(3);
                String json = buildMesaJson(src, metaId);
                param.put("treenodes", json);
                param.put("ismulti", "1");
                // The row index is passed to the picker and comes back unchanged as $row, so
                // closedCallBack knows which row to replace.
                param.put("$row", evt.getRow());
                param.put("nodeids", sb.toString());
                FormOpener.showForm(this, "isc_sf_selectfield", ResManager.loadKDString("选择分录字段。",
                        "BillSplittingEditorFormPlugin_8", "isc-iscb-platform-formplugin"), param, "field");
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Serializes a TreeModel of the source name and its schema id, with the remaining arguments ""
     * and 0, to JSON for the picker's treenodes parameter.
     */
    private String buildMesaJson(String name, long metaId) {
        TreeModel treeModel = new TreeModel(name, metaId, "", 0);
        return JSON.toJSONString(treeModel);
    }
}
