/*
 * Backs the editor dialog for a subflow node in a service flow. On open it copies the title, the
 * chosen subflow alias and the independent-mode flag from the show parameters into the model and
 * fills the subflow combo. It then rebuilds the input and output parameter grids from the
 * variables of that subflow's released version, overlaying values saved earlier under the "input"
 * and "output" custom params. Changing the subflow, or closing the subflow editor opened by the
 * "view" operation while editable, repeats that rebuild. getReturnData writes the edited fields
 * back into the same custom-params map, and getValidators checks the title and each grid row.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 子流程节点编辑器后台
 */
public class SubflowNodeEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {

	/**
	 * Keys of the form's fields and its two entry grids; only the input grid has a fixed column
	 * beside the value column.
	 */
	private static final String PARAM_INPUT_NAME = "param_input_name";
	private static final String ENTRYENTITY_INPUT = "entryentity_input";
	private static final String PARAM_INPUT_TYPE = "param_input_type";
	private static final String PARAM_INPUT_TITLE = "param_input_title";
	private static final String PARAM_INPUT_VALUE = "param_input_value";
	private static final String PARAM_INPUT_FIXED = "param_input_fixed";
	private static final String PARAM_INPUT_CATEGORY = "param_input_category";
	private static final String PARAM_OUTPUT_CATEGORY = "param_output_category";
	private static final String ENTRYENTITY_OUTPUT = "entryentity_output";
	private static final String PARAM_OUTPUT_NAME = "param_output_name";
	private static final String PARAM_OUTPUT_TYPE = "param_output_type";
	private static final String PARAM_OUTPUT_TITLE = "param_output_title";
	private static final String PARAM_OUTPUT_VALUE = "param_output_value";
	/**
	 * Custom-param keys holding a map from variable name to that variable's saved settings, read
	 * on open and written back by getReturnData.
	 */
	private static final String INPUT = "input";
	private static final String OUTPUT = "output";
	private static final String VALUE = "value";
	/**
	 * Operation key that opens the selected subflow in the flow editor.
	 */
	private static final String VIEW = "view";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));// 流程标题
		// 获取子流程alias
		String alias = D.s(params.get("sub_flow"));
		getModel().setValue("sub_flow", alias);
		Object is_independent_mode = params.get("is_independent_mode");
		// D.x turns the passed flag into a boolean, the same conversion getReturnData applies on
		// the way back.
		getModel().setValue("is_independent_mode", D.x(is_independent_mode));
		setCombo();
		// 获取已发布子流程id
		long releasedSubFlowId = getReleasedSubFlowId(alias);
		// An empty or unreleased alias yields id 0, which leaves both grids empty rather than
		// keeping stale rows.
		setInputEntryEntity(releasedSubFlowId);
		setOutputEntryEntity(releasedSubFlowId);
		if (!isEditable()) {
			this.getView().setStatus(OperationStatus.VIEW);
		}
		// Clears the changed flag so that the values loaded above do not count as user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * 获取已发布子流程id
	 * 
	 * @param alias
	 * @return
	 */
	private long getReleasedSubFlowId(String alias) {
		// No alias means no lookup at all and no tip, just 0.
		if (StringUtil.isEmpty(alias)) {
			return 0;
		}
		try {
			long id = EditorUtil.getIdByAlias(this, alias);
			long releasedId = ServiceFlowParser.findReleasedFlowId(id);
			// 0 means the subflow exists but has no released version; the user is told, and 0 is
			// still returned so callers show empty grids.
			if (releasedId == 0) {
				// --请先发布编码是[%s]的子流程。
				String number = QueryServiceHelper.queryOne("isc_service_flow", "number",
						new QFilter[] { new QFilter("id", "=", id) }).getString("number");
				getView()
						.showTipNotification(String.format(ResManager.loadKDString("请先发布编码是[%s]的子流程。",
								"SubflowNodeEditorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]),
				number));
			}
			return releasedId;
		} catch (Exception e) {
			getView().showErrorNotification(e.getMessage());
			getModel().setValue("sub_flow", null);
			return 0;
		}
	}

	void setCombo() {
		// Dropdown items are built from the service flow records by EditorUtil.
		List<ComboItem> items = EditorUtil.getComboItems(this, "isc_service_flow");
		ComboEdit combo = (ComboEdit) getView().getControl("sub_flow");
		combo.setComboItems(items);
	}

	/**
	 * 设置输入参数，根据子流程的输入变量
	 * 
	 * @param releasedSubFlowId
	 */
	private void setInputEntryEntity(long releasedSubFlowId) {
		List<? extends Variable> vars = getSubFlowInputVariables(releasedSubFlowId);
		// Loads the data entity with its entries before the entry collection is fetched.
		getModel().getDataEntity(true);
		DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRYENTITY_INPUT);
		// The grid is rebuilt from scratch on every call, so rows typed in for a previous subflow
		// are dropped; saved values come back only through setInputItem.
		param_entryentity.clear();
		// seq numbers rows from 1 in the subflow's variable order, so the third variable gets seq
		// 3.
		int i = 1;
		for (Variable v : vars) {
			// Each variable is expected to carry a "define" map holding its category and type.
			Map<String, Object> varDefine = (Map<String, Object>) v.getAttribute("define");

			DynamicObject item = param_entryentity.addNew();
			// Lower-casing with a fixed locale lets a category such as "ISC_METADATA_SCHEMA" match
			// the lower-case check in setInputParamsReturnData.
			String category = D.s(varDefine.get("category")).toLowerCase(Locale.ENGLISH);
			item.set("seq", i);
			item.set(PARAM_INPUT_CATEGORY, category);
			item.set(PARAM_INPUT_NAME, v.getName());
			// EditorUtil turns category and type text into the reference object that
			// setInputParamsReturnData later reads back with getDynamicObject.
			item.set(PARAM_INPUT_TYPE, EditorUtil.getDynamicType(category, D.s(varDefine.get("type"))));
			item.set(PARAM_INPUT_TITLE, v.getTitle());
			setInputItem(v, item);
			i++;
		}
		getView().updateView(ENTRYENTITY_INPUT);
	}

	/**
	 * 给item设置其他字段
	 * 
	 * @param v
	 * @param item
	 */
	private void setInputItem(Variable v, DynamicObject item) {
		// Reads the settings the node had when the dialog opened, not the current model, so after
		// switching subflow a variable with the same name picks up its earlier value and fixed
		// setting.
		Map<String, Map<String, String>> inputMap = (Map<String, Map<String, String>>) getView().getFormShowParameter()
				.getCustomParam(INPUT);
		if (inputMap != null) {
			Map<String, String> in = inputMap.get(v.getName());
			if (in != null) {
				item.set(PARAM_INPUT_VALUE, in.get(VALUE));
				item.set(PARAM_INPUT_FIXED, in.get("fixed"));
			}
		}
	}

	/**
	 * 获取已发布子流程输入变量
	 * 
	 * @param releasedSubFlowId
	 * @return
	 */
	private List<? extends Variable> getSubFlowInputVariables(long releasedSubFlowId) {
		// Id 0 short-circuits so an unreleased or unselected subflow never reaches the parser.
		if (releasedSubFlowId == 0) {
			return Collections.emptyList();
		}
		Flow releasedSubFlow = ServiceFlowParser.getFlow(releasedSubFlowId);
		return releasedSubFlow.getInputVariables();
	}

	/**
	 * 设置输出参数
	 * 
	 * @param releasedSubFlowId
	 */
	private void setOutputEntryEntity(long releasedSubFlowId) {
		List<? extends Variable> vars = getSubFlowOutputVariables(releasedSubFlowId);
		getModel().getDataEntity(true);
		DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
		// Same rebuild as the input grid: cleared, renumbered from 1 and refilled in the subflow's
		// output variable order.
		param_entryentity.clear();
		int i = 1;
		for (Variable v : vars) {
			Map<String, Object> varDefine = (Map<String, Object>) v.getAttribute("define");

			DynamicObject item = param_entryentity.addNew();
			String category = D.s(varDefine.get("category")).toLowerCase(Locale.ENGLISH);
			item.set("seq", i);
			item.set(PARAM_OUTPUT_CATEGORY, category);
			item.set(PARAM_OUTPUT_NAME, v.getName());
			item.set(PARAM_OUTPUT_TYPE, EditorUtil.getDynamicType(category, D.s(varDefine.get("type"))));
			item.set(PARAM_OUTPUT_TITLE, v.getTitle());
			// 单独给一些其他字段赋值
			setOutputItem(v, item);
			i++;
		}
		getView().updateView(ENTRYENTITY_OUTPUT);
	}

	/**
	 * 给item设置非type title name的其他字段
	 * 
	 * @param v
	 * @param item
	 */
	private void setOutputItem(Variable v, DynamicObject item) {
		// Output rows restore only the value field, since the output grid has no fixed column.
		Map<String, Map<String, String>> output = (Map<String, Map<String, String>>) getView().getFormShowParameter()
				.getCustomParam(OUTPUT);
		if (output != null) {
			Map<String, String> out = output.get(v.getName());
			if (out != null) {
				item.set(PARAM_OUTPUT_VALUE, out.get(VALUE));
			}
		}
	}

	/**
	 * 获取已发布子流程输出变量
	 * 
	 * @param releasedSubFlowId
	 * @return
	 */
	private List<? extends Variable> getSubFlowOutputVariables(long releasedSubFlowId) {
		if (releasedSubFlowId == 0) {
			return Collections.emptyList();
		}
		Flow releasedSubFlow = ServiceFlowParser.getFlow(releasedSubFlowId);
		return releasedSubFlow.getOutputVariables();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		if ("sub_flow".equals(name)) {
			ChangeData[] changeSet = args.getChangeSet();
			// Only the first change entry is used; its new alias drives the same lookup and grid
			// rebuild as on open.
			String alias = D.s(changeSet[0].getNewValue());
			long releasedSubFlowId = getReleasedSubFlowId(alias);
			setInputEntryEntity(releasedSubFlowId);
			setOutputEntryEntity(releasedSubFlowId);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 只注册了 输入 输出的 value（modal页面）按钮
		addClickListeners(
				new String[] { PARAM_INPUT_VALUE, PARAM_OUTPUT_VALUE});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		// 只注册了 输入 输出的 value 按钮
		if (Arrays.asList(
				new String[] { PARAM_INPUT_VALUE, PARAM_OUTPUT_VALUE})
				.contains(key)) {
			// EditorUtil opens the variable picker for the clicked column; the choice is written
			// back through the get_property branch of closedCallBack.
			EditorUtil.selectVariableProperty(this, key);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String op = args.getOperateKey();
		if ("btnok".equals(op)) {
			// 检查子流程是否已发布！
			String alias = getModelAlias();
			long releasedSubFlowId = getReleasedSubFlowId(alias);
			// Without a released version, getReleasedSubFlowId has already shown its tip, so the
			// operation result tips are skipped.
			if (releasedSubFlowId > 0) {
				checkOpResultAndShowTipsMsg(args);
			}
		} else if (VIEW.equals(op)) {
			openSubFlowEditor();
		}
	}

	@Override
	public Map<String, Object> getReturnData() {
		// The same custom-params map is filled and returned, so keys this form does not edit pass
		// through unchanged.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// 设置子流程的基本信息
		params.put("title", getModel().getValue("title"));
		String alias = D.s(getModel().getValue("sub_flow"));
		params.put("description", EditorUtil.getDescByAlias(this, alias));
		params.put("sub_flow", alias);
		params.put("is_independent_mode", D.x(getModel().getValue("is_independent_mode")));
		// 配置输入参数
		setInputParamsReturnData(params);
		// 配置输出参数
		setOutputParamsReturnData(params);
		return params;
	}

	/* 检查标题、输入输出参数以及 [前检查] */
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();

		// 保存返回ReturnData应该检查
		if (StringUtil.isEmpty(D.s(this.getModel().getValue("title")))) {
			checkResult.addErrorInfo("title",
					ResManager.loadKDString("请填写标题。", "EditorUtil_3", "isc-iscb-platform-formplugin", new Object[0]));
		}
		// 输入 要么常量 要么 变量
		DynamicObjectCollection inputEntries = this.getModel().getEntryEntity(ENTRYENTITY_INPUT);
		// An input row fails only when both value and fixed are empty; a row with just a fixed
		// entry passes.
		for (DynamicObject entry : inputEntries) {
			if (StringUtil.isEmpty(entry.getString(PARAM_INPUT_VALUE))
					&& StringUtil.isEmpty(entry.getString(PARAM_INPUT_FIXED))) {
				// 输入变量 %s的输入常量和输入变量不能都为空。
				checkResult
						.addErrorInfo(
								ENTRYENTITY_INPUT, String.format(
										ResManager.loadKDString("输入变量 %s的输入常量和输入变量不能都为空。",
												"SubflowNodeEditorFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
										entry.getString(PARAM_INPUT_NAME)));
			}
		}
		// 输出 必须填 值
		DynamicObjectCollection outputEntries = this.getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
		for (DynamicObject entry : outputEntries) {
			// Every output row needs a value; errors are collected per row rather than stopping at
			// the first.
			if (StringUtil.isEmpty(entry.getString(PARAM_OUTPUT_VALUE))) {
				// 输出变量 %s的参数赋值不能为空。
				checkResult
						.addErrorInfo(
								ENTRYENTITY_OUTPUT, String.format(
										ResManager.loadKDString("输出变量 %s的参数赋值不能为空。",
												"SubflowNodeEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]),
										entry.getString(PARAM_OUTPUT_NAME)));
			}
		}

		OperationResult operationResult = evt.getOperationResult();
		// Errors from the operation's own validation are added under "front_check" beside the
		// field checks.
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}

	/**
	 * 获取当前form子流程的alias
	 * 
	 * @return
	 */
	private String getModelAlias() {
		String alias = D.s(getModel().getValue("sub_flow"));
		// Throws instead of returning an empty alias; openSubFlowEditor turns this into a tip,
		// while afterDoOperation lets it propagate.
		if (StringUtil.isEmpty(alias)) {
			throw new IscBizException(ResManager.loadKDString("请选择一个子流程。", "SubflowNodeEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
		return alias;
	}

	private boolean isEditable() {
		// The "editable" custom param decides view mode in beforeBindData and whether closing the
		// subflow editor refreshes the grids.
		return D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
	}

	private void openSubFlowEditor() {
		try {// 前检查form上子流程是否已选定
			String alias = getModelAlias();
			// 通过 alias 查询id
			long flowId = EditorUtil.getIdByAlias(this, alias);
			HashMap<String, Object> params = new HashMap<>();
			params.put("flow", flowId);
			params.put("ENTITY", "isc_service_flow");
			// The subflow editor is always opened as editable, whatever this dialog's own editable
			// flag is.
			params.put("editable", Boolean.TRUE);
			// An application parameter picks the newer editor form; both forms use the "sub_flow"
			// action id, so closedCallBack handles their close the same way.
			boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_flow_editorv2");
			if (isOpenNewSceneEditor) {
				FormOpener.showForm(this, "isc_service_flow_editorv2",
						ResManager.loadKDString("流程图", "SubflowNodeEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), params,
						"sub_flow");
			} else {
				FormOpener.showForm(this, "isc_service_flow_editor",
						ResManager.loadKDString("流程图", "SubflowNodeEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), params,
						"sub_flow");
			}
		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	private void setReturnData() {
		// Sends the same map that getReturnData builds to the parent form.
		Map<String, Object> params = getReturnData();
		getView().returnDataToParent(params);
	}

	private void setInputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRYENTITY_INPUT);
		//借助 LinkedHashMap 保证插入顺序,保证节点变量按照原子流程中的顺序输入
		Map<String, Object> input = new LinkedHashMap<>(param_entryentity.size());
		for (DynamicObject entry : param_entryentity) {
			Map<String, Object> line = new HashMap<>(5);
			String category = entry.getString(PARAM_INPUT_CATEGORY);
			line.put("category", category);
			// Metadata-schema types are stored by primary key, and every other category by the
			// type's number.
			if ("isc_metadata_schema".equals(category)) {
				line.put("type", entry.getDynamicObject(PARAM_INPUT_TYPE).getPkValue());
			}else {
				line.put("type", entry.getDynamicObject(PARAM_INPUT_TYPE).get("number"));
			}
			line.put("title", entry.getString(PARAM_INPUT_TITLE));
			line.put(VALUE, entry.getString(PARAM_INPUT_VALUE));
			line.put("fixed", entry.getString(PARAM_INPUT_FIXED));
			input.put(entry.getString(PARAM_INPUT_NAME), line);
		}
		params.put(INPUT, input);
	}

	private void setOutputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
		//借助 LinkedHashMap 保证插入顺序,保证节点变量按照原子流程中的顺序输出
		Map<String, Object> output = new LinkedHashMap<>(param_entryentity.size());
		for (DynamicObject entry : param_entryentity) {
			Map<String, Object> line = new HashMap<>(4);
			String category = entry.getString(PARAM_OUTPUT_CATEGORY);
			line.put("category", category);
			if ("isc_metadata_schema".equals(category)) {
				line.put("type", entry.getDynamicObject(PARAM_OUTPUT_TYPE).getPkValue());
			}else {
				line.put("type", entry.getDynamicObject(PARAM_OUTPUT_TYPE).get("number"));
			}
			line.put("title", entry.getString(PARAM_OUTPUT_TITLE));
			line.put(VALUE, entry.getString(PARAM_OUTPUT_VALUE));
			output.put(entry.getString(PARAM_OUTPUT_NAME), line);
		}
		params.put(OUTPUT, output);
	}

	/**
	 * Applies the same input rule as getValidators but throws on the first failing row instead of
	 * collecting errors.
	 */
	private void checkInputParams() {
		DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(ENTRYENTITY_INPUT);
		for (DynamicObject entry : paramEntries) {
			if (StringUtil.isEmpty(entry.getString(PARAM_INPUT_VALUE))
					&& StringUtil.isEmpty(entry.getString(PARAM_INPUT_FIXED))) {
				// 输入变量 %s的输入常量和输入变量不能都为空。
				throw new KDBizException(String.format(
						ResManager.loadKDString("输入变量 %s的输入常量和输入变量不能都为空。",
								"SubflowNodeEditorFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
						entry.getString(PARAM_INPUT_NAME)));
			}
		}
	}

	/**
	 * Throws on the first output row with an empty value, matching the output rule in
	 * getValidators.
	 */
	private void checkReturnValues() {
		DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(ENTRYENTITY_OUTPUT);
		for (DynamicObject entry : paramEntries) {
			if (StringUtil.isEmpty(entry.getString(PARAM_OUTPUT_VALUE))) {
				// 输出变量 %s的参数赋值不能为空。
				throw new KDBizException(String.format(
						ResManager.loadKDString("输出变量 %s的参数赋值不能为空。",
								"SubflowNodeEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]),
						entry.getString(PARAM_OUTPUT_NAME)));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// A variable chosen in the picker opened by click is written into the model by EditorUtil.
		if ("get_property".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		} else if ("sub_flow".equals(action) && isEditable()) {
			// 子流程编辑器带回数据后，更新输入参数，输出参数
			String alias = D.s(getModel().getValue("sub_flow"));
			long releasedSubFlowId = getReleasedSubFlowId(alias);
			setInputEntryEntity(releasedSubFlowId);
			setOutputEntryEntity(releasedSubFlowId);
		}
	}

}
