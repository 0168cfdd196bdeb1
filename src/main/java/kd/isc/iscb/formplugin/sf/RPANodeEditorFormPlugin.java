/*
 * An editor form for an RPA node in a service flow. It copies the node's settings from the form's
 * custom show parameters into the model, lets the user pick an RPA flow, a robot and variables
 * through child forms, and returns the edited values to the parent. Choosing a flow calls the
 * "rpac" RpaService for a process list, and the chosen flow's number and version are then used to
 * refetch its input parameters into the entry grid. The robot picker needs a flow id first,
 * because it passes that id to the robot form. In view mode clicks are ignored and the OK button
 * only closes the form.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Child forms report back through closedCallBack, keyed by the action id passed when each one was
 * opened.
 */
public class RPANodeEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener {

	private static final Log LOG = LogFactory.getLog(RPANodeEditorFormPlugin.class);

	private static final String ENTRY_ENTITY = "entryentity";

	private static final String OUTPUT = "output";
	private static final String RPA_FLOW = "rpa_flow";

	private static final String RPA_ROBOT = "rpa_robot";

	public static final String PARAM_NAME = "param_name";
	public static final String PARAM_DESC = "param_desc";
	public static final String PARAM_IS_NEED = "param_is_need";
	public static final String PARAM_TYPE = "param_type";
	public static final String PARAM_VAR_FIXED = "param_var_fixed";
	public static final String PARAM_VAR = "param_var";

	private static final String RPA_ROBOT_ID = "rpa_robot_id";

	private static final String VERSION = "version";

	private static final String PROXY_USER = "proxy_user";

	@Override
	public void beforeBindData(EventObject e) {
		// 保存初始参数到Model
		super.beforeBindData(e);
		// Every field is copied from the parent's custom params, so a key the parent did not send
		// sets that field to null.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
		getModel().setValue(RPA_FLOW, params.get(RPA_FLOW));
		getModel().setValue(RPA_ROBOT, params.get(RPA_ROBOT));
		getModel().setValue("rpa_flow_id", params.get("rpa_flow_id"));
		getModel().setValue(RPA_ROBOT_ID, params.get(RPA_ROBOT_ID));
		getModel().setValue(VERSION, params.get(VERSION));
		getModel().setValue(PROXY_USER, params.get(PROXY_USER));
		getModel().setValue(OUTPUT, params.get(OUTPUT));
		// The input grid is rebuilt from the "input" map only when the parent supplied one;
		// otherwise the grid keeps its current rows.
		setInputEntry(params);

		// 特殊处理状态，做到按需求改成“纯粹”的查看状态
		if (!isEditable()) {
			// Switching the whole view to VIEW status turns off editing for every field at once,
			// rather than locking controls one by one.
			getView().setStatus(OperationStatus.VIEW);
		}

		if (getModel().getValue("title") == null) {
			getModel().setValue("title", ResManager.loadKDString("数据治理", "RPANodeEditorFormPlugin_13",
					"isc-iscb-platform-formplugin"));
		}
		// Reset after loading so that the values set above are not counted as user changes.
		getModel().setDataChanged(false);

	}

	private void setInputEntry(Map<String, Object> params) {
		// Expects a map from parameter name to that parameter's field map. Rows follow the map's
		// iteration order and are numbered from 1, so two inputs get seq 1 and 2.
		Map<String, Map<String, String>> inputs = (Map<String, Map<String, String>>) params.get("input");
		if (inputs == null) {
			return;
		}
		DynamicObjectCollection param_entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
		// Cleared first so that reloading does not append duplicate rows.
		param_entryentity.clear();
		int i = 1;
		for (Map.Entry<String, Map<String, String>> input : inputs.entrySet()) {
			DynamicObject item = param_entryentity.addNew();
			item.set("seq", i);
			item.set(PARAM_NAME, input.getKey());
			item.set(PARAM_TYPE, input.getValue().get(PARAM_TYPE));
			item.set(PARAM_DESC, input.getValue().get(PARAM_DESC));
			item.set(PARAM_IS_NEED, input.getValue().get(PARAM_IS_NEED));
			item.set(PARAM_VAR_FIXED, input.getValue().get(PARAM_VAR_FIXED));
			item.set(PARAM_VAR, input.getValue().get(PARAM_VAR));
			i++;
		}

	}

	// 是否编辑态，查看态不能编辑
	private boolean isEditable() {
		// The editable flag comes from the parent's show parameters; when it is off, the form acts
		// only as a viewer.
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// In edit mode, OK shows tips from the operation result through the inherited check; in
		// view mode it simply closes.
		if ("btnok".equals(operateKey)) {
			if (!isEditable()) {
				getView().close();
				return;
			}
			checkOpResultAndShowTipsMsg(args);
		}
	}

	@Override
	public Map<String, Object> getReturnData() {
		// Starts from the show parameters map, so any keys this form does not set are returned as
		// they came in.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		params.put(RPA_FLOW, D.s(getModel().getValue(RPA_FLOW)));
		params.put(RPA_ROBOT, D.s(getModel().getValue(RPA_ROBOT)));
		params.put("rpa_flow_id", D.s(getModel().getValue("rpa_flow_id")));
		params.put(RPA_ROBOT_ID, D.s(getModel().getValue(RPA_ROBOT_ID)));
		params.put(VERSION, D.s(getModel().getValue(VERSION)));
		params.put(PROXY_USER, D.s(getModel().getValue(PROXY_USER)));
		params.put(OUTPUT, D.s(getModel().getValue(OUTPUT)));
		setInputParamsReturnData(params);
		return params;
	}
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		// Collects every error instead of stopping at the first one, unlike check(). A required
		// row fails only when both its constant and its expression are empty. For example, a
		// required "amount" row with both empty adds an error naming amount, but filling either
		// one passes.
		CheckResult checkResult = new CheckResult();

		EditorUtil.checkTitle(getModel());

		String rpa_flow = D.s(getModel().getValue(RPA_FLOW));
		if (StringUtil.isEmpty(rpa_flow)) {
			checkResult.addErrorInfo(RPA_FLOW,
					ResManager.loadKDString("RPA流程不能为空。", "RPANodeEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
		}

		String rpa_robot = D.s(getModel().getValue(RPA_ROBOT));
		if (StringUtil.isEmpty(rpa_robot)) {
			checkResult.addErrorInfo(RPA_ROBOT,
					ResManager.loadKDString("RPA机器人不能为空。", "RPANodeEditorFormPlugin_3", "isc-iscb-platform-formplugin"));
		}

		DynamicObjectCollection paramEntries = getModel().getEntryEntity(ENTRY_ENTITY);
		for (DynamicObject entry : paramEntries) {
			if (D.x(entry.getString(PARAM_IS_NEED)) && StringUtil.isEmpty(entry.getString(PARAM_VAR_FIXED))
					&& StringUtil.isEmpty(entry.getString(PARAM_VAR))) {
				checkResult.addErrorInfo(ENTRY_ENTITY,String.format(ResManager.loadKDString("必填参数%s的常量与表达式不能同时为空。", "RPANodeEditorFormPlugin_10",
				              "isc-iscb-platform-formplugin"),entry.getString(PARAM_NAME)));
			}
		}
		return checkResult;
	}

	/**
	 * Hands the same map that getReturnData builds to the parent view.
	 */
	private void setReturnData() {
		Map<String, Object> params = getReturnData();
		getView().returnDataToParent(params);
	}

	private void setInputParamsReturnData(Map<String, Object> params) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
		// A LinkedHashMap keeps grid order, so setInputEntry rebuilds rows in the same order. Rows
		// are keyed by parameter name, so a later row with a duplicate name replaces the earlier
		// one.
		Map<String, Object> input = new LinkedHashMap<>(entryEntity.size());
		for (DynamicObject entry : entryEntity) {
			Map<String, Object> line = new HashMap<>(6);
			line.put(PARAM_NAME, entry.getString(PARAM_NAME));
			line.put(PARAM_DESC, entry.getString(PARAM_DESC));
			line.put(PARAM_TYPE, entry.getString(PARAM_TYPE));
			line.put(PARAM_IS_NEED, entry.getString(PARAM_IS_NEED));
			line.put(PARAM_VAR_FIXED, entry.getString(PARAM_VAR_FIXED));
			line.put(PARAM_VAR, entry.getString(PARAM_VAR));
			input.put(entry.getString(PARAM_NAME), line);
		}
		params.put("input", input);
	}

	/**
	 * Same required-parameter rule as getValidators, but throws on the first failing row.
	 */
	private void checkInputParams() {
		DynamicObjectCollection paramEntries = getModel().getEntryEntity(ENTRY_ENTITY);
		for (DynamicObject entry : paramEntries) {
			if (D.x(entry.getString(PARAM_IS_NEED)) && StringUtil.isEmpty(entry.getString(PARAM_VAR_FIXED))
					&& StringUtil.isEmpty(entry.getString(PARAM_VAR))) {
				throw new KDBizException(String.format(ResManager.loadKDString("必填参数%s的常量与表达式不能同时为空。", "RPANodeEditorFormPlugin_10",
						"isc-iscb-platform-formplugin"), entry.getString(PARAM_NAME)));
			}
		}
	}

	/**
	 * Throws at the first missing field, checking in this order: title, then flow, then robot.
	 */
	private void check() {
		EditorUtil.checkTitle(getModel());

		String rpa_flow = D.s(getModel().getValue(RPA_FLOW));
		if (StringUtil.isEmpty(rpa_flow)) {
			throw new IscBizException(ResManager.loadKDString("RPA流程不能为空。",
					"RPANodeEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
		}

		String rpa_robot = D.s(getModel().getValue(RPA_ROBOT));
		if (StringUtil.isEmpty(rpa_robot)) {
			throw new IscBizException(ResManager.loadKDString("RPA机器人不能为空。",
					"RPANodeEditorFormPlugin_3", "isc-iscb-platform-formplugin"));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Flow, robot and output fields open pickers on click. The grid also gets a cell listener,
		// and param_var is registered separately.
		String[] fields = new String[] { RPA_FLOW, RPA_ROBOT, OUTPUT };
		addClickListeners(fields);
		EntryGrid entries = getView().getControl(ENTRY_ENTITY);
		entries.addCellClickListener(this);
		fields = new String[] { PARAM_VAR };
		addClickListeners(fields);
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// View mode ignores every click, so no picker can change values.
		if (!isEditable()) {
			return;
		}
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (OUTPUT.equals(key)) {
			EditorUtil.selectVariableProperty(this, key);
		} else if (RPA_FLOW.equals(key)) {
			openRPAFlows();
		} else if (RPA_ROBOT.equals(key)) {
			openRPARobots();
		}
	}

	private void openRPARobots() {
		// The robot list depends on the chosen flow, so without a flow id the user only gets a
		// tip.
		String process_id = D.s(getModel().getValue("rpa_flow_id"));
		if (!StringUtil.isEmpty(process_id)) {
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("rpa_flow_id", process_id);
			FormOpener.showForm(this, "isc_rpa_robot",
					ResManager.loadKDString("RPA机器人", "RPANodeEditorFormPlugin_4",
							"isc-iscb-platform-formplugin"),
					params, "rpa_flow_id");
		} else {
			getView().showTipNotification(ResManager.loadKDString("必须选择一个RPA流程。",
					"RPANodeEditorFormPlugin_5", "isc-iscb-platform-formplugin"));
		}
	}

	private void openRPAFlows() {
		// When a proxy user is set, the context is switched before the service call and the user
		// id is read from RequestContext.get() after the switch. The finally block restores the
		// original context whenever new_rc was assigned, including when no proxy user is set and
		// new_rc is simply current. If restoreAndGetContext itself throws, new_rc stays null and
		// no restore is done.
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			String proxyUser = D.s(getModel().getValue(PROXY_USER));
			new_rc = StringUtil.isEmpty(proxyUser) ? current : ContextUtil.restoreAndGetContext(current, proxyUser);
			// 第二个参数固定传null
			List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("rpac",
					"rpacp", "RpaService", "getProcessList", new Object[] { RequestContext.get().getUserId(), null });
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("rpa_flow_list", list);
			FormOpener.showForm(this, "isc_rpa_flow",
					ResManager.loadKDString("RPA流程", "RPANodeEditorFormPlugin_6",
							"isc-iscb-platform-formplugin"),
					params, "rpa_flow_list");
		} catch (Exception e) {
			// A service failure is logged and shown as a tip rather than propagated, so the editor
			// stays open.
			LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
			getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取流程列表失败，原因是：%s",
                           "RPANodeEditorFormPlugin_11", "isc-iscb-platform-formplugin"), StringUtil.getCascadeMessage(e)));
		} finally {
			if (new_rc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	/**
	 * Only a double-click on the expression column opens the variable picker; other columns are
	 * ignored.
	 */
	public void cellDoubleClick(CellClickEvent event) {
		String fieldKey = event.getFieldKey();
		if (PARAM_VAR.equals(fieldKey)) {
			EditorUtil.selectVariableProperty(this, fieldKey);
		}
	}

	private void setEntries(String number, String version) {
		try {
			List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("rpac", "rpacp", "RpaService", "getProcessParms", new Object[] { number, version });
			// Existing rows are dropped, so any values typed earlier are replaced by the service's
			// defaults. Service keys map as follows: Name, Desc and Type go to the matching
			// fields, IsEmpty to the required flag, Value to the constant and procVer to the
			// expression.
			getModel().deleteEntryData(ENTRY_ENTITY);
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
			for (Map<String, Object> rpa : list) {
				DynamicObject obj = entries.addNew();
				obj.set(PARAM_NAME, rpa.get("Name"));
				obj.set(PARAM_DESC, rpa.get("Desc"));
				obj.set(PARAM_TYPE, rpa.get("Type"));
				obj.set(PARAM_IS_NEED, rpa.get("IsEmpty"));
				obj.set(PARAM_VAR_FIXED, rpa.get("Value"));
				obj.set(PARAM_VAR, rpa.get("procVer"));
			}
			// Needed because rows were added straight to the data entity, which does not refresh
			// the grid on its own.
			getView().updateView(ENTRY_ENTITY);
		} catch (Exception e) {
			LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
			getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取输入参数失败，原因是：%s",
                           "RPANodeEditorFormPlugin_12", "isc-iscb-platform-formplugin"), StringUtil.getCascadeMessage(e)));
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// Action ids match the pickers: get_property comes from the variable picker, rpa_flow_id
		// from the robot form, and rpa_flow_list from the flow form.
		if ("get_property".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		} else if ("rpa_flow_id".equals(action)) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			// 窗口的关闭点击事件默认都会回调的。此时,returnData=null
			if (returnData == null) {
				return;
			}
			String alias = D.s(returnData.get("alias"));
			String id = D.s(returnData.get("id"));
			// The alias is shown in the robot field, while the id is kept separately for the
			// return data.
			getModel().setValue(RPA_ROBOT, alias);
			getModel().setValue(RPA_ROBOT_ID, id);
		} else if ("rpa_flow_list".equals(action)) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			// 窗口的关闭点击事件默认都会回调的。此时,returnData=null
			if (returnData == null) {
				return;
			}
			String number = D.s(returnData.get("number"));
			String id = D.s(returnData.get("id"));
			String version = D.s(returnData.get("version"));
			// Choosing a flow stores its number, id and version, then reloads the input grid from
			// that number and version.
			getModel().setValue("rpa_flow", number);
			getModel().setValue("rpa_flow_id", id);
			getModel().setValue("version", version);
			// 设置entries
			setEntries(number, version);
		}
	}
}
