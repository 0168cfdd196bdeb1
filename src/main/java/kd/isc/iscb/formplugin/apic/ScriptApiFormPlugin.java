/*
 * Backs the script API bill form: it prefills the bill from a WSDL operation, checks the bill
 * before save, switches call logging, limits service flow resources, and edits the script. On
 * bind, a WSDL operation passed as the JSON custom parameter "operation_data" is copied into the
 * header fields and flattened into the inputs and outputs entries. Before save, resource aliases
 * are checked, then the input and output schemas. The script button opens an editor with action id
 * "get_script". The editor is seeded with context variables from inputs, outputs and resources
 * plus the built-ins #params and #request, and closedCallBack writes its result back. XML and PDF
 * export overrides load each selected record and report failures one record at a time.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.sf.ScriptNodeEditorFormPlugin;
import kd.isc.iscb.formplugin.sf.ServiceFlowFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.api.wsdl.WsdlOperation;
import kd.isc.iscb.platform.core.api.wsdl.WsdlParameter;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportScriptApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.connector.apic.doc.external.ExportExternalApiDocUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.Pdf;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class ScriptApiFormPlugin extends AbstractApiFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 根据WSDL接口操作转入时，初始化各个字段的值。
		initDataByOperInfo();

		// When the id value is not positive, the modify button is hidden; only a record with a
		// positive id keeps it.
		long dataId = D.l(getModel().getValue("id"));
		if (dataId <= 0) {
			getView().setVisible(Boolean.FALSE, new String[] { "bar_modify" });
		}

		// Preset records lose save, modify, enable and delete-row buttons, so they can only be
		// viewed here.
		boolean preset = D.x(getModel().getValue("preset"));
		if (preset) {
			getView().setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_modify", "enable_btn", "tbldel" });
		}
		// is_publish is kept as the inverse of not_publish on every bind; for example not_publish
		// true shows is_publish false.
		boolean notPublish = getModel().getDataEntity().getBoolean("not_publish");
		getModel().setValue("is_publish", !notPublish);
	}

	/**
	 * Reads the operation JSON, fills header fields and both entries, then clears the parameter so
	 * that a later afterBindData on the same view does not overwrite the user's edits with the
	 * WSDL data again.
	 */
	private void initDataByOperInfo() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object operation_data = formShowParameter.getCustomParam("operation_data");

		if (operation_data != null) {
			WsdlOperation wsdlOperation = JSON.parseObject(D.s(operation_data), WsdlOperation.class);

			DynamicObject obj = getModel().getDataEntity(true);
			obj.set("number", wsdlOperation.getName());
			obj.set("name", wsdlOperation.getName());
			obj.set("openapi_version", "2");
			obj.set("not_publish", Boolean.FALSE);
			obj.set("namespace", wsdlOperation.getTargetNamespace());

			this.setInputEntries(wsdlOperation, obj);
			this.setOutputEntries(wsdlOperation, obj);

			formShowParameter.setCustomParam("operation_data", null);
			getView().updateView();
		}
	}

	/**
	 * The outputs entry is cleared even when the operation has no output parameter, so the entry
	 * ends up empty in that case.
	 */
	private void setOutputEntries(WsdlOperation operationInfo, DynamicObject obj) {
		DynamicObjectCollection outputs = obj.getDynamicObjectCollection("outputs");
		outputs.clear();

		WsdlParameter outputParam = operationInfo.getOutputParam();
		if (outputParam != null) {
			obj.set("wsoutputparam", outputParam.getName());
			innerSetOutput("", outputParam.getChildParams(), outputs);
			obj.set("outputs", outputs);
		}
	}

	/**
	 * Flattens the parameter tree into flat rows in pre-order, each named by its dotted path; a
	 * parameter "order" with child "id" yields row "order" and then row "order.id", both in the
	 * same collection.
	 */
	private void innerSetOutput(String prefix, List<WsdlParameter> outputParams, DynamicObjectCollection outputs) {

		if (outputParams != null) {
			for (WsdlParameter parameterInfo : outputParams) {
				DynamicObject item = outputs.addNew();
				String fieldName = prefix + parameterInfo.getName();

				item.set("output_field", fieldName);
				// 数据类型
				item.set("output_data_type", parameterInfo.getIscFieldType().getTypeName());
				// 是否为数组
				item.set("output_is_array", parameterInfo.isArray());
				// 说明
				item.set("output_description", parameterInfo.getDesc());

				// Recursion reuses the same collection and extends the prefix with a dot, so child
				// rows follow their parent directly.
				if (parameterInfo.getChildParams() != null) {
					// 子节点
					innerSetOutput(fieldName + ".", parameterInfo.getChildParams(), outputs);
				}
			}
		}
	}

	private void setInputEntries(WsdlOperation operationInfo, DynamicObject obj) {
		DynamicObjectCollection inputs = obj.getDynamicObjectCollection("inputs");
		inputs.clear();

		WsdlParameter inputParam = operationInfo.getInputParam();
		if (inputParam != null) {
			obj.set("wsinputparam", inputParam.getName());
			innerSetInput("", inputParam.getChildParams(), inputs);
			obj.set("inputs", inputs);
		}
	}

	/**
	 * Same flattening as for outputs; a row is marked required exactly when the WSDL parameter is
	 * not nullable.
	 */
	private void innerSetInput(String prefix, List<WsdlParameter> inputParams, DynamicObjectCollection inputs) {

		if (inputParams != null) {
			for (WsdlParameter param : inputParams) {
				DynamicObject item = inputs.addNew();
				String fieldName = prefix + param.getName();

				item.set("input_field", fieldName);
				item.set("input_data_type", param.getIscFieldType().getTypeName());
				item.set("input_is_array", param.isArray());
				item.set("required", !param.isNullable());
				item.set("input_description", param.getDesc());

				if (param.getChildParams() != null) {
					// 子节点
					innerSetInput(fieldName + ".", param.getChildParams(), inputs);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Logging is switched only when the operation reports success; afterDoOperationExt below
		// runs in every case.
		if (isSuccess(evt)) {
			String operationKey = evt.getOperateKey();
			if ("turn_on_logging".equals(operationKey)) {
				turnLoggingOnOrOff(ApiRecordLog.TURN_ON);
			} else if ("turn_off_logging".equals(operationKey)) {
				turnLoggingOnOrOff(ApiRecordLog.TURN_OFF);
			}
		}

		afterDoOperationExt(evt);
	}

	/**
	 * Does nothing when record.getType() already equals the record_log value read as a boolean.
	 * Otherwise it writes the new code with the current user and time, saves through
	 * SaveServiceHelper.update outside the form's save operation, and then refreshes so the form
	 * shows the stored state.
	 */
	private void turnLoggingOnOrOff(ApiRecordLog record) {
		if (record.getType() != D.x(getModel().getValue("record_log"))) {
			DynamicObject dataEntity = getModel().getDataEntity();
			dataEntity.set("record_log", record.getCode());
			dataEntity.set("modifier", RequestContext.get().getCurrUserId());
			dataEntity.set("modifytime", new Timestamp(System.currentTimeMillis()));
			SaveServiceHelper.update(dataEntity);
			getView().invokeOperation("refresh");
			this.getView().showSuccessNotification(String.format(
					ResManager.loadKDString("记录API调用日志开关：已%s。", "ScriptApiFormPlugin_10",
							"isc-iscb-platform-formplugin", new Object[0]),
					record.getName()));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		confirmCallBackExt(evt);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String prop = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only a single-row change of res_ref is handled; a change set with several rows is
		// ignored.
		if (changeSet.length == 1 && "res_ref".equals(prop)) {
			int rowIndex = changeSet[0].getRowIndex();
			DynamicObject rowEntity = getModel().getEntryRowEntity("resources", rowIndex);
			String resCategory = D.s(rowEntity.get("res_category"));
			if ("isc_service_flow".equals(resCategory)) {
				long resId = D.l(rowEntity.get("res_ref_id"));
				// A zero id means no reference is selected, so no flow is loaded.
				if (resId != 0L) {
					DynamicObject flow = BusinessDataServiceHelper.loadSingle(Long.valueOf(resId), "isc_service_flow");
					String initMode = D.s(flow.get("init_mode"));
					if (!"MANUAL".equals(initMode)) {

						// Clearing res_ref here also stops the alias step below, because that step
						// runs only while res_ref is set.
						rowEntity.set("res_ref", null);

						getView().showTipNotification(ResManager.loadKDString(
								"自定义API仅允许引入“人工启动”类型服务流程资源，请重新选择。", "ScriptApiFormPlugin_1",
								"isc-iscb-platform-formplugin", new Object[0]));
					}
				}
			}
			// A random alias is generated only when the row has none, so an alias typed by the
			// user is kept.
			if (rowEntity.get("res_ref") != null && StringUtil.isEmpty(D.s(rowEntity.get("res_alias")))) {
				rowEntity.set("res_alias", ServiceFlowFormPlugin.getRandVarName());
			}
			getView().updateView("resources");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// For save, three checks run in order: resource aliases, input schema, output schema. The
		// first failure shows one message, cancels the save and returns, so later checks are
		// skipped.
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		if ("save".equals(operateKey)) {
			DynamicObjectCollection resources = getModel().getEntryEntity("resources");
			for (int i = 0; i < resources.size(); i++) {
				DynamicObject resource = resources.get(i);
				String res_alias = resource.getString("res_alias");
				// The message reports a 1-based row number: the row at index 0 is reported as row
				// 1.
				if (CommonUtil.isIllegalString(res_alias)) {

					getView().showTipNotification(String.format(ResManager.loadKDString(
							"依赖资源分录第 %1$s 行别名命名不规范，只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%2$s'。",
							"ScriptApiFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(i + 1), res_alias));

					e.setCancel(true);
					return;
				}
			}

			try {
				// The schema is built only to see whether building it throws; the returned value
				// is discarded.
				IscApicUtil.getInputSchema(getModel().getDataEntity(true));
			} catch (Exception err) {
				getView()
						.showMessage(
								String.format(
										ResManager.loadKDString("输入分录校验错误：%s。", "ScriptApiFormPlugin_12",
												"isc-iscb-platform-formplugin", new Object[0]),
										new Object[] { err.getMessage() }));
				e.setCancel(true);
				return;
			}
			try {
				IscApicUtil.getOutputSchema(getModel().getDataEntity(true));
			} catch (Exception err) {
				getView()
						.showMessage(
								String.format(
										ResManager.loadKDString("输出分录校验错误：%s。", "ScriptApiFormPlugin_13",
												"isc-iscb-platform-formplugin", new Object[0]),
										new Object[] { err.getMessage() }));
				e.setCancel(true);
				return;
			}
		}
	}

	@Override
	protected Map<String, Object> getTestInputParams(DynamicObject api) {
		// Test input values are derived from the stored API meta looked up by primary key, not
		// from unsaved form values.
		ScriptApiMeta meta = ScriptApiMeta.get(D.l(api.getPkValue()));
		return CommonApiDocBuilder.getInstance().parseParam(meta.getInputs());
	}

	@Override
	protected void generateXml(List<Object> successPkIds, IFormView view) {
		// All selected records are loaded in one call; each export has its own try, so one failing
		// record shows an error and the rest still export.
		DynamicObject[] scriptApis = BusinessDataServiceHelper.load(successPkIds.toArray(),
				EntityMetadataCache.getDataEntityType("isc_apic_script"));
		for (DynamicObject api : scriptApis) {
			try {
				new ExportScriptApiToXml(api).export(view);
			} catch (Exception e) {
				FormOpener.showErrorMessage(view, e);
			}
		}
	}

	@Override
	protected void generatePdf(List<Object> successPkIds, IFormView view) {
		// Each id gets its own PDF and its own record load for the download file name; an
		// exception for one id does not stop the others.
		for (Object id : successPkIds) {
			try {
				Pdf pdf = ExportExternalApiDocUtil.generateScriptApiDoc(D.l(id));
				DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "isc_apic_script");
				ExportAndImportFormUtil.download(view, pdf.getPath(),
						ExportAndImportFormUtil.getDownloadFileName(api) + ".pdf");
			} catch (Exception e) {
				FormOpener.showErrorMessage(view, e);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click would never receive events from script_btn.
		addClickListeners(new String[] { "script_btn" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if ((src instanceof Button)) {
			if ("script_btn".equals(((Button) src).getKey())) {
				// The editor gets the "script" field under "remark" and "script_tag" under
				// "script"; closedCallBack applies the reverse mapping, so both places must change
				// together.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("remark", getModel().getValue("script"));
				params.put("script", getModel().getValue("script_tag"));
				params.put("field", "api_script");
				params.put("plugin_name", getView().getEntityId());
				setBillStatus(params);

				params.put("env", "api_script");
				// 上下文变量
				Pair<List<String>, List<Map<String, Object>>> innervarPair = getInnerVars();
				params.put("context_variables", innervarPair.getA());
				params.put("dynamic_tips", innervarPair.getB());
				params.put("id", getView().getModel().getValue("id"));

				// The action id "get_script" is what closedCallBack matches to take the editor's
				// result.
				ScriptCommonUtil.showEditor(this,
						ResManager.loadKDString("脚本编辑", "ScriptApiFormPlugin_6", "isc-iscb-platform-formplugin",
								new Object[0]),
						params, "get_script");
			}
		}
	}

	/**
	 * 获取上下文变量
	 */
	private Pair<List<String>, List<Map<String, Object>>> getInnerVars() {
		// 输入参数
		Pair<List<String>, List<Map<String, Object>>> inputs = getEntryOfInnerVar("inputs", "input_field",
				"input_description");
		// The lists are copied into new ArrayLists because more items are appended below; the
		// order ends up as inputs, outputs, resources, then #params and #request.
		List<String> innerVars = new ArrayList<String>((Collection) inputs.getA());
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>((Collection) inputs.getB());

		// 输出参数
		Pair<List<String>, List<Map<String, Object>>> outputs = getEntryOfInnerVar("outputs", "output_field",
				"output_description");
		innerVars.addAll((Collection) outputs.getA());
		tips.addAll((Collection) outputs.getB());

		// 依赖资源
		Pair<List<String>, List<Map<String, Object>>> resources = ScriptNodeEditorFormPlugin
				.buildResourcesTips(getModel().getDataEntity(true).getDynamicObjectCollection("resources"),
						"res_alias", "res_ref");
		innerVars.addAll((Collection) resources.getA());
		tips.addAll((Collection) resources.getB());

		addParamsAndRequest(innerVars, tips);
		return new Pair(innerVars, tips);
	}

	/**
	 * Appends two fixed variables. #params has a flat tip. #request has a group prefix "#request."
	 * and child tips for data and requestURL, so members can be suggested after the dot.
	 */
	private void addParamsAndRequest(List<String> innerVars, List<Map<String, Object>> tips) {
		// 增加#params
		innerVars.add("#params");
		HashMap<String, Object> tip = new HashMap<String, Object>();
		tip.put("title", "#params//输入参数组装的Map");
		tip.put("text", "#params");
		tips.add(tip);

		// 增加#request
		innerVars.add("#request");
		HashMap<String, Object> tip_2 = new HashMap<String, Object>();
		tip_2.put("title", "#request//API上下文对象");
		tip_2.put("text", "#request");
		tip_2.put("group", "#request.");
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", "data//输入参数");
		data.put("text", "data");
		children.add(data);
		Map<String, Object> requestURL = new HashMap<String, Object>();
		requestURL.put("title", "requestURL//API请求地址");
		requestURL.put("text", "requestURL");
		children.add(requestURL);

		tip_2.put("children", children);
		tips.add(tip_2);
	}

	/**
	 * Builds one variable name and one tip per entry row, read through the view's model. The tip
	 * title is "field // mark description", for example "name // input mark - customer name", and
	 * the tip text is the bare field.
	 */
	private Pair<List<String>, List<Map<String, Object>>> getEntryOfInnerVar(String entryName, String fieldName,
			String fieldDescName) {
		int entrySize = this.getView().getModel().getEntryRowCount(entryName);

		List<String> innerVars = new ArrayList<String>(entrySize);
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(entrySize);

		for (int i = 0; i < entrySize; i++) {
			DynamicObject entry = this.getView().getModel().getEntryRowEntity(entryName, i);

			String field = entry.getString(fieldName);
			String fieldDesc = entry.getString(fieldDescName);
			innerVars.add(field);
			// When the description property is a basedata reference, the text shown becomes the
			// referenced record's name followed by its number in full-width brackets; a null
			// reference keeps the plain string value.
			if (entry.getDataEntityType().getProperties().get(fieldDescName) instanceof BasedataProp) {
				DynamicObject basedata = entry.getDynamicObject(fieldDescName);
				if (basedata != null) {
					fieldDesc = basedata.getString("name") + "（" + basedata.getString("number") + "）";
				}
			}

			HashMap<String, Object> tip = new HashMap<String, Object>();
			String descMark = "";
			if ("inputs".equals(entryName)) {
				descMark = ResManager.loadKDString("输入参数 - ", "ScriptApiFormPlugin_7",
						"isc-iscb-platform-formplugin", new Object[0]);
			} else if ("outputs".equals(entryName)) {
				descMark = ResManager.loadKDString("输出参数 - ", "ScriptApiFormPlugin_8",
						"isc-iscb-platform-formplugin", new Object[0]);
			} else {
				descMark = ResManager.loadKDString("依赖资源 - ", "ScriptApiFormPlugin_9",
						"isc-iscb-platform-formplugin", new Object[0]);
			}
			tip.put("title", field + " // " + descMark + fieldDesc);
			tip.put("text", field);
			tips.add(tip);
		}

		return new Pair(innerVars, tips);
	}

	private void setBillStatus(HashMap<String, Object> params) {
		// The cast requires the form to have been opened with a BillShowParameter; the status lets
		// the editor know the bill's state.
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		params.put("billStatus", billShowParameter.getBillStatus());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// Only the "get_script" action is handled; other callbacks pass through to the superclass
		// only.
		if (action.equals("get_script")) {
			Map<String, Object> params = (Map) evt.getReturnData();
			if (params != null) {
				// A "new_tab" result reopens the editor as a tab with the returned caption and
				// action id. Any other non-null result writes "remark" back to the script field
				// and "script" back to script_tag, reversing the mapping used when the editor was
				// opened.
				if ("new_tab".equals(params.get("operate"))) {
					String caption = (String) params.get("caption");
					String actionId = (String) params.get("actionId");
					ScriptCommonUtil.showTabEditor(this, caption, params, actionId);
				} else {
					this.getModel().setValue("script", params.get("remark"));
					this.getModel().setValue("script_tag", params.get("script"));
					this.getView().updateView("script");
				}
			}
		}
	}

}
