/*
 * Drives a dialog that edits a value-conversion step of a service flow. The dialog has a header
 * with a title and retry settings, plus a grid that maps a source variable to a target variable
 * through a conversion rule. Before binding, it reads its custom parameters. In edit mode it fills
 * the rule drop-down from the flow's resources of category isc_value_conver_rule and loads the
 * rows as given. In view mode it hides the editing buttons and shows each rule as its alias with
 * the referenced name. getReturnData writes the header, the rows and alias and variable lookup
 * maps back into the custom parameters; view mode expects that same resourceInfo shape.
 */
package kd.isc.iscb.formplugin.sf;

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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 配置项的增加和修改表单逻辑
 */
public class ValueConversionEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, RowClickEventListener {

	private static final String RES_ALIAS = "res_alias";
	private static final String RES_CATEGORY = "res_category";
	/**
	 * Key of the mapping grid; it is the same entryentity key that other methods use as a literal.
	 */
	private static final String ENTRYENTITY2 = "entryentity";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// This flag chooses between edit mode, where the rule list is built from the flow, and
		// read-only view mode, where rule aliases are shown with names from the parameters.
		boolean editable = D.x(params.get("editable"));
		if (editable) {
			long workFlowId = D.l(params.get("flow"));
			DynamicObject flow = getFlowPropertyData(workFlowId);

			// 初始化值转换规则列表
			initValueConversionList(flow);
			// Rows keep the rule alias as the cell value, so it matches the combo item values set
			// just above.
			setEntryEntityValue(params, true);

		} else {
			// 隐藏按钮-新增、删除、查看规则
			getView().setVisible(false, "new");
			getView().setVisible(false, "delete");
			getView().setVisible(false, "viewrule");
			getView().setStatus(OperationStatus.VIEW);
			setEntryEntityValue(params, false);
		}

		getModel().setValue("title", params.get("title"));
		getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
		// Clears the changed flag, so filling the fields from parameters does not count as a user
		// edit.
		getModel().setDataChanged(false);

	}

	/**
	 * Replaces the grid rows with the entryentity list from the parameters, and returns without
	 * change when that list is absent. TableValueSetter columns are added in the order src_var,
	 * tar_var, value_conver_rule, so each row array must follow that order.
	 */
	private void setEntryEntityValue(Map<String, Object> params, boolean isEdit) {
		List<Map<String, Object>> entryentity = (List<Map<String, Object>>) params.get("entryentity");
		if (entryentity == null) {
			return;
		}
		IDataModel dataModel = this.getModel();
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("src_var");
		vs.addField("tar_var");
		vs.addField("value_conver_rule");
		for (Map<String, Object> entity : entryentity) {
			Object srcVar = entity.get("src_var");
			Object tarVar = entity.get("tar_var");
			Object rule = entity.get("value_conver_rule");
			if (isEdit) {
				vs.addRow(new Object[] { srcVar, tarVar, entity.get("value_conver_rule") });
			} else {
				// In view mode the rule cell becomes display text: alias r1 whose name is Rate
				// becomes "r1(Rate)", and an empty name leaves only "r1".
				Map<String, Map<String, Object>> resourceInfo = (Map<String, Map<String, Object>>) params.get("resourceInfo");
				Map<String, Object> ruleInfoMap = resourceInfo.get(rule);
				Object ruleName = ObjectUtils.isEmpty(ruleInfoMap) ? ruleInfoMap : ruleInfoMap.get("res_ref_name");
				vs.addRow(new Object[] { srcVar, tarVar, rule + (ObjectUtils.isEmpty(ruleName) ? "" : ("(" + ruleName + ")")) });
			}

		}
		// Existing rows are removed first, so a repeated bind replaces the rows instead of adding
		// to them.
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
	}

	/**
	 * Only flow resources of category isc_value_conver_rule become items. Each item's value is the
	 * alias, and its caption comes from Util.getVarOrResName, given the zh_CN name and the alias.
	 */
	private void initValueConversionList(DynamicObject flow) {
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		int size = resources.size();
		List<ComboItem> items = new ArrayList<>(size);

		ComboEdit comboEdit = (ComboEdit) getView().getControl("value_conver_rule");

		for (DynamicObject resource : resources) {
			if (!"isc_value_conver_rule".equals(D.s(resource.get(RES_CATEGORY)))) {
				continue;
			}
			String resAlias = D.s(resource.get(RES_ALIAS));
			String name = D.s(resource.get("res_ref.name.zh_CN"));
			ComboItem comboItem = new ComboItem();
			comboItem.setValue(resAlias);
			comboItem.setCaption(new LocaleString(Util.getVarOrResName(name, resAlias)));
			items.add(comboItem);
		}
		comboEdit.setComboItems(items);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on the OK button, the two variable fields and the two retry-script fields all go
		// to click().
		this.addClickListeners("btnok", "src_var", "tar_var", "wait_for_premise", "wait_for_on_failed");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();

		if (operateKey.equals("btnok")) {
			operationIsBtnok(evt);
		} else if (operateKey.equals("viewrule")) {
			operationIsViewRule();
		}
	}

	@Override
	public Map<String, Object> getReturnData() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		params.put("value_conver_rule", getModel().getValue("value_conver_rule"));
		params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
		long flowId = D.l(params.get("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		params.put("entryentity", DynamicObjectUtil.objectCollection2List(entryEntity));
		params.put("resourceInfo", getResourceInfo(flow));
		params.put("variableInfo", getVariableInfo(flow));
		return params;
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();

		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}

		return checkResult;
	}

	/**
	 * Opens the referenced rule record for the selected row. It stops with a tip when the grid is
	 * empty, when other than exactly one row is selected, or when that row has no rule.
	 */
	private void operationIsViewRule() {
		int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY2);
		if (rowCount < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请配置【源值/目标值映射】关系列表。",
					"ValueConversionEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY2);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要查看值转换规则的所在行。",
					"ValueConversionEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		DynamicObject entryentity = this.getModel().getEntryRowEntity(ENTRYENTITY2, selectRows[0]);
		if (null != entryentity) {
			Object value_conver_rule = entryentity.get("value_conver_rule");
			if (value_conver_rule == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择值转换规则。",
						"ValueConversionEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			FormOpener.showView(this, "isc_value_conver_rule", getRuleId(value_conver_rule));
		}
	}

	/**
	 * Turns a rule alias into the referenced rule id by scanning the flow's rule-category
	 * resources, and the first matching alias wins. It returns 0 when the flow is not found or no
	 * alias matches.
	 */
	private Object getRuleId(Object value_conver_rule) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		long flowId = D.l(customParams.get("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		Object ruleId = 0;
		if (null == flow) {
			return ruleId;
		}
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {

			if (!resource.getString(RES_CATEGORY).equals("isc_value_conver_rule")) {
				continue;
			}
			String resAlias = D.s(resource.get(RES_ALIAS));
			Object refId = resource.get("res_ref.id");

			if (value_conver_rule.equals(resAlias)) {
				ruleId = refId;
				break;
			}
		}

		return ruleId;
	}

	/**
	 * In view mode OK only closes the dialog; in edit mode the operation result is checked and
	 * tips are shown before anything else happens.
	 */
	private void operationIsBtnok(AfterDoOperationEventArgs evt) {
		boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
		if (!editable) {
			this.getView().close();
			return;
		}
		checkOpResultAndShowTipsMsg(evt);
	}

	/**
	 * Keys the map by var_name, and each value is a one-entry map holding var_category. A later
	 * variable with the same name overwrites an earlier one.
	 */
	private Map<String, Object> getVariableInfo(DynamicObject flow) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		Map<String, Object> variableInfoMap = new HashMap<>(variables.size());
		for (DynamicObject variable : variables) {
			Map<String, Object> variableInfo = new HashMap<>(1);
			String var_name = variable.getString("var_name");
			String res_category = variable.getString("var_category");
			variableInfo.put("var_category", res_category);
			variableInfoMap.put(var_name, variableInfo);
		}
		return variableInfoMap;
	}

	/**
	 * Uses the same category filter as initValueConversionList, so these alias keys match the
	 * combo values stored in the grid rows. Each value holds res_ref_name, taken from the zh_CN
	 * name.
	 */
	private Map<String, Object> getResourceInfo(DynamicObject flow) {
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		Map<String, Object> resourceInfoMap = new HashMap<>(resources.size());
		for (DynamicObject resource : resources) {
			if (!"isc_value_conver_rule".equals(D.s(resource.get(RES_CATEGORY)))) {
				continue;
			}
			String resAlias = D.s(resource.get(RES_ALIAS));
			String name = D.s(resource.get("res_ref.name.zh_CN"));
			Map<String, Object> resourceInfo = new HashMap<>(1);
			resourceInfo.put("res_ref_name", name);
			resourceInfoMap.put(resAlias, resourceInfo);
		}
		return resourceInfoMap;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));

		// Variable selection is offered even in view mode; only the script fields check editable.
		// The field key is passed in the parameters, so the selector's result can name the field
		// to fill.
		if ("src_var".equals(key) || "tar_var".equals(key)) {
			Map<String, Object> param = new HashMap<>(3);
			param.put("flow_id", getView().getFormShowParameter().getCustomParams().get("flow"));
			param.put("key", key);
			EditorUtil.variableSelectorAddNewFlowProp(this, param);
			FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择变量", "ValueConversionEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
					param, "get_simple_value");
		} else if (editable) {
			if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
				// The field key is used both as the target field and as the callback action id,
				// and closedCallBack matches on that id.
				ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if (action.equals("get_simple_value")) {
			Object returnData = evt.getReturnData();
			if (returnData instanceof Map) {
				// The selector returns the key of the field that opened it, and full_number
				// becomes that field's value.
				String key = D.s(((Map<?, ?>) returnData).get("key"));
				String value = D.s(((Map<?, ?>) returnData).get("full_number"));
				getModel().setValue(key, value);
			}
		} else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}
	}
}
