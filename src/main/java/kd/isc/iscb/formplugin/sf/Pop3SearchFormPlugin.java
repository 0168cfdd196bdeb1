/*
 * Sets up a POP3 mail-search step in a service flow in the same way as the receive step, with
 * three variable combos instead of one and no output entry table. beforeBindData either fills
 * "group", "output_value", "start_date" and "end_date" from the flow's data, or shows their saved
 * values read-only when the step is not editable. getReturnData copies the chosen group, title and
 * variables back into the custom-parameter map it was opened with and returns that map.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.formplugin.util.EmailUtil;
import kd.isc.iscb.platform.core.connector.Pop3Operations;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

/**
 * POP3查询邮件
 * 
 */
public class Pop3SearchFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The "editable" custom parameter chooses between loading selectable combos and a
        // read-only display.
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            setModelValuesFromParams(params);
        } else {
            // 如果不能编辑就隐藏保存按钮
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "btnok");
            // In read-only mode each combo is built by viewCombo directly from the saved parameter
            // under its own key, with no flow lookup.
            EmailUtil.viewCombo(this, this.getModel(), params, "group");
            EmailUtil.viewCombo(this, this.getModel(), params, "output_value");
            EmailUtil.viewCombo(this, this.getModel(), params, "start_date");
            EmailUtil.viewCombo(this, this.getModel(), params, "end_date");
        }
        getModel().setValue("title", params.get("title"));
        // Must stay after every setValue so that filling the form is not recorded as a user
        // change.
        getModel().setDataChanged(false);

    }

    private void setModelValuesFromParams(Map<String, Object> params) {
        long flowId = D.l(params.get("flow"));
        // Loads the flow's property data once; all four combos are then built from that single
        // object.
        DynamicObject flow = getFlowPropertyData(flowId);
        loadGroup(flow, params);
        // Each saved variable is a nested map under the same key as its combo, so each of these
        // casts requires that parameter to be a Map or null.
        loadValue(flow, (Map<String, Object>)params.get("output_value"), "output_value");
        loadValue(flow, (Map<String, Object>)params.get("start_date"), "start_date");
        loadValue(flow, (Map<String, Object>)params.get("end_date"), "end_date");
    }

    /**
     * key is used as the control key, the model field and the parameter name at once, so the
     * form's field keys must match the parameter keys.
     */
    private void loadValue(DynamicObject flow, Map<String, Object> params, String key) {

        // A holds the variable to preselect and B the combo options built from the flow.
        Pair<String, List<ComboItem>> result = EmailUtil.loadValue(flow, params);

        String selectedVar = result.getA();
        List<ComboItem> items = result.getB();

        ComboEdit combo = (ComboEdit)this.getView().getControl(key);
        // The options are installed before the value is set.
        combo.setComboItems(items);
        getModel().setValue(key, selectedVar);

    }

    private void loadGroup(DynamicObject flow, Map<String, Object> params) {

        // Passing Pop3Operations.class to EmailUtil.loadGroup selects the operations type that the
        // group list is built for.
        Pair<String, List<ComboItem>> result = EmailUtil.loadGroup(flow, params, Pop3Operations.class);
        String selectedVar = result.getA();
        List<ComboItem> items = result.getB();
        getModel().setValue("group", selectedVar);
        ((ComboEdit)this.getView().getControl("group")).setComboItems(items);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // Only a save result is checked; other operation keys are ignored here.
            checkOpResultAndShowTipsMsg(args);
        }
    }

    // 获取多返回值，带增加的字段参数
    @Override
    public Map<String, Object> getReturnData() {
        // Updates the show-parameter map in place, so unchanged keys such as "flow" are returned
        // as they arrived.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        setParamsFromModelValues(params);
        return params;
    }

    private void setParamsFromModelValues(Map<String, Object> params) {

        String schema = D.s(getModel().getValue("group"));
        // The combo stores a key; getSelectedSchema turns it into the schema value returned under
        // "group".
        params.put("group", EmailUtil.getSelectedSchema(this, schema));

        params.put("title", getModel().getValue("title"));

        String outputValue = D.s(getModel().getValue("output_value"));
        // Each of the three variables is written only when selected; an empty combo leaves the
        // value passed in at open time in the map.
        if (null != outputValue) {
            Map<String, Object> outputValueMap = EmailUtil.getSelectedVar(this, outputValue);
            params.put("output_value", outputValueMap);
        }

        String startDate = D.s(getModel().getValue("start_date"));
        if (null != startDate) {
            Map<String, Object> startDateMap = EmailUtil.getSelectedVar(this, startDate);
            params.put("start_date", startDateMap);
        }

        String endDate = D.s(getModel().getValue("end_date"));
        if (null != endDate) {
            Map<String, Object> endDateMap = EmailUtil.getSelectedVar(this, endDate);
            params.put("end_date", endDateMap);
        }
    }

    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        // 获取操作结果
        OperationResult operationResult = evt.getOperationResult();
        // Only a failed operation adds errors, under "front_check"; on success the CheckResult
        // stays empty.
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }

}
