/*
 * Shows the runtime values of a process instance's variables. After binding and on "refresh", it
 * checks the stored context size against the query limit, loads the instance runtime and walks the
 * root data area and its children recursively, adding one row per variable per area. Grid cells
 * show values cut to 20 characters. The "show_var" operation opens a JSON viewer on the selected
 * row's longer tagged value, whose length is capped by a tenant setting with a floor of 16384.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.log.SchemaEncryptDataUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class FlowVariableListPlugin extends AbstractListPlugin implements Const, ClickListener {

	public static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("refresh".equals(key)) {
			getVarInfo();
		} else if ("show_var".equals(key)) {
			EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			// A null or empty selection shows a tip. Otherwise only the first selected row is
			// shown.
			if (selectRows == null || selectRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "FlowVariableListPlugin_6", "isc-iscb-platform-formplugin"));
				return;
			}
			DynamicObject row = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY).get(selectRows[0]);
			Map<String, Object> params = new HashMap<String, Object>();
			// The viewer receives the tagged value, which may already end in "\n..." if subStr cut
			// it.
			params.put("json", D.s(row.get("var_value_tag")));
			String title = ResManager.loadKDString("变量 %s", "FlowVariableListPlugin_2", "isc-iscb-platform-formplugin", D.s(row.get("var_name")));
			FormOpener.showForm(this, "isc_json_show", title, params, null);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getVarInfo();
	}

	private void getVarInfo() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		Object procInstId = params.get("proc_inst_id");
		// Without an instance id there is nothing to load, so only a tip is shown.
		if (procInstId == null) {
			getView().showTipNotification(ResManager.loadKDString("流程实例ID为空。", "FlowVariableListPlugin_0", "isc-iscb-platform-formplugin"));
			return;
		}
		// The size check runs before the runtime is loaded, so an oversized context is never
		// pulled into memory.
		if(isOutAllowSize(D.l(procInstId))){
			return;
		}
		try {
			DynamicObjectCollection entryList = getModel().getEntryEntity(ENTRY_ENTITY);
			entryList.clear();
			FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(D.l(procInstId));
			DataArea rootMemory = flowRuntime.getRootMemory();
			showVarsList(entryList, rootMemory);

			Flow flow = flowRuntime.getFlow();
			// When the row count equals the root flow's variable count, no child area added rows,
			// so the "flow" column is hidden. With 5 root and 3 child variables there are 8 rows
			// and the column stays visible.
			if (entryList.size() == flow.getVariables().size()) {
				getView().setVisible(false, new String[] { "flow" });
			}
			getView().updateView(ENTRY_ENTITY);
		} catch (OutOfMemoryError e) {
			FormOpener.showErrorMessage(getView(), ResManager.loadKDString("变量数据过大，无法显示，建议解决办法：调整服务流程设计，减少流程变量中存放的内容。",
					"FlowVariableListPlugin_1", "isc-iscb-platform-formplugin"), StringUtil.getCascadeMessage(e));
		}
	}

	/**
	 * Works depth-first: an area's own variables first, then each child area. Each area's own flow
	 * supplies the variable list and the id passed as the release id.
	 */
	private void showVarsList(DynamicObjectCollection entryList, DataArea memory) {
		Flow flow = memory.getFlow();
		Map<String, ? extends Variable> vmap = flow.getVariables();
		for (Map.Entry<String, ? extends Variable> entry : vmap.entrySet()) {
			Variable variable = entry.getValue();
			showVar(entryList.addNew(), memory, variable, flow.getId());
		}
		List<? extends DataArea> children = memory.getChildren();
		for (DataArea child : children) {
			showVarsList(entryList, child);
		}
	}
	
	/**
	 * 判断是否超过数据库返回的最大值-显示数据大小限制
	 */
	public boolean isOutAllowSize(long procInstId){
		// Only "context_length" is read. A missing record returns false and lets loading go ahead.
		DynamicObject inst = BusinessDataServiceHelper.loadSingle("isc_sf_proc_inst", "context_length", new QFilter[]{new QFilter("id", "=", procInstId)});
		if(inst == null){
			return false;
		}
		int count = D.i(inst.get("context_length"));
		int	maxSize = QueryList.getResultSetMaxSize();
		// The comparison is strict, so a length equal to the limit is still displayed.
		if(count > maxSize){
			FormOpener.showErrorMessage(getView(), String.format(ResManager.loadKDString("变量数据超过可显示的最大值%s个字节，"
					+ "建议解决办法：调整服务流程设计，减少流程变量中存放的内容；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。",
					"FlowVariableListPlugin_5", "isc-iscb-platform-formplugin"), maxSize), null);
			return true;
		}
		
		return false;
	}

	private void showVar(DynamicObject row, DataArea rootMemory, Variable variable, String release_id) {
		Map<String, Object> varDefine = (Map<String, Object>) variable.getAttribute("define");
		String varCategory = D.s(varDefine.get("category"));
		String varType = D.s(varDefine.get("type"));

		// The value is read from the area being walked, not always from the root.
		Object varValue = rootMemory.getAt(variable);
		
		DynamicObject meta = null;
		String encryptData = null;
		if (VariableType.isc_metadata_schema.name().equalsIgnoreCase(varCategory)) {
			meta = BusinessDataServiceHelper.loadSingle(varType, "isc_metadata_schema");
			
			// Schema variables are shown through their encrypted form, keyed by the loaded
			// schema's primary key.
			encryptData = D.s(SchemaEncryptDataUtil.getEncryptData(D.l(meta.getPkValue()), varValue));
		} else if (VariableType.isc_type_simple_value.name().equalsIgnoreCase(varCategory)) {
			meta = BusinessDataServiceHelper.loadSingleFromCache("isc_type_simple_value", QFilterUtil.builder().put("number", "=", varType.toLowerCase()).build());
		}  

		// The encrypted text is used whenever one was produced; otherwise the value is
		// pretty-printed as JSON.
		String value = encryptData == null? Json.toString(varValue, true):encryptData;
		
		row.set("var_name", variable.getName());
		row.set("var_desc", variable.getTitle());
		row.set("var_category", varCategory.toLowerCase());
		row.set("var_type", meta);
		row.set("is_array", varDefine.get("is_array"));
		// Both grid text columns get the same 20-character cut; the full form goes to
		// "var_value_tag".
		row.set("var_value_text", StringUtil.trim(value, 20));
		row.set("var_value", StringUtil.trim(value, 20));
		row.set("var_value_tag", subStr(SchemaEncryptDataUtil.getVarTag(value), getShowVarLimitSize()));
		row.set("is_input", varDefine.get("is_input"));
		row.set("is_output", varDefine.get("is_output"));

		// The release id is resolved to its flow and then to the service flow record, so each row
		// names the flow that owns the variable.
		long serviceFlowId = ServiceFlowParser.getServiceFlowId(ServiceFlowParser.getFlow(D.l(release_id)));
		row.set("flow", ServiceFlow.get(serviceFlowId));
	}
	
	/**
	 * 页面显示变量的限制长度
	 */
	private int getShowVarLimitSize(){
		int limit = D.i(ContextUtil.getTenantProperty("isc_sf_show_var_size"));
		// Settings below 16384 are raised to it: 1000 gives 16384, while 50000 stays 50000.
		return Math.max(limit, 16384);
	}
	
	/**
	 * 截取字符串
	 */
	public String subStr(Object obj, int maxLength) {
		// A null value stays null, so the tag column is left empty.
		if (null == obj) {
			return null;
		}
		String str = D.s(obj);
		if (str.length() <= maxLength) {
			return str;
		} else {
			// A 20000-character value with a 16384 limit keeps the first 16384 characters and adds
			// "\n...".
			return str.substring(0, maxLength) + "\n...";
		}
	}

}
