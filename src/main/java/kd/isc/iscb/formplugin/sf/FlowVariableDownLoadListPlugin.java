/*
 * Lets the user choose variables of one or more process instances and download their values as a
 * text or spreadsheet file. Before binding, the grid is filled with the variable definitions of
 * the flow behind the first instance id. The "download" operation collects the names of the
 * selected rows and passes them, with every instance id, to the text or spreadsheet downloader
 * chosen by the "type" custom parameter. It then opens the resulting URL and closes the form.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.export.ProcInstVarsTxtDownload;
import kd.isc.iscb.formplugin.export.ProcInstVarsXlsDownload;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;

public class FlowVariableDownLoadListPlugin extends AbstractListPlugin implements Const {

	public static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getVarInfo();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("download".equals(args.getOperateKey())) {
			// All instance ids go to the downloader, even though the grid lists only the first
			// instance's variables.
			List<Object> proc_inst_ids = (List<Object>) getView().getFormShowParameter().getCustomParam("proc_inst_id");

			List<String> vars = getVars();
			// Stops with a tip when no row is selected, so no empty file is produced.
			if (vars.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "CustomFunctionListPlugin_1", "isc-iscb-platform-formplugin"));
				return;
			}

			try{
				// Only "txt" selects the text downloader; any other type, or no type at all,
				// produces a spreadsheet.
				if ("txt".equals(getView().getFormShowParameter().getCustomParam("type"))) {
					getView().openUrl(new ProcInstVarsTxtDownload(proc_inst_ids, vars).download());
				}else{
					getView().openUrl(new ProcInstVarsXlsDownload(proc_inst_ids, vars).download());
				}
				
				// The form closes only after the URL opens. Because Throwable is caught, a failure
				// shows an error and leaves the form open for another try.
				getView().close();
			}catch(Throwable e){
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	public List<String> getVars() {
		EntryGrid control = getControl(ENTRY_ENTITY);
		// Selected row indices refer to positions in the entry collection and are mapped to their
		// "var_name" values.
		int[] selectRows = control.getSelectRows();
		List<String> vars = new ArrayList<String>(selectRows.length);
		for (int selectRow : selectRows) {
			DynamicObjectCollection entryList = getModel().getEntryEntity(ENTRY_ENTITY);
			DynamicObject object = entryList.get(selectRow);
			vars.add(object.getString("var_name"));
		}

		return vars;
	}

	/**
	 * The grid is cleared before refilling so a rebind does not duplicate rows. get(0) requires at
	 * least one instance id.
	 */
	private void getVarInfo() {
		List<Object> proc_inst_ids = (List<Object>) getView().getFormShowParameter().getCustomParam("proc_inst_id");
		DynamicObjectCollection entryList = getModel().getEntryEntity(ENTRY_ENTITY);
		entryList.clear();
		FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(D.l(proc_inst_ids.get(0)));
		showVarsList(entryList, flowRuntime.getFlow());
	}

	/**
	 * Adds one row per declared flow variable, in the order the variable map iterates.
	 */
	private void showVarsList(DynamicObjectCollection entryList, Flow flow) {
		Map<String, ? extends Variable> vmap = flow.getVariables();
		for (Map.Entry<String, ? extends Variable> entry : vmap.entrySet()) {
			Variable variable = entry.getValue();
			showVar(entryList.addNew(), variable);
		}
	}

	/**
	 * Fills one row from the variable's "define" map. "var_type" is set to the schema record for
	 * schema variables, to the simple-type record (looked up by its lowercased number) for simple
	 * values, and left null for any other category.
	 */
	private void showVar(DynamicObject row, Variable variable) {
		Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
		String varCategory = D.s(varDefine.get("category"));
		String varType = D.s(varDefine.get("type"));
		
		DynamicObject meta = null;
		if (VariableType.isc_metadata_schema.name().equalsIgnoreCase(varCategory)) {
			meta = BusinessDataServiceHelper.loadSingle(varType, "isc_metadata_schema");
		} else if (VariableType.isc_type_simple_value.name().equalsIgnoreCase(varCategory)) {
			meta = BusinessDataServiceHelper.loadSingleFromCache("isc_type_simple_value", QFilterUtil.builder().put("number", "=", varType.toLowerCase()).build());
		}  

		row.set("var_name", variable.getName());
		row.set("var_desc", variable.getTitle());
		row.set("var_category", varCategory.toLowerCase());
		row.set("var_type", meta);
		row.set("is_array", varDefine.get("is_array"));
		row.set("is_input", varDefine.get("is_input"));
		row.set("is_output", varDefine.get("is_output"));
	}
}
