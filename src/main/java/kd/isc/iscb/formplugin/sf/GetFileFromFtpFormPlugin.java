/*
 * Backs the settings dialog for a service-flow step that fetches a file over FTP. It fills the
 * data-source, file-path and result combos from the flow's resources and variables, restores the
 * stored choices, and on confirmation turns the chosen aliases back into descriptor maps.
 * beforeBindData branches on the "editable" custom parameter: edit mode loads the flow and builds
 * full lists, while view mode shows only the stored items. Restoring and returning both resolve
 * aliases through getSelectedResource and getSelectedVar, which need the "flow" custom parameter
 * to hold the flow id.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class GetFileFromFtpFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		if(editable) {
			//编辑
			long flowId = D.l(params.get("flow"));
			// The lists are filled before the setValue calls below so that each restored alias has
			// a matching combo item to select.
			initComboList(flowId);
			Map<String,Object> dataSource = (Map)params.get("data_source");
			if(dataSource != null) {
				Map<String, Object> dataSourceMap = getSelectedResource(D.s(dataSource.get("var")));
				// The stored id must equal the id the alias resolves to now; if the alias is gone
				// (empty map) or now points to another data source, the selection is cleared
				// instead of showing a stale resource.
				if(D.l(dataSource.get("id")) == D.l(dataSourceMap.get("id"))){
					getModel().setValue("data_source", dataSource.get("var"));
				}else{
					getModel().setValue("data_source", null);
				}
			}

			Map<String,Object> filePathVar = (Map)params.get("file_path_var");
			if(filePathVar != null) {
				getModel().setValue("file_path_var", filePathVar.get("var"));
			}

			Map<String,Object> resultVarMap = (Map)params.get("result_var");
			if(resultVarMap != null) {
				getModel().setValue("result_var", resultVarMap.get("var"));
			}
		} else {
			//查看
			getView().setStatus(OperationStatus.VIEW);
			// View mode hides the OK button, so the dialog is read-only.
			getView().setVisible(false, new String[] { "btnok" });
			viewCombo(params, "data_source");
			viewCombo(params, "file_path_var");
			viewCombo(params, "result_var");
		}

		getModel().setValue("title", params.get("title"));
		getModel().setValue("keep_breakpoint", params.get("keep_breakpoint"));

		// Resets the changed flag so the values loaded above do not count as user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * Builds a one-item combo from the stored descriptor ("var" as value, "name" for the caption)
	 * without loading the flow, so view mode shows what was saved even if the flow has changed
	 * since. Absent descriptors are skipped.
	 */
	private void viewCombo(Map<String, Object> params, String control) {
		Map<String,Object> res = (Map)params.get(control);
		if(res == null) {
			return;
		}
		String name = D.s(res.get("var"));
		String title = D.s(res.get("name"));
		ComboEdit comboRes = (ComboEdit)getView().getControl(control);
		ComboItem itemRes = new ComboItem();
		itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
		itemRes.setValue(name);
		comboRes.setComboItems(Collections.singletonList(itemRes));
		getModel().setValue(control, name);
	}

	private void initComboList(long flowId) {
		// For a missing flow record the combos keep the items the form defines.
		if(!QueryServiceHelper.exists("isc_service_flow", flowId)) {
			return;
		}

		DynamicObject flow = EditorUtil.getFlowPropertyData(this, flowId);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");

		List<ComboItem> dataSourceItems = new ArrayList<>(resources.size());
		for (DynamicObject resource : resources) {
			// Only data-source resources become choices, with the resource alias as the stored
			// value.
			if("isc_data_source".equals(resource.getString("res_category"))) {
				String varName = resource.getString("res_alias");
				String varDesc = resource.getString("res_ref.name");
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
				item.setValue(varName);
				dataSourceItems.add(item);
			}
		}
		ComboEdit combo1 = (ComboEdit)getView().getControl("data_source");
		combo1.setComboItems(dataSourceItems);

		List<ComboItem> varItems = new ArrayList<>(variables.size());
		List<ComboItem> resultVarItems = new ArrayList<>(variables.size());
		for (DynamicObject variable : variables) {
			String varName = variable.getString("var_name");
			String varDesc = variable.getString("var_desc");
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			item.setValue(varName);
			// Every variable is offered as the file-path variable, whatever its type.
			varItems.add(item);

			String varCategory = variable.getString("var_category");
			String varType = variable.getDynamicObject("var_type").getString("number");
			// Only simple-value variables typed ftp_stream, in any letter case, can take the
			// result; the same ComboItem object also sits in the file-path list.
			if("isc_type_simple_value".equals(varCategory) && "ftp_stream".equalsIgnoreCase(varType)) {
				resultVarItems.add(item);
			}
		}
		ComboEdit combo3 = (ComboEdit)getView().getControl("file_path_var");
		combo3.setComboItems(varItems);
		ComboEdit combo2 = (ComboEdit)getView().getControl("result_var");
		combo2.setComboItems(resultVarItems);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		// In view mode any operation just closes the dialog.
		if(!isEditable()) {
			getView().close();
			return;
		}

		if("returndata".equals(evt.getOperateKey())) {
			checkOpResultAndShowTipsMsg(evt);
		}
	}

	private boolean isEditable() {
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	/**
	 * Writes the selections into the custom params map and returns it, expanding each alias into a
	 * descriptor from the live flow (an unknown alias gives an empty map). An empty data_source or
	 * result_var leaves the previous entry in place, while an empty file_path_var is written as
	 * null.
	 */
	@Override
	public Map<String, Object> getReturnData() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		String dataSource = D.s(getModel().getValue("data_source"));
		if(dataSource != null) {
			Map<String, Object> dataSourceMap = getSelectedResource(dataSource);
			params.put("data_source", dataSourceMap);
		}
		String resultVar = D.s(getModel().getValue("result_var"));
		if(resultVar != null) {
			Map<String, Object> resultVarMap = getSelectedVar(resultVar);
			params.put("result_var", resultVarMap);
		}
		String filePathVar = D.s(getModel().getValue("file_path_var"));
		if(filePathVar != null) {
			Map<String, Object> filePathVarMap = getSelectedVar(filePathVar);
			params.put("file_path_var", filePathVarMap);
		} else {
			params.put("file_path_var", null);
		}
		params.put("keep_breakpoint", getModel().getValue("keep_breakpoint"));
		return params;
	}

	/**
	 * Returns id, Chinese name and alias of the first resource whose res_alias equals varName;
	 * varName must be non-null, and no match gives an immutable empty map.
	 */
	private Map<String, Object> getSelectedResource(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject res : resources) {
			if(varName.equals(D.s(res.get("res_alias")))) {
				Map<String,Object> map = new HashMap<>(3);
				map.put("id", res.get("res_ref.id"));
				map.put("name", res.get("res_ref.name.zh_CN"));
				map.put("var", varName);
				return map;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Same scan over the variables by var_name, returning description, alias and type number.
	 */
	private Map<String, Object> getSelectedVar(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for (DynamicObject var : variables) {
			if(varName.equals(D.s(var.get("var_name")))) {
				Map<String,Object> map = new HashMap<>(3);
				map.put("name", var.get("var_desc"));
				map.put("var", varName);
				map.put("type", var.get("var_type.number"));
				return map;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * A failed operation becomes one error entry under "front_check"; success yields an empty
	 * CheckResult.
	 */
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}
}
