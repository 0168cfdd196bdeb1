/*
 * Configures a service-flow node that invokes an EPM collection job stored as "epdm_etl_task". On
 * open, `initData` copies the title, retry settings and the nested "epm_job_config" map into the
 * model and rebuilds the params_entry grid from that map's "params_config" list. It also fills the
 * epm_proc_inst_id combo from the flow's variables. The user picks a job through an F7 list whose
 * "get_epm_job" callback loads the job and replaces the grid with the job's own parameters; the
 * "reload_params" operation does the same for the stored job id. `getReturnData` writes everything
 * back into the custom params map, nesting the job fields and grid rows under "epm_job_config".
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class InvokeEpmJobEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// A failure while loading is shown as an error notification, and the form still opens; the
		// changed flag is reset afterwards either way.
		try {
			initData();
		} catch (Throwable t) {
			getView().showErrorNotification(StringUtil.getCascadeMessage(t));
		}
		getModel().setDataChanged(false);
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

		// EPM采集任务配置
		Map<String, Object> epm_job_config = (Map<String, Object>) params.get("epm_job_config");

		IDataModel m = this.getModel();
		m.setValue("title", params.get("title"));
		// Retry settings are stored at the top level of the params, not inside "epm_job_config".
		m.setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		m.setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		m.setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

		// A node without a saved "epm_job_config" keeps its job fields and parameter grid empty.
		if (epm_job_config != null) {
			m.setValue("epm_job_info", epm_job_config.get("epm_job_info"));
			m.setValue("epm_job_id", epm_job_config.get("epm_job_id"));
			m.setValue("epm_job_number", epm_job_config.get("epm_job_number"));
			m.setValue("epm_proc_inst_id", epm_job_config.get("epm_proc_inst_id"));
			setParamsEntry(epm_job_config);
		}
		
		// In read-only mode the form is only set to VIEW, and the combo only filled, when a
		// non-zero "released_id" is present; with zero, the combo gets no items here.
		if (!D.x(params.get("editable"))) {
			long released_id = D.l(params.get("released_id"));
			if (released_id != 0) {
				this.getView().setStatus(OperationStatus.VIEW);
				// The release record is loaded with just its "flow" field, which is then used to
				// load the full flow for its variables.
				DynamicObject release = BusinessDataServiceHelper.loadSingle(released_id, "isc_service_flow_r",
						"flow");
				DynamicObject flow = BusinessDataServiceHelper.loadSingle(release.getLong("flow"),
						"isc_service_flow");
				prepareStateVarList(flow);
			}
		}else {
			long flowId = D.l(params.get("flow"));
			DynamicObject flow = getFlowPropertyData(flowId);
			prepareStateVarList(flow);
		}

		Label node_labelap = (Label)this.getView().getControl("node_labelap");
		// The label is set through `ResManager` under its resource key. It warns that the node
		// depends on the current environment's EPM job without holding a strong reference to it,
		// so import, export or migration must move the job data by hand.
		node_labelap.setText(ResManager.loadKDString("注意：此节点的使用依赖当前环境EPM采集任务，但不对采集任务资源数据做强引用，当涉及导入导出或环境迁移时，需同步人工处理采集任务的数据迁移。","InvokeEpmJobEditorFormPlugin_0","isc-iscb-platform-formplugin",new Object[0]));
	}

	private void prepareStateVarList(DynamicObject flow) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		List<ComboItem> varList = new ArrayList<ComboItem>(variables.size());
		for(DynamicObject var: variables) {
			// Only single-valued variables whose type number is "variant" are offered for
			// epm_proc_inst_id; array variables are skipped.
			if ("variant".equals(var.get("var_type.number"))
					&& !D.x(var.get("is_array"))){
				appendComboItemList(varList, var, "var_name", "var_desc");
			}
		}
		((ComboEdit)this.getView().getControl("epm_proc_inst_id")).setComboItems(varList);
	}

	private void appendComboItemList(List<ComboItem> list,
			DynamicObject entry, String nameField, String descField) {
		String varDesc = entry.getString(descField);
		// The caption comes from `Util.getVarOrResName` over description and name, while the
		// stored value is always the variable name.
		String varName = entry.getString(nameField);
		ComboItem comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
		comboItem.setValue(varName);
		list.add(comboItem);
	}

	@Override
	public Map<String, Object> getReturnData() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));

		// The job fields and the parameter list are nested in one map, mirroring how `initData`
		// reads "epm_job_config".
		Map<String, Object> temp = new HashMap<>();
		temp.put("epm_job_info", this.getModel().getValue("epm_job_info"));
		temp.put("epm_job_id", this.getModel().getValue("epm_job_id"));
		temp.put("epm_job_number", this.getModel().getValue("epm_job_number"));
		temp.put("epm_proc_inst_id", this.getModel().getValue("epm_proc_inst_id"));
		collectInputParamsReturnData(temp);

		params.put("epm_job_config", temp);
		params.put("save_state_on_success", this.getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", this.getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", this.getModel().getValue("wait_for_premise"));

		return params;
	}

	private void collectInputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("params_entry");
		List<Map<String, Object>> list = new ArrayList<>(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			Map<String, Object> temp = new HashMap<>(6);
			String param_number = D.s(dynamicObject.getString("param_number"));
			// Rows whose param_number gives null from `D.s` are dropped, so blank grid lines never
			// reach "params_config".
			if(param_number != null){
				temp.put("param_number", param_number);
				temp.put("param_name", dynamicObject.getString("param_name"));
				temp.put("param_type", dynamicObject.getString("param_type"));
				temp.put("ismultiple", dynamicObject.getString("ismultiple"));
				temp.put("fixed_value", dynamicObject.getString("fixed_value"));
				temp.put("param_var", dynamicObject.getString("param_var"));
				list.add(temp);
			}
	    }
		
		// The list is always written, even when empty, so a cleared grid overwrites an older saved
		// configuration.
		params.put("params_config", list);
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()){
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("epm_job_info");
		addClickListeners("param_var");
		// The two retry script fields share one registration and are told apart in `click` by key.
		addClickListeners("wait_for_premise", "wait_for_on_failed");
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// In read-only mode every operation just closes the form and skips the handling below.
		if (!D.x(this.getView().getFormShowParameter().getCustomParam("editable"))) {
			this.getView().close();
			return ;
		}
		if ("btnok".equals(operateKey)) {
			// The tip is only shown for a successful "btnok"; a failure is left to
			// `getValidators`.
			if (args.getOperationResult()!=null && args.getOperationResult().isSuccess()) {
				checkOpResultAndShowTipsMsg(args);
			}
		} else if ("reload_params".equals(operateKey)) {
			// A job id of 0 means no job was picked, so "reload_params" then does nothing.
			long epmJobId = D.l(this.getModel().getValue("epm_job_id"));
			if (epmJobId != 0) {
				DynamicObject item = BusinessDataServiceHelper.loadSingle(epmJobId, "epdm_etl_task");
				// Reloading from the job replaces all rows, so variable bindings in param_var are
				// lost and fixed_value is reset to each job parameter's param_value.
				setParamsEntry(item);
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
		// When not editable, clicks on these fields are ignored.
		if (editable) {
			if ("epm_job_info".equals(key)) {
				// The F7 list only shows jobs whose status is "2", and its result comes back under
				// action id "get_epm_job".
				FormOpener.showF7(this, "epdm_etl_task", new QFilter[]{new QFilter("status", "=", "2")}, "get_epm_job", false, false, true);
			} else if ("param_var".equals(key)) {
				EditorUtil.selectVariableProperty(this, key);
			} else if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
				// The field key doubles as the callback action id, so `closedCallBack` knows which
				// script field to update.
				ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("get_epm_job".equals(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			// 判断返回值是否为空
			if (returnData != null && returnData.size() == 1) {
				Object pkId = returnData.get(0).getPrimaryKeyValue();
				DynamicObject item = BusinessDataServiceHelper.loadSingle(pkId, "epdm_etl_task");
				this.getModel().setValue("epm_job_id", pkId);
				this.getModel().setValue("epm_job_number", D.s(item.get("number")));
				// The display text joins name and number, for example name "Daily load" and number
				// "J01" give "Daily load(J01)".
				this.getModel().setValue("epm_job_info", D.s(item.get("name")) + "(" + D.s(item.get("number")) + ")");
				setParamsEntry(item);
			}
		} else if ("get_property".equals(actionId)) {
			EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
		} else if ("wait_for_premise".equals(actionId) || "wait_for_on_failed".equals(actionId)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), actionId);
		}
	}
	
	/**
	 * Builds grid rows from a job record. The job's "param_value" becomes fixed_value, and
	 * param_var is left unset.
	 */
	private void setParamsEntry(DynamicObject obj) {
		DynamicObjectCollection params = obj.getDynamicObjectCollection("params");
		DynamicObjectCollection paramsEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("params_entry");
		// Clearing first makes the grid a replacement of the old rows rather than an append.
		paramsEntry.clear(); // 清除原有参数
		int i = 0;
		for (DynamicObject param : params) {
			DynamicObject item = paramsEntry.addNew();
			// Every rebuilt row gets a fresh id, and seq counts from 0 in source order.
			item.set("id", IDService.get().genLongId());
			item.set("seq", i++);
			item.set("param_number", param.getString("param_number"));
			item.set("param_name", param.getString("param_name"));
			item.set("param_type", param.getString("param_type"));
			item.set("ismultiple", param.getString("ismultiple"));
			item.set("fixed_value", param.getString("param_value"));
		}
		// Rows were changed directly on the data entity, so the grid control is refreshed to show
		// them.
		this.getView().updateView("params_entry");
	}
	
	@SuppressWarnings("unchecked")
	private void setParamsEntry(Map<String, Object> params) {
		List<Map<String, Object>> temp = (List<Map<String, Object>>)params.get("params_config");
		if (temp != null) {
			DynamicObjectCollection paramsEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("params_entry");
			paramsEntry.clear(); // 清除原有参数
			int i = 0;
			for (Map<String, Object> item : temp) {
				DynamicObject dynamicObject = paramsEntry.addNew();
				dynamicObject.set("id", IDService.get().genLongId());
				dynamicObject.set("seq", i++);
				dynamicObject.set("param_number", item.get("param_number"));
				dynamicObject.set("param_name", item.get("param_name"));
				dynamicObject.set("param_type", item.get("param_type"));
				dynamicObject.set("ismultiple", item.get("ismultiple"));
				dynamicObject.set("fixed_value", item.get("fixed_value"));
				dynamicObject.set("param_var", item.get("param_var"));
		    }
			this.getView().updateView("params_entry");
		}
	}
}
