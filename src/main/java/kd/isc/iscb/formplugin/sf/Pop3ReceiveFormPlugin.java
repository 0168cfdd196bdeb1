/*
 * Sets up a POP3 receive step of a service flow and writes the user's choices back out. On open,
 * beforeBindData reads the form's custom show parameters. When the step is editable it builds the
 * "group" combo from flow data, builds the "message_id" combo from the flow's variables and
 * selects the saved entries. When it is not editable, the view becomes read-only and
 * EmailUtil.viewCombo shows the saved values. getReturnData writes the same keys back into that
 * custom-parameter map, so a key renamed on the load side must also be renamed on the return side.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.formplugin.util.EmailUtil;
import kd.isc.iscb.platform.core.connector.Pop3Operations;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

/**
 * POP3接收邮件
 * 
 */
public class Pop3ReceiveFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The "editable" custom parameter chooses between selectable combos and a read-only
        // display of the saved values.
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            setModelValuesFromParams(params);
        } else {
            // 如果不能编辑就隐藏保存按钮
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "btnok");
            // In read-only mode no flow data is loaded; viewCombo builds each combo's display
            // straight from the saved parameter under the same key.
            EmailUtil.viewCombo(this, this.getModel(), params, "group");
            EmailUtil.viewCombo(this, this.getModel(), params, "message_id");
        }
        // The title and output entries are loaded in both modes, after the combos.
        getModel().setValue("title", params.get("title"));
        DynamicObjectCollection entries = this.getModel().getEntryEntity("output_entries");
        EmailUtil.loadOutputEntry(entries, params);
        // Runs after every programmatic setValue so that loading the form does not count as a user
        // change; a setValue placed after this line would mark the form dirty again.
        getModel().setDataChanged(false);

    }

    private void setModelValuesFromParams(Map<String, Object> params) {
        // The "flow" parameter identifies the flow whose property data supplies the group and
        // variable choices for both combos.
        long flowId = D.l(params.get("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        loadGroup(flow, params);
        // The saved "message_id" is a nested map, so the cast requires that parameter to be a Map
        // or null.
        loadValue(flow, (Map<String, Object>)params.get("message_id"));
    }

    private void loadValue(DynamicObject flow, Map<String, Object> params) {

        // The pair carries the variable to preselect in A and the combo options built from the
        // flow in B.
        Pair<String, List<ComboItem>> result = EmailUtil.loadValue(flow, params);

        String selectedVar = result.getA();
        List<ComboItem> items = result.getB();

        ComboEdit combo = (ComboEdit)this.getView().getControl("message_id");
        combo.setComboItems(items);
        getModel().setValue("message_id", selectedVar);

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
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "param_var" gets a click listener, so click below reacts to that control alone.
        this.addClickListeners("param_var");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control)src).getKey();
        try {
            if ("param_var".equals(key)) {
                // Opens a variable picker; closedCallBack applies the choice when the callback's
                // action id is "get_property".
                EditorUtil.selectVariableProperty(this, key);
            }
        } catch (Exception e) {
            // A failure while opening the picker is shown as a tip notification and is not
            // rethrown to the form framework.
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if ("get_property".equals(action)) {
            EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // Only the "save" operation has its result checked; other operations pass through
            // untouched.
            checkOpResultAndShowTipsMsg(args);
        }
    }

    // 获取多返回值，带增加的字段参数
    @Override
    public Map<String, Object> getReturnData() {
        // Updates the show-parameter map in place and returns it, so keys this form never touches,
        // such as "flow" and "editable", go back unchanged.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        setParamsFromModelValues(params);
        DynamicObjectCollection outputEntries = this.getModel().getEntryEntity("output_entries");
        EmailUtil.setParamsEntries(outputEntries, params);
        return params;
    }

    private void setParamsFromModelValues(Map<String, Object> params) {

        // The combo holds a key; getSelectedSchema turns it into the schema value stored under
        // "group".
        String schema = D.s(getModel().getValue("group"));
        params.put("group", EmailUtil.getSelectedSchema(this, schema));

        params.put("title", getModel().getValue("title"));

        String messageId = D.s(getModel().getValue("message_id"));
        // When nothing is selected, "message_id" is not overwritten, and the value passed in at
        // open time stays in the returned map.
        if (null != messageId) {
            Map<String, Object> messageIdMap = EmailUtil.getSelectedVar(this, messageId);
            params.put("message_id", messageIdMap);
        }
    }

    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        // 获取操作结果
        OperationResult operationResult = evt.getOperationResult();
        // A failed operation yields its error and validation messages under "front_check"; a
        // successful one returns an empty CheckResult.
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }

}
