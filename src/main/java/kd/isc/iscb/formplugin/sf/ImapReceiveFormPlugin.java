/*
 * Configures an IMAP receive node of a service flow. On open, `beforeBindData` takes one of two
 * paths. When editable, it fills the "group" and "message_id" combos from the flow's data.
 * Otherwise it shows them read-only from the passed params. In both cases it then loads the title
 * and the output-variable entries. The show parameter's custom params map is the shared state: it
 * is read on open, and `getReturnData` writes the chosen group schema, title, message-id variable
 * and output entries back into the same map. Clicking "param_var" opens a variable picker, and the
 * "get_property" callback puts the picked variable into the model.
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
import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

/**
 * IMAP接收节点配置
 *
 */
public class ImapReceiveFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("param_var");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// The "editable" custom param chooses between editing against the flow's live data and a
		// read-only view built only from the serialized params.
		boolean editable = D.x(params.get("editable"));
		if (editable) {
			setModelValuesFromParams(params);
		} else {
			//只读状态，从序列化的参数初始化下拉框的值
			getView().setStatus(OperationStatus.VIEW);
			// In view mode the confirm button is hidden, so the dialog offers no way to return
			// changed data.
			getView().setVisible(Boolean.FALSE, new String[] {"btnok"});
			EmailUtil.viewCombo(this, getModel(), params, "group");
			EmailUtil.viewCombo(this, getModel(), params, "message_id");
		}
		// The title and output entries are loaded in both modes, unlike the two combos.
		getModel().setValue("title", params.get("title"));
		// 从参数加载输出变量分录
		DynamicObjectCollection ents = getModel().getEntryEntity("output_entries");
		EmailUtil.loadOutputEntry(ents, params);
		// Filling fields through `setValue` marks the model as changed, so the flag is reset to
		// keep a freshly opened form from counting as edited.
		getModel().setDataChanged(false);
	}

	@SuppressWarnings("unchecked")
	private void setModelValuesFromParams(Map<String, Object> params) {
		// The flow id from the params selects the flow whose data `EmailUtil` uses to build the
		// combo items.
		long flowId = D.l(params.get("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		loadGroup(flow, params);
		loadValue(flow, (Map<String, Object>)params.get("message_id"));
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("get_property".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control)src).getKey();
		// Any exception from opening the variable picker is shown as a tip instead of propagating
		// out of the click handler.
		try {
			if ("param_var".equals(key)) {
				EditorUtil.selectVariableProperty(this, key);
			}
		} catch(Exception e) {
			getView().showTipNotification(e.getMessage());
		}
	}

	private void loadValue(DynamicObject flow, Map<String, Object> params) {
		// `EmailUtil.loadValue` returns both the previously selected variable and the full option
		// list for the "message_id" combo.
		Pair<String, List<ComboItem>> result = EmailUtil.loadValue(flow, params);
		String selectedVar = result.getA();
		List<ComboItem> items = result.getB();
		ComboEdit combo = (ComboEdit)getView().getControl("message_id");
		combo.setComboItems(items);
		getModel().setValue("message_id", selectedVar);
	}

	private void loadGroup(DynamicObject flow, Map<String, Object> params) {
		// Passing `IMapOperations.class` makes `EmailUtil.loadGroup` build the group options for
		// IMAP operations.
		Pair<String, List<ComboItem>> result = EmailUtil.loadGroup(flow, params, IMapOperations.class);
		String selectedVar = result.getA();
		List<ComboItem> items = result.getB();
		getModel().setValue("group", selectedVar);
		((ComboEdit)getView().getControl("group")).setComboItems(items);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("save".equals(operateKey)) {
			checkOpResultAndShowTipsMsg(args);
		}
	}

	@Override
	public Map<String, Object> getReturnData() {
		// The result is written into the same custom params map that was read on open, so keys not
		// touched here, such as "flow" or "editable", go back unchanged.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		setParamsFromModelValues(params);
		DynamicObjectCollection outputEntries = getModel().getEntryEntity("output_entries");
		EmailUtil.setParamsEntries(outputEntries, params);
		return params;
	}

	private void setParamsFromModelValues(Map<String, Object> params) {
		String schema = D.s(getModel().getValue("group"));
		params.put("group", EmailUtil.getSelectedSchema(this, schema));
		params.put("title", getModel().getValue("title"));
		String messageId = D.s(getModel().getValue("message_id"));
		// "message_id" is only overwritten when `D.s` gives a non-null value; otherwise the entry
		// the form was opened with stays in the map.
		if (null != messageId) {
			Map<String, Object> messageIdMap = EmailUtil.getSelectedVar(this, messageId);
			params.put("message_id", messageIdMap);
		}
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();
		// A failed operation adds all its error and validation messages under "front_check"; a
		// successful one yields an empty `CheckResult`.
		if (!operationResult.isSuccess()){
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}
}
