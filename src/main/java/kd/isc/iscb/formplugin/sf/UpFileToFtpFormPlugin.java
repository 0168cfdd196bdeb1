/*
 * Edits a node that uploads a file to FTP. The editor picks a data source, an upload variable, a
 * path variable and a result variable, plus a title and an is_update flag. In editable mode,
 * beforeBindData fills the drop-downs from the flow's resources and variables and restores the
 * saved choices. In view mode, each drop-down shows only its saved entry and the OK button is
 * hidden. getReturnData turns each chosen name back into a map of id, name, var or type by looking
 * it up in the flow again. Validation only reports errors from the return operation itself.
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
import kd.isc.iscb.util.misc.StringUtil;

public class UpFileToFtpFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		if (editable) {
			long flowId = D.l(params.get("flow"));
			initComboList(flowId);

			// Saved choices are maps holding at least "var", the alias or variable name that the
			// drop-down items use as their value.
			Map<String, Object> dataSource = (Map<String, Object>) params.get("data_source");
			if (dataSource != null) {
				Map<String, Object> dataSourceMap = getSelectedResource(D.s(dataSource.get("var")));
				// The saved data source is restored only when its alias still points to the same
				// resource id. For example, saved {var: ds1, id: 100} is cleared if ds1 now refers
				// to resource 200. If no resource has that alias, the lookup returns an empty map.
				if (D.l(dataSource.get("id")) == D.l(dataSourceMap.get("id"))) {
					getModel().setValue("data_source", dataSource.get("var"));
				} else {
					getModel().setValue("data_source", null);
				}
			}

			Map<String, Object> uploadVar = (Map<String, Object>) params.get("upload_var");
			if (uploadVar != null) {
				getModel().setValue("upload_var", uploadVar.get("var"));
			}

			Map<String, Object> pathVar = (Map<String, Object>) params.get("path_var");
			if (pathVar != null) {
				getModel().setValue("path_var", pathVar.get("var"));
			}

			Map<String, Object> resultVarMap = (Map<String, Object>) params.get("result_var");
			if (resultVarMap != null) {
				getModel().setValue("result_var", resultVarMap.get("var"));
			}
		} else {
			getView().setStatus(OperationStatus.VIEW);
			getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
			// In view mode no flow lookup is made: each drop-down gets one item built from the
			// stored name and var, so the saved choice can still be displayed.
			viewCombo(params, "data_source");
			viewCombo(params, "upload_var");
			viewCombo(params, "path_var");
			viewCombo(params, "result_var");
		}
		getModel().setValue("title", params.get("title"));
		getModel().setValue("is_update", params.get("is_update"));
		getModel().setDataChanged(false);
	}
	

	private void viewCombo(Map<String, Object> params, String control) {
		Map<String, Object> res = (Map<String, Object>) params.get(control);
		if (res == null) {
			return;
		}
		String name = D.s(res.get("var"));
		String title = D.s(res.get("name"));
		ComboEdit comboRes = (ComboEdit) getView().getControl(control);
		ComboItem itemRes = new ComboItem();
		itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
		itemRes.setValue(name);
		comboRes.setComboItems(Collections.singletonList(itemRes));
		getModel().setValue(control, name);
	}

	private void initComboList(long flowId) {
		// If the flow record does not exist, the drop-downs get no items and saved choices cannot
		// match any entry.
		if (!QueryServiceHelper.exists("isc_service_flow", flowId))
			return;

		DynamicObject flow = EditorUtil.getFlowPropertyData(this, flowId);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		List<ComboItem> dataSourceItems = new ArrayList<>(resources.size());
		for (DynamicObject resource : resources) {
			// Only resources in the isc_data_source category are offered as data sources. Their
			// alias is the item value and the referenced resource's name forms the caption.
			if ("isc_data_source".equals(resource.getString("res_category"))) {
				String varName = resource.getString("res_alias");
				String varDesc = resource.getString("res_ref.name");
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
				item.setValue(varName);
				dataSourceItems.add(item);
			}
		}
		ComboEdit combo1 = (ComboEdit) getView().getControl("data_source");
		combo1.setComboItems(dataSourceItems);

		List<ComboItem> varItems = new ArrayList<>(variables.size());
		List<ComboItem> uploadVarItems = new ArrayList<>(variables.size());
		for (DynamicObject variable : variables) {
			String varName = variable.getString("var_name");
			String varDesc = variable.getString("var_desc");
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			item.setValue(varName);
			varItems.add(item);

			String varCategory = variable.getString("var_category");
			String varType = variable.getDynamicObject("var_type").getString("number");
			// Only simple-value variables of type file_stream or ftp_stream can be uploaded. Path
			// and result accept every variable, and the same item objects are shared among these
			// lists.
			if ("isc_type_simple_value".equals(varCategory)
					&& ("file_stream".equals(varType) || "ftp_stream".equals(varType))) {
				uploadVarItems.add(item);
			}
		}
		ComboEdit combo2 = (ComboEdit) getView().getControl("upload_var");
		combo2.setComboItems(uploadVarItems);

		ComboEdit combo3 = (ComboEdit) getView().getControl("path_var");
		combo3.setComboItems(varItems);

		ComboEdit combo4 = (ComboEdit) getView().getControl("result_var");
		combo4.setComboItems(varItems);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// In view mode any operation just closes the dialog, because there is nothing to return.
		if (!isEditable()) {
			getView().close();
			return;
		}

		if ("returndata".equals(evt.getOperateKey())) {
			checkOpResultAndShowTipsMsg(evt);
		}
	}

	private boolean isEditable() {
		return D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
	}

	@Override
	public Map<String, Object> getReturnData() {
		// Each variable field is written only when a value is selected. A field left empty keeps
		// whatever entry the parameters already had for that key.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));

		String dataSource = D.s(getModel().getValue("data_source"));
		if (dataSource != null) {
			Map<String, Object> dataSourceMap = getSelectedResource(dataSource);
			params.put("data_source", dataSourceMap);
		}

		String resultVar = D.s(getModel().getValue("result_var"));
		if (resultVar != null) {
			Map<String, Object> resultVarMap = getSelectedVar(resultVar);
			params.put("result_var", resultVarMap);
		}

		String uploadVar = D.s(getModel().getValue("upload_var"));
		if (uploadVar != null) {
			Map<String, Object> uploadVarMap = getSelectedVar(uploadVar);
			params.put("upload_var", uploadVarMap);
		}

		String pathVar = D.s(getModel().getValue("path_var"));
		if (pathVar != null) {
			Map<String, Object> pathVarMap = getSelectedVar(pathVar);
			params.put("path_var", pathVarMap);
		}
		params.put("is_update", getModel().getValue("is_update"));
		return params;
	}

	private Map<String, Object> getSelectedResource(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject res : resources) {
			// Matches on res_alias, the same value that the data source drop-down items carry. The
			// first match wins and its Chinese-locale name is stored.
			if (varName.equals(D.s(res.get("res_alias")))) {
				Map<String, Object> map = new HashMap<>(3);
				map.put("id", res.get("res_ref.id"));
				map.put("name", res.get("res_ref.name.zh_CN"));
				map.put("var", varName);
				return map;
			}
		}
		// An empty map means the alias was not found in the flow's resources.
		return Collections.emptyMap();
	}

	private Map<String, Object> getSelectedVar(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for (DynamicObject var : variables) {
			// Matches on var_name, the same value that the variable drop-down items carry. The
			// first match wins and returns its description, name and type number.
			if (StringUtil.equals(varName, D.s(var.get("var_name")))) {
				Map<String, Object> map = new HashMap<>(3);
				map.put("name", var.get("var_desc"));
				map.put("var", varName);
				map.put("type", var.get("var_type.number"));
				return map;
			}
		}
		return Collections.emptyMap();
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			// Any failure of the operation is reported under the front_check key, joined with all
			// of its error and validation messages.
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}

}
