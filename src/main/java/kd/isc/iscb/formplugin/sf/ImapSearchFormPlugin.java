/*
 * Configures an IMAP search node of a service flow through a form with four combos ("group",
 * "output_value", "start_date", "end_date") plus "title" and "status". When the params mark the
 * node editable, the combos are filled from the flow's data via `EmailUtil`. Otherwise the view
 * switches to read-only, the confirm button is hidden and the combos are shown from the serialized
 * params. The custom params map of the show parameter is read on open, and `getReturnData` writes
 * the model's selections back into that same map. A failed save is turned into a "front_check"
 * error by `getValidators`.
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
import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

/**
 * IMAP查询节点配置
 *
 */
public class ImapSearchFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// This flag decides whether the combos get live option lists from the flow or only the
		// read-only values stored in the params.
		boolean editable = D.x(params.get("editable"));
		if (editable) {
			setModelValuesFromParams(params);
		} else {
			//只读状态，从序列化的参数初始化下拉框的值
			getView().setStatus(OperationStatus.VIEW);
			getView().setVisible(Boolean.FALSE, new String[] {"btnok"});
			EmailUtil.viewCombo(this, getModel(), params, "group");
			EmailUtil.viewCombo(this, getModel(), params, "output_value");
			EmailUtil.viewCombo(this, getModel(), params, "start_date");
			EmailUtil.viewCombo(this, getModel(), params, "end_date");
		}
		// Title and status are restored in both modes, after the combos.
		loadBaseValues(params);
		// Clears the changed flag that the `setValue` calls above raised, so opening the form does
		// not count as an edit.
		getModel().setDataChanged(false);
	}

	@SuppressWarnings("unchecked")
	private void setModelValuesFromParams(Map<String, Object> params) {
		long flowId = D.l(params.get("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		loadGroup(flow, params);
		// Each of the three variable combos reads its saved selection from the params entry with
		// its own key, and `loadValue` fills the control and field of that same key.
		loadValue(flow, (Map<String, Object>)params.get("output_value"), "output_value");
		loadValue(flow, (Map<String, Object>)params.get("start_date"), "start_date");
		loadValue(flow, (Map<String, Object>)params.get("end_date"), "end_date");
	}

	private void loadBaseValues(Map<String, Object> params) {
		getModel().setValue("title", params.get("title"));
		getModel().setValue("status", params.get("status"));
	}

	/**
	 * `key` names both the combo control and the model field, so one method serves "output_value",
	 * "start_date" and "end_date".
	 */
	private void loadValue(DynamicObject flow, Map<String, Object> params, String key) {
		Pair<String, List<ComboItem>> result = EmailUtil.loadValue(flow, params);
		String selectedVar = result.getA();
		List<ComboItem> items = result.getB();
		ComboEdit combo = (ComboEdit)getView().getControl(key);
		combo.setComboItems(items);
		getModel().setValue(key, selectedVar);
	}

	private void loadGroup(DynamicObject flow, Map<String, Object> params) {
		// The group options are built for `IMapOperations`, the same operations class the receive
		// node uses.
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
		// Writes into the map the form was opened with, so entries this form does not edit are
		// returned as they came.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		setParamsFromModelValues(params);
		return params;
	}

	private void setParamsFromModelValues(Map<String, Object> params) {
		String schema = D.s(getModel().getValue("group"));
		params.put("group", EmailUtil.getSelectedSchema(this, schema));
		params.put("title", getModel().getValue("title"));
		params.put("status", getModel().getValue("status"));
		String outputValue = D.s(getModel().getValue("output_value"));
		// Each variable is only written back when `D.s` gives a non-null value; an unselected one
		// leaves whatever entry the opening params held.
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
		OperationResult operationResult = evt.getOperationResult();
		// Only a failed operation produces an error; its full error and validation text is
		// recorded under "front_check".
		if (!operationResult.isSuccess()){
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}
}
