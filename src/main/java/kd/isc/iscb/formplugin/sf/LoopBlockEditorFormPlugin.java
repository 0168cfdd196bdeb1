/*
 * Edits a loop block's settings in a dialog, using values passed in through the form's custom
 * parameters. beforeBindData copies the title, loop variable, inner split variable, input and
 * output into the model and then fills the three combos. In editable mode the combo items come
 * from the flow's variables: array variables go to the loop and output combos, and non-array ones
 * go to the input combo. Otherwise the form switches to view status and builds the input and
 * output combos from comma-separated parameter strings. getReturnData writes the model values back
 * into that same parameter map for the parent.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

public class LoopBlockEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {

    private static final String LOOP_VAR = "loop_var";
    private static final String INNER_SPLIT_VAR = "inner_split_var";
    private static final String OUTPUT = "output";

    private static final String INPUT = "input";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The custom-parameter map is the only source of initial values here, and getReturnData
        // later writes into this same map.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("title", params.get("title"));

        String loop_var = D.s(params.get(LOOP_VAR));
        getModel().setValue(LOOP_VAR, loop_var);
        String loop_alias = D.s(params.get(INNER_SPLIT_VAR));
        getModel().setValue(INNER_SPLIT_VAR, loop_alias);

        // The combo items are filled after loop_var and inner_split_var are set but before input
        // and output are set on the model.
        buildCombos();

        getModel().setValue(INPUT, params.get(INPUT));
        getModel().setValue(OUTPUT, params.get(OUTPUT));

        // The default title is used only when the parameters supplied no title, or a null one.
        if (getModel().getValue("title") == null) {
            getModel().setValue("title", ResManager.loadKDString("函数", "LoopBlockEditorFormPlugin_0",
                    "isc-iscb-platform-formplugin", new Object[0]));
        }
        // Clearing the changed flag keeps the values loaded above from counting as user edits.
        getModel().setDataChanged(false);
    }

    private void buildCombos() {
        if (isEditable()) {
            // loop combo
            List<ComboItem> items = getEditorComboItems(true);
            ComboEdit loop_combo = (ComboEdit) getView().getControl(LOOP_VAR);
            loop_combo.setComboItems(items);
            ComboEdit out_combo = (ComboEdit) getView().getControl(OUTPUT);
            out_combo.setComboItems(items);

            items = getEditorComboItems(false);
            ComboEdit in_combo = (ComboEdit) getView().getControl(INPUT);
            in_combo.setComboItems(items);
        } else {
            // In read-only mode the options come from the passed parameters rather than from the
            // flow's variable list.
            getView().setStatus(OperationStatus.VIEW);
            EditorUtil.setInstCombo(this, LOOP_VAR, LOOP_VAR);
            setCombos(INPUT);
            setCombos(OUTPUT);
        }
    }

    /**
     * Builds items from the same-named custom parameter split on commas, using each part as both
     * caption and value. For example, "a,b" gives the items a and b. A null parameter leaves the
     * combo untouched. An empty string still yields one item with an empty value, because Java's
     * split returns a single empty element.
     */
    private void setCombos(String fieldName) {
        String ins = (String) getView().getFormShowParameter().getCustomParam(fieldName);
        if (ins != null) {
            List<ComboItem> in_items = new ArrayList<>(ins.length());
            String[] in_array = ins.split(",");
            for (String resAlias : in_array) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(resAlias));
                item.setValue(resAlias);
                in_items.add(item);
            }
            ComboEdit in_combo = (ComboEdit) getView().getControl(fieldName);
            in_combo.setComboItems(in_items);
        }
    }

    /**
     * Each flow variable lands in exactly one of the two possible lists, depending on whether D.x
     * of its is_array is true. Pass true to get the array list and false to get the rest. The list
     * keeps the flow's variable order.
     */
    private List<ComboItem> getEditorComboItems(boolean isArray) {
        DynamicObject flow = EditorUtil.getFlow(this);
        DynamicObjectCollection vars = flow.getDynamicObjectCollection("variables");
        List<ComboItem> items = new ArrayList<>(vars.size());
        for (DynamicObject var : vars) {
            if (isArray && D.x(var.get("is_array"))) {
                getItems(items, var);
            } else if (!isArray && !D.x(var.get("is_array"))) {
                getItems(items, var);
            }
        }
        return items;
    }

    /**
     * The item value is var_name. The caption is built by Util.getVarOrResName from var_desc and
     * var_name.
     */
    private void getItems(List<ComboItem> items, DynamicObject var) {
        String resAlias = D.s(var.get("var_name"));
        String resName = D.s(var.get("var_desc"));
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
        item.setValue(resAlias);
        items.add(item);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (!isEditable()) {  // 不可编辑时点击确定和取消都关闭当前页面
            getView().close();
            return;
        }
        // Only the returndata operation goes on to the inherited result check.
        if ("returndata".equals(evt.getOperateKey())) {
            checkOpResultAndShowTipsMsg(evt);
        }
    }

    @Override
    public Map<String, Object> getReturnData() {
        // Only the five keys below are overwritten, so any other custom parameter passes through
        // to the parent unchanged.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title", getModel().getValue("title"));
        params.put(LOOP_VAR, getModel().getValue(LOOP_VAR));
        params.put(INNER_SPLIT_VAR, getModel().getValue(INNER_SPLIT_VAR));
        params.put(INPUT, getModel().getValue(INPUT));
        params.put(OUTPUT, getModel().getValue(OUTPUT));
        return params;
    }

    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        OperationResult operationResult = evt.getOperationResult();
        // A successful operation returns an empty CheckResult. A failed one records all of its
        // error and validation info under the front_check key.
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }

    /**
     * Sends the result of getReturnData to the parent view.
     */
    private void setReturnData() {
        Map<String, Object> params = getReturnData();
        getView().returnDataToParent(params);
    }

    private boolean isEditable() {
        return D.x(getView().getFormShowParameter().getCustomParam("editable"));
    }

}
