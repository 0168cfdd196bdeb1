/*
 * Drives the settings dialog of a service-flow node that invokes a data flow. It copies the node's
 * saved settings from the form's custom parameters into the model, fills the state-variable and
 * data-flow drop-downs from the parent flow's variables and resources, and builds the parameter
 * grid for the chosen data flow trigger. In view or debug mode the flow is reached through its
 * released record and the saved parameter rows are shown as stored. In edit mode rows are rebuilt
 * from the trigger's declared parameters, keeping saved values by name. getReturnData writes the
 * model back into the same custom-parameter map for the caller.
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowHandler;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataFlowInvokeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.DataFlowInvokeApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.StringUtil;

public class DataFlowInvokeFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, ClickListener{
	
	private static Log logger = LogFactory.getLog(DataFlowInvokeFormPlugin.class);
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		try {
			// Errors are logged and shown as a notification instead of propagating, so the dialog
			// still opens with whatever was filled in before the failure.
			innerBeforeBindData(e);
		} catch(Throwable t) {
			logger.error("服务流程中数据流调用节点插件在beforeBindData发生了异常，原因：", t);
			getView().showErrorNotification(StringUtil.getCascadeMessage(t));
		}
		// This runs after the try block, so even a partly failed load leaves the form unmarked as
		// changed.
		getModel().setDataChanged(false);	//加载数据初始值不记入修改
	}
	
	private void innerBeforeBindData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		setTitle(params);
		IDataModel model = getModel();
		model.setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		model.setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		model.setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
		model.setValue("data_flow", params.get("data_flow"));
		model.setValue("state_var", params.get("state_var"));
		if(!D.x(params.get("editable"))) {	//查看或者调试
			getView().setStatus(OperationStatus.VIEW);
			prepareComboList("state_var", D.s(params.get("state_var")));
			prepareComboList("data_flow", D.s(params.get("data_flow")));
			// The release record is loaded with only its flow field, and that id is then used to
			// load the full service flow definition.
			long released_id = D.l(params.get("released_id"));
			DynamicObject release = BusinessDataServiceHelper.loadSingle(released_id, "isc_service_flow_r", "flow");
			DynamicObject flow = BusinessDataServiceHelper.loadSingle(release.getLong("flow"), "isc_service_flow");
			prepareStateVarList(flow);
			// The returned map links each data-flow resource alias to its trigger id, so the saved
			// data_flow value can be resolved to a trigger.
			Map<String, Long> triggers = prepareDataFlowComboList(flow);
			prepareDataFlowParamEntries(triggers, params);
		} else {	//编辑
			long flowId = D.l(params.get("flow"));
			// In edit mode the flow id comes straight from the custom parameters rather than from
			// a release.
			DynamicObject flow = getFlowPropertyData(flowId);
			prepareStateVarList(flow);
			Map<String, Long> triggers = prepareDataFlowComboList(flow);
			prepareDataFlowParamEntries(triggers, params);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		try {
			innerPropertyChanged(e);
		} catch(Throwable t) {
			logger.error("服务流程中数据流调用节点插件在propertyChanged发生了异常。" + e.getProperty().getName() + "。原因：", t);
			getView().showErrorNotification(StringUtil.getCascadeMessage(t));
		}
	}
	
	private void innerPropertyChanged(PropertyChangedArgs e) {
		// Only a change of the selected data flow rebuilds the parameter grid; other fields need
		// no reaction here.
		if("data_flow".equals(e.getProperty().getName())) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			long flowId = D.l(params.get("flow"));
			DynamicObject flow = getFlowPropertyData(flowId);
			Map<String, Long> triggers = prepareDataFlowComboList(flow);
			// A synthetic parameter map is built with editable forced true and the new selection
			// but no saved params list, so the rebuilt rows start without values or expressions.
			Map<String, Object> map = new HashMap<>();
			map.put("editable", true);
			map.put("data_flow", getModel().getValue("data_flow"));
			prepareDataFlowParamEntries(triggers, map);
		}
	}
	
	//准备和即将引用的数据流相关的参数列表。
	private void prepareDataFlowParamEntries(Map<String, Long> triggers, Map<String, Object> params) {
		// The alias is taken from the stored combo value, which joins name and description, and
		// then matched against the alias-keyed trigger map.
		String alias = DataFlowInvokeParser.getDataFlowAlias(params);
		Long dataFlowTriggerId = triggers.get(alias);
		// If the alias is not among the flow's data-flow resources, the grid is left unchanged.
		if(dataFlowTriggerId != null) {
			if(!D.x(params.get("editable"))) {	//查看或者调试
				setOriginalEntries(params);
			} else {
				try {
					// The returned id is not used; the call only checks that the trigger still
					// resolves to a data flow definition, and an exception stops the rebuild.
					DataFlowHandler.getDataFlowDefineId(dataFlowTriggerId);
				} catch (Exception ex) {
					getView().showErrorNotification(StringUtil.getCascadeMessage(ex));
					String newDataFlow = D.s(params.get("data_flow"));
					Map<String, Object> fsp = getView().getFormShowParameter().getCustomParams();
					String oldDataFlow = D.s(fsp.get("data_flow"));
					// When the selection differs from the value the dialog opened with, the grid
					// is left as it is; otherwise the saved rows are restored, which only adds
					// rows if the given map holds a non-empty params list.
					if(newDataFlow != null && !newDataFlow.equals(oldDataFlow)) {
						return;
					}
					//其他逻辑还原初始设置。
					setOriginalEntries(params);
					return;
				}
				// Saved rows are indexed by parameter name; if two share a name, the later one
				// wins.
				Map<String, Map<String, Object>> paramMap = new HashMap<>();
				List<Map<String, Object>> list = (List<Map<String, Object>>) params.get("params");
				if(list != null) {
					for(Map<String, Object> e : list) {
						paramMap.put((String) e.get("param_name"), e);
					}
				}
				DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("params");
				// The grid is cleared and refilled in the trigger's declared order, with seq
				// counting from 1.
				entries.clear();
				int i = 1;
				for(IscApiParam.Field f : DataFlowHandler.getDataFlowParam(dataFlowTriggerId)) {
					DynamicObject entry = entries.addNew();
					entry.set("seq", i);
					entry.set("param_name", f.getName());
					entry.set("param_type", f.getDataType());
					entry.set("param_title", f.getTitle());
					// Value and expression carry over only for parameters the trigger still
					// declares; saved rows whose names are gone are dropped, and new parameters
					// start empty.
					Map<String, Object> item = paramMap.get(f.getName());
					if(item != null) {
						entry.set("param_value", item.get("param_value"));
						entry.set("param_expr", item.get("param_expr"));
					}
					i++;
				}
				// The view must be refreshed explicitly because the entry collection was changed
				// directly on the data entity.
				getView().updateView("params");
			}
		}
	}
	
	//还原初始设置。
	private void setOriginalEntries(Map<String, Object> params) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) params.get("params");
		// A null or empty saved list leaves the current rows untouched instead of clearing them.
		if(list != null && !list.isEmpty()) {
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("params");
			entries.clear();
			int i = 1;
			for(Map<String, Object> item : list) {
				DynamicObject entry = entries.addNew();
				entry.set("seq", i);
				entry.set("param_name", item.get("param_name"));
				entry.set("param_type", item.get("param_type"));
				entry.set("param_title", item.get("param_title"));
				entry.set("param_value", item.get("param_value"));
				entry.set("param_expr", item.get("param_expr"));
				i++;
			}
			getView().updateView("params");
		}
	}
	
	//准备只含当前值的下拉列表项。
	private void prepareComboList(String field, String value) {
		// With a null value the control keeps its existing items.
		if(value != null) {
			String varDesc = DataFlowInvokeParser.getDesc(value);
			String varName = DataFlowInvokeParser.getAlias(value);
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			comboItem.setValue(value);
			List<ComboItem> list = D.asList(comboItem);
			((ComboEdit)getView().getControl(field)).setComboItems(list);
		}
	}
	
	//准备数据流下拉列表项。
	private Map<String, Long> prepareDataFlowComboList(DynamicObject flow) {
		// Only resources in the data-flow trigger category become choices; other resource kinds
		// are skipped.
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		List<ComboItem> resList = new ArrayList<>(resources.size());
		Map<String, Long> triggers = new HashMap<>(resources.size());
		for(DynamicObject res : resources) {
			if("iscx_data_flow_trigger".equals(res.get("res_category"))) {
				appendComboItemList(resList, res, "res_alias", "res_ref.name");
				// A repeated alias overwrites the earlier trigger id in the map, while both still
				// appear as combo items.
				triggers.put(res.getString("res_alias"), res.getLong("res_ref.id"));
			}
		}
		((ComboEdit)getView().getControl("data_flow")).setComboItems(resList);
		return triggers;
	}
	
	//准备状态变量下拉列表项。只保留variant类型且非数组的变量。
	private void prepareStateVarList(DynamicObject flow) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		List<ComboItem> varList = new ArrayList<>(variables.size());
		for(DynamicObject var : variables) {
			// The existing rule is applied through the var_type number and the is_array flag.
			if("variant".equals(var.get("var_type.number")) && !D.x(var.get("is_array"))) {
				appendComboItemList(varList, var, "var_name", "var_desc");
			}
		}
		((ComboEdit)getView().getControl("state_var")).setComboItems(varList);
	}
	
	//添加下拉框项。
	private String appendComboItemList(List<ComboItem> list, DynamicObject entry, String nameField, String descField) {
		String varDesc = entry.getString(descField);
		String varName = entry.getString(nameField);
		ComboItem comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
		// The stored value combines name and description, which is why callers parse the alias
		// back out with the parser's helpers.
		comboItem.setValue(DataFlowInvokeParser.concatComboValue(varName, varDesc));
		list.add(comboItem);
		return varName;
	}
	
	private void setTitle(Map<String, Object> params) {
		String title = D.s(params.get("title"));
		// Without a saved title, a localized default title is used.
		if(title != null) {
			getModel().setValue("title", title);
		} else {
			getModel().setValue("title", ResManager.loadKDString("数据流调用", "DataFlowInvokeFormPlugin_1", "isc-iscb-platform-formplugin"));
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//重试脚本编辑。
		addClickListeners("wait_for_premise", "wait_for_on_failed");
		//参数表达式编辑。
		addClickListeners("param_expr");
		//数据流查看。
		addClickListeners("view_data_flow");
	}
	
	private void collectTitle(Map<String, Object> params) {
		// A blank title leaves any existing title entry in the map as it was.
		String title = D.s(getModel().getValue("title"));
		if(title != null) {
			params.put("title", title);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// The get_property action comes back from the variable picker opened for param_expr.
		if("get_property".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		}
		// The action id equals the field key, because click opens the retry script form with the
		// key passed as the action as well.
		if("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Only the OK operation has its result checked and reported.
		if ("btnok".equals(args.getOperateKey())) {
			checkOpResultAndShowTipsMsg(args);
		}
	}
	
	@Override
	public Map<String, Object> getReturnData() {
		// The custom-parameter map itself is filled and returned, so keys this form never edits,
		// such as flow or editable, go back to the caller too.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		collectTitle(params);
		IDataModel model = getModel();
		params.put("state_var", model.getValue("state_var"));
		params.put("data_flow", model.getValue("data_flow"));
		params.put("save_state_on_success", model.getValue("save_state_on_success"));
		params.put("wait_for_on_failed", model.getValue("wait_for_on_failed"));
		params.put("wait_for_premise", model.getValue("wait_for_premise"));
		DynamicObjectCollection entries = model.getEntryEntity("params");
		List<Map<String, Object>> list = new ArrayList<>(entries.size());
		for(DynamicObject item : entries) {
			Map<String, Object> map = new HashMap<>();
			String param_name = D.s(item.getString("param_name"));
			// The parameter name also serves as the row id in the returned list.
			map.put("id", param_name);
			map.put("param_name", param_name);
			map.put("param_type", D.s(item.getString("param_type")));
			map.put("param_title", D.s(item.getString("param_title")));
			map.put("param_value", D.s(item.getString("param_value")));
			map.put("param_expr", D.s(item.getString("param_expr")));
			list.add(map );
		}
		params.put("params", list );
		return params;
	}
	
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();
		// A failed operation's errors and validation messages are grouped under the front_check
		// key.
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// Editability is read on every click from the show parameters, so text-field editors open
		// only in edit mode.
		boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));
		if(src instanceof TextEdit) {
			String key = ((TextEdit)src).getKey();
			if(editable) {
				if(("wait_for_premise".equals(key)) || ("wait_for_on_failed".equals(key))) {
					//打开重试脚本配置页面。
					ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
				}
				if("param_expr".equals(key)) {
					EditorUtil.selectVariableProperty(this, key);
				}
			}
		}
		// Viewing the data flow works in both modes, but the trigger is found differently in each.
		if(src instanceof Vector && "view_data_flow".equals(((Vector)src).getKey())) {
			String value = D.s(getModel().getValue("data_flow"));
			if(value != null) {
				String alias = DataFlowInvokeParser.getAlias(value);
				Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
				if(editable) {
					long flowId = D.l(params.get("flow"));
					DynamicObject flow = getFlowPropertyData(flowId);
					DynamicObjectCollection c = flow.getDynamicObjectCollection("resources");
					long triggerId = 0L;
					// The loop does not stop at the first match, so the last resource with the
					// alias supplies the trigger id.
					for(DynamicObject o : c) {
						if(alias.equals(o.get("res_alias"))) {
							triggerId = o.getLong("res_ref.id");
						}
					}
					// A trigger id of 0 means no resource matched, which is reported with the
					// alias in the message.
					if(triggerId != 0L) {
						FormOpener.showView(this, "iscx_data_flow_trigger", triggerId);
					} else {
						String message = ResManager.loadKDString("服务流程未引用别名为（%s）的数据流资源。", "DataFlowInvokeFormPlugin_0", "isc-iscb-platform-formplugin");
						getView().showErrorNotification(String.format(message, alias));
					}
				} else {
					// In view or debug mode the trigger id is taken from the running process
					// instance: its flow id gives the parsed flow, whose node with this dialog's
					// id holds the data-flow invoke application.
					long proc_inst_id = D.l(params.get("proc_inst_id"));
					DynamicObject proc = BusinessDataServiceHelper.loadSingle(proc_inst_id, "isc_sf_proc_inst", "flow_id");
					Flow flow = ServiceFlowParser.getFlow(proc.getLong("flow_id"));
					DataFlowInvokeApplication app = (DataFlowInvokeApplication) flow.getNode(D.s(params.get("id"))).getApplication();
					FormOpener.showView(this, "iscx_data_flow_trigger", app.getDataFlowTriggerId());
				}
			}
		}
	}

}
