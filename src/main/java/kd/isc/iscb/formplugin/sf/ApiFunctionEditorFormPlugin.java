/*
 * Edits one function or API step of a service flow: the user picks a resource type (func_type) and
 * an alias (func), and two grids list its input and output parameters. For each input the user can
 * set a fixed value and a variable binding, and for each output a variable binding. In editable
 * mode the parameter lists come from ApiResourceType metadata, and earlier values from the opening
 * parameters are merged in by parameter name. In read-only mode the stored lists are shown as they
 * are and the view is locked. getReturnData writes the model back into the same name-keyed
 * "input"/"output" map shape that the setters read, so both directions must keep the same
 * attribute keys.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ApiFunctionEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {
	/**
	 * Field keys of the two parameter grids; the editable-mode lists from ApiResourceType are read
	 * with these same keys.
	 */
	private static final String PARAM_INPUT_NAME = "param_input_name";
	private static final String PARAM_INPUT_TITLE = "param_input_title";
	private static final String PARAM_INPUT_TYPE = "param_input_type";
	private static final String PARAM_INPUT_VALUE = "param_input_value";
	private static final String PARAM_INPUT_VAR = "param_input_var";
	private static final String PARAM_OUTPUT_NAME = "param_output_name";
	private static final String PARAM_OUTPUT_TITLE = "param_output_title";
	private static final String PARAM_OUTPUT_TYPE = "param_output_type";
	private static final String PARAM_OUTPUT_VAR = "param_output_var";
	private static final String ENTRYENTITY_INPUT = "entryentity_input";
	private static final String ENTRYENTITY_OUTPUT = "entryentity_output";
	private static final String FUNC = "func";
	private static final String FUNC_TYPE = "func_type";
	/**
	 * Custom-param and return-data keys whose values map parameter name to attributes: type,
	 * description, fixed_value (inputs only) and var_value.
	 */
	private static final String INPUT = "input";
	private static final String OUTPUT = "output";
	private static final String FIXED_VALUE = "fixed_value";
	private static final String VAR_VALUE = "var_value";
	private static final String VIEW = "view";

	/**
	 * Callback action id for the resource view; closedCallBack reloads the parameter grids when
	 * that view closes.
	 */
	public static final String OPEN_API_VIEW = "openApiView";
	public static final String CALLER = "caller";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		this.getModel().setValue("title", params.get("title"));

		String alias = D.s(params.get(FUNC));
		String caller = D.s(params.get(CALLER));
		this.getModel().setValue(CALLER, caller);

		// Converted with D.x, the same conversion isEditable uses for its flag.
		this.getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		this.getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		this.getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

		if (this.getModel().getValue("title") == null) {
			this.getModel().setValue("title", ResManager.loadKDString("函数", "ApiFunctionEditorFormPlugin_1",
					"isc-iscb-platform-formplugin"));
		}

		setEntries(params, alias);
		// Marks the values filled from the parameters as unchanged, so opening the dialog alone
		// does not leave the model dirty.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Three cases: editable with an alias reloads from metadata; read-only shows the stored lists;
	 * editable without an alias leaves the grids empty for a fresh choice.
	 */
	private void setEntries(Map<String, Object> params, String alias) {
		if (isEditable() && !StringUtil.isEmpty(alias)) {
			setEntriesByAlias(alias);
		} else if (!isEditable()) {
			this.getModel().setValue(FUNC_TYPE, params.get(FUNC_TYPE));
			this.getModel().setValue(FUNC, alias);
			EditorUtil.setInstCombo(this, FUNC, "description");
			setInstInputEntry(params);
			setInstOutputEntry(params);
			// Locks the view, since read-only mode only shows what the parent passed.
			this.getView().setStatus(OperationStatus.VIEW);
		}
	}

	private boolean isEditable() {
		return D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
	}

	/**
	 * The type is set before the combo items and entries are loaded, so the lookups match that
	 * type; any failure stops at the step reached and is shown as a tip instead of propagating.
	 */
	private void setEntriesByAlias(String alias) {
		try {
			String type = EditorUtil.getTypeByalias(this, alias);
			this.getModel().setValue(FUNC_TYPE, type);
			this.getModel().setValue(FUNC, alias);
			setCombo(type);
			DynamicObject obj = EditorUtil.getObjByAlias(this, type, alias);
			List<Map<String, String>> inputs = getInputList(type, obj);
			setEditableInputEntry(inputs);
			List<Map<String, String>> outputs = getOutputList(type, obj);
			setEditableOutputEntry(outputs);
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Rebuilds the output grid from the stored map, numbering seq from 1 in the map's iteration
	 * order. For example, {"code": {type: "string", description: "result"}} gives one row, seq 1,
	 * named code.
	 */
	private void setInstOutputEntry(Map<String, Object> params) {
		Map<String, Map<String, String>> outputs = (Map<String, Map<String, String>>) params.get(OUTPUT);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
		entries.clear();
		int i = 1;
		for (Map.Entry<String, Map<String, String>> output : outputs.entrySet()) {
			DynamicObject item = entries.addNew();
			item.set("seq", i);
			item.set(PARAM_OUTPUT_NAME, output.getKey());
			item.set(PARAM_OUTPUT_TYPE, output.getValue().get("type"));
			item.set(PARAM_OUTPUT_TITLE, output.getValue().get("description"));
			item.set(PARAM_OUTPUT_VAR, output.getValue().get(VAR_VALUE));
			i++;
		}
	}

	private void setInstInputEntry(Map<String, Object> params) {
		Map<String, Map<String, String>> inputs = (Map<String, Map<String, String>>) params.get(INPUT);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY_INPUT);
		entries.clear();
		int i = 1;
		for (Map.Entry<String, Map<String, String>> input : inputs.entrySet()) {
			DynamicObject item = entries.addNew();
			item.set("seq", i);
			item.set(PARAM_INPUT_NAME, input.getKey());
			item.set(PARAM_INPUT_TYPE, input.getValue().get("type"));
			item.set(PARAM_INPUT_TITLE, input.getValue().get("description"));
			item.set(PARAM_INPUT_VALUE, input.getValue().get(FIXED_VALUE));
			item.set(PARAM_INPUT_VAR, input.getValue().get(VAR_VALUE));
			i++;
		}
	}

	/**
	 * Replaces the func dropdown items with the resources of the given type, so the choices follow
	 * the current func_type.
	 */
	private void setCombo(String entityType) {
		List<ComboItem> items = EditorUtil.getComboItems(this, entityType);
		ComboEdit combo = (ComboEdit) this.getView().getControl(FUNC);
		combo.setComboItems(items);
	}

	/**
	 * Picks the ApiResourceType constant whose name equals the entity name; the result stays null
	 * when no constant matches.
	 */
	private List<Map<String, String>> getOutputList(String entityName, DynamicObject api) {
		List<Map<String, String>> outputs = null;
		for (ApiResourceType value : ApiResourceType.values()) {
			if (String.valueOf(value).equals(entityName)) {
				outputs = value.getOutput(api);
			}
		}
		return outputs;
	}

	private List<Map<String, String>> getInputList(String entityType, DynamicObject obj) {
		List<Map<String, String>> inputs = null;
		for (ApiResourceType value : ApiResourceType.values()) {
			if (String.valueOf(value).equals(entityType)) {
				inputs = value.getInput(obj);
			}
		}

		return inputs;
	}

	/**
	 * Builds rows from the metadata list, trimming titles to 250 characters. Bindings come from
	 * the opening "output" parameter by parameter name, so a parameter still present in metadata
	 * keeps its variable and a new one starts empty.
	 */
	private void setEditableOutputEntry(List<Map<String, String>> outputs) {
		this.getModel().getDataEntity(true);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
		entries.clear();
		int i = 1;
		for (Map<String, String> output : outputs) {
			DynamicObject item = entries.addNew();
			item.set("seq", i);
			item.set(PARAM_OUTPUT_NAME, output.get(PARAM_OUTPUT_NAME));
			item.set(PARAM_OUTPUT_TYPE, output.get(PARAM_OUTPUT_TYPE));
			item.set(PARAM_OUTPUT_TITLE, StringUtil.trim(output.get(PARAM_OUTPUT_TITLE), 250));
			Map<String, Map<String, String>> outputMap = (Map<String, Map<String, String>>) this.getView()
					.getFormShowParameter().getCustomParam(OUTPUT);
			if (outputMap != null) {
				Map<String, String> out = outputMap.get(output.get(PARAM_OUTPUT_NAME));
				if (out != null) {
					item.set(PARAM_OUTPUT_VAR, out.get(VAR_VALUE));
				}
			}
			i++;
		}

		// Refreshes the grid on the client after the rows are replaced.
		this.getView().updateView(ENTRYENTITY_OUTPUT);
	}

	/**
	 * Like the output version, but restores both the fixed value and the variable from the opening
	 * "input" parameter; if "x" was saved with fixed_value "1", a metadata row named "x" gets "1"
	 * back.
	 */
	private void setEditableInputEntry(List<Map<String, String>> inputs) {
		this.getModel().getDataEntity(true);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY_INPUT);
		entries.clear();
		int i = 1;
		for (Map<String, String> input : inputs) {
			DynamicObject item = entries.addNew();
			item.set("seq", i);
			item.set(PARAM_INPUT_NAME, input.get(PARAM_INPUT_NAME));
			item.set(PARAM_INPUT_TYPE, input.get(PARAM_INPUT_TYPE));
			item.set(PARAM_INPUT_TITLE, StringUtil.trim(input.get(PARAM_INPUT_TITLE), 250));

			Map<String, Map<String, String>> inputMap = (Map<String, Map<String, String>>) this.getView()
					.getFormShowParameter().getCustomParam(INPUT);
			if (inputMap != null) {
				Map<String, String> in = inputMap.get(input.get(PARAM_INPUT_NAME));
				if (in != null) {
					item.set(PARAM_INPUT_VALUE, in.get(FIXED_VALUE));
					item.set(PARAM_INPUT_VAR, in.get(VAR_VALUE));
				}
			}
			i++;
		}

		this.getView().updateView(ENTRYENTITY_INPUT);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Changing the type invalidates the chosen alias and its parameters, so the combo is
		// reloaded and both grids are cleared.
		if (FUNC_TYPE.equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			String entityName = D.s(changeSet[0].getNewValue());
			setCombo(entityName);
			this.getModel().deleteEntryData(ENTRYENTITY_INPUT);
			this.getModel().deleteEntryData(ENTRYENTITY_OUTPUT);
			// Clearing func fires this method again for FUNC with a null value, which returns
			// early below.
			this.getModel().setValue(FUNC, null);
		} else if (FUNC.equals(name)) {
			// Only func changed, so the type is taken from the model.
			String entityName = D.s(this.getModel().getValue(FUNC_TYPE));
			ChangeData[] changeSet = e.getChangeSet();
			String newValue = D.s(changeSet[0].getNewValue());
			if (newValue == null) {
				return;
			}

			try {
				DynamicObject obj = EditorUtil.getObjByAlias(this, entityName, newValue);
				List<Map<String, String>> inputs = getInputList(entityName, obj);
				setEditableInputEntry(inputs);
				List<Map<String, String>> outputs = getOutputList(entityName, obj);
				setEditableOutputEntry(outputs);
			} catch (Exception error) {
				this.getView().showTipNotification(error.getMessage());
			}
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { PARAM_INPUT_VAR, PARAM_OUTPUT_VAR, VIEW, "wait_for_premise",
				"wait_for_on_failed" });
	}

	@Override
	public void click(EventObject evt) {
		// Every branch's exception, including the one openObjForm throws when no alias is chosen,
		// ends as a tip notification.
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		try {
			if (VIEW.equals(key)) {
				openObjForm();
			} else if (Arrays.asList(new String[] { PARAM_INPUT_VAR, PARAM_OUTPUT_VAR }).contains(key)) {
				EditorUtil.selectVariableProperty(this, key);
			} else if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
				// The field's current script text is passed in; closedCallBack handles the result
				// under the same two keys.
				ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
			}
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// In read-only mode any operation just closes the dialog.
		if (!isEditable()) {
			this.getView().close();
			return;
		}
		if ("returndata".equals(evt.getOperateKey())) {
			checkOpResultAndShowTipsMsg(evt);
		}

	}

	@Override
	public Map<String, Object> getReturnData() {
		// Starts from the opening custom params, so keys not overwritten here, such as "editable",
		// go back as received.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("title", this.getModel().getValue("title"));
		String alias = D.s(this.getModel().getValue(FUNC));
		params.put(FUNC, alias);
		String funType = D.s(this.getModel().getValue(FUNC_TYPE));
		params.put(FUNC_TYPE, funType);
		params.put(CALLER, D.s(this.getModel().getValue(CALLER)));
		params.put("description", EditorUtil.getDescByAlias(this, alias));
		params.put("save_state_on_success", this.getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", this.getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", this.getModel().getValue("wait_for_premise"));
		// The grids are serialized last, replacing any "input"/"output" maps that came in with the
		// opening parameters.
		setInputParamsReturnData(params);
		setOutputParamsReturnData(params);
		return params;
	}

	/**
	 * Collects errors instead of throwing. A type-versus-alias mismatch is checked only when both
	 * are set; for example, an alias that belongs to another type gives an error naming the
	 * selected type's display name. Errors from the operation result are filed under
	 * "front_check".
	 */
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		String type = D.s(this.getModel().getValue(FUNC_TYPE));
		String alias = D.s(this.getModel().getValue(FUNC));
		if (type != null && alias != null && !type.equals(EditorUtil.getTypeByAlias(this, alias))) {
			checkResult.addErrorInfo(FUNC_TYPE,
					String.format(
							ResManager.loadKDString("请在函数&API选择一个%s,如果下拉列表为空，需要在流程属性中引入对应的资源。",
									"ApiFunctionEditorFormPlugin_3", "isc-iscb-platform-formplugin"),
							EntityMetadataCache.getDataEntityType(type).getDisplayName().getLocaleValue()));
		}
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}

	/**
	 * Throws instead of collecting, so openObjForm stops before showing the view and the message
	 * reaches the user as a tip.
	 */
	private void checkTypeAndApi() {
		String type = D.s(this.getModel().getValue(FUNC_TYPE));
		String alias = D.s(this.getModel().getValue(FUNC));
		if (type != null && !type.equals(EditorUtil.getTypeByAlias(this, alias))) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"请在函数&API选择一个%s,如果下拉列表为空，需要在流程属性中引入对应的资源。", "ApiFunctionEditorFormPlugin_3",
					"isc-iscb-platform-formplugin"),
					EntityMetadataCache.getDataEntityType(type).getDisplayName().getLocaleValue()));
		}

	}

	/**
	 * The empty-alias exception is thrown outside the try and reaches click's catch; lookup and
	 * type-check failures inside the try are shown here.
	 */
	private void openObjForm() {
		String alias = D.s(this.getModel().getValue(FUNC));
		if (StringUtil.isEmpty(alias)) {
			throw new IscBizException(ResManager.loadKDString("请选择一个api或函数。", "ApiFunctionEditorFormPlugin_2",
					"isc-iscb-platform-formplugin"));
		}
		try {
			String entityName = D.s(this.getModel().getValue(FUNC_TYPE));
			long id = EditorUtil.getIdByAlias(this, alias);
			// The callback lets closedCallBack reload the parameters after the resource view
			// closes, in case the resource was changed there.
			CloseCallBack closeCallBack = new CloseCallBack(this, OPEN_API_VIEW);
			checkTypeAndApi();
			EditorUtil.showView(this, entityName, id, closeCallBack);
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	private void setReturnData() {
		Map<String, Object> params = getReturnData();
		this.getView().returnDataToParent(params);
	}

	/**
	 * Turns the input rows into a map keyed by parameter name, in grid order, since it is a
	 * LinkedHashMap. A later row with a duplicate name overwrites the earlier one. This is the
	 * shape setInstInputEntry and setEditableInputEntry read.
	 */
	private void setInputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY_INPUT);
		Map<String, Object> input = new LinkedHashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String, Object> line = new HashMap<>(4);
			line.put("type", entry.getString(PARAM_INPUT_TYPE));
			line.put("description", StringUtil.trim(entry.getString(PARAM_INPUT_TITLE), 250));
			line.put(FIXED_VALUE, entry.getString(PARAM_INPUT_VALUE));
			line.put(VAR_VALUE, entry.getString(PARAM_INPUT_VAR));
			input.put(entry.getString(PARAM_INPUT_NAME), line);
		}

		params.put(INPUT, input);
	}

	/**
	 * Same shape as the input map but without fixed_value, since output rows carry only a variable
	 * binding.
	 */
	private void setOutputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
		Map<String, Object> output = new LinkedHashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String, Object> line = new HashMap<>(3);
			line.put("type", entry.getString(PARAM_OUTPUT_TYPE));
			line.put("description", StringUtil.trim(entry.getString(PARAM_OUTPUT_TITLE), 250));
			line.put(VAR_VALUE, entry.getString(PARAM_OUTPUT_VAR));
			output.put(entry.getString(PARAM_OUTPUT_NAME), line);
		}

		params.put(OUTPUT, output);
	}

	private void clearEntry(String entryEntityInput) {
		this.getModel().getDataEntity(true);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(entryEntityInput);
		entries.clear();

		this.getView().updateView(entryEntityInput);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// "get_property" is the action for the variable choice, and EditorUtil writes the chosen
		// variable into the model.
		if ("get_property".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
		} else if (OPEN_API_VIEW.equals(action) && isEditable()) {
			String alias = D.s(this.getModel().getValue(FUNC));
			setEntriesByAlias(alias);
		} else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}
	}

}
