/*
 * Drives a script-debugging dialog opened over a parent view whose "breakpoints" grid picks the
 * breakpoint being inspected. On bind it starts the "progressor" bar and shows the breakpoint's
 * cached script lines in a read-only "editor" control; line clicks in that editor attach or detach
 * breakpoints through ScriptDebugSignal. Each progress tick acts as a poll: it checks the process
 * instance state, reads breakpoints hit since the "bkpTs" time kept in the parent page cache, and
 * then either pushes debug data to the parent, closes the dialog, or reports a failed process. The
 * "resume" and "eval_expr" operations only send signals, and an expression's result is picked up
 * on a later tick and shown in the "content" code editor.
 */
package kd.isc.iscb.formplugin.sf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.DebugUtil;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

/**
 * Acts as the listener of its own progress bar, so onProgress is the loop that keeps this dialog
 * in step with the running script.
 */
public class ServiceFlowV2ScriptDebugFormPlugin extends AbstractFormPlugin implements Const, ProgresssListener {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object op = args.getSource();
		// The cast assumes every operation on this form is a Donothing operation.
		String operateKey = ((Donothing) op).getOperateKey();
		if ("eval_expr".equals(operateKey)) {
			String expr = D.s(getView().getModel().getValue("expr"));
			// Cancelling here keeps afterDoOperation from sending an empty expression, and clears
			// any stale result.
			if (StringUtil.isEmpty(expr)) {
				getView().showTipNotification(ResManager.loadKDString("请先输入表达式。",
						"ServiceFlowListPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));
				clearHtmlControls();
				args.setCancel(true);
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// 开始进入等待界面
		((ProgressBar) getControl("progressor")).start();

		// Takes the first selected row of the parent grid; unlike getSelectedBreakpointId it does
		// not require exactly one row.
		int[] rows = ((EntryGrid) getView().getParentView().getControl("breakpoints")).getSelectRows();
		String breakPointId = (String) getView().getParentView().getModel().getValue("breakpointid", rows[0]);
		// Null when the cache has no entry for this breakpoint, in which case the editor gets a
		// null script.
		String scriptContent = getScriptContent(breakPointId);
		initScriptEditor(breakPointId, scriptContent);
		super.beforeBindData(e);
	}

	/**
	 * 初始化代码编辑器
	 */
	private void initScriptEditor(String breakPointId, String scriptContent) {
		CustomControl editor = (CustomControl) getControl("editor");
		Map<String, Object> editorData = createEditorData(breakPointId, scriptContent);
		editor.setData(editorData);
	}

	/**
	 * 构造代码编辑器对应的Data
	 */
	private Map<String, Object> createEditorData(String breakPointId, String scriptContent) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("editable", false);
		data.put("script", scriptContent);
		data.put("debug", true);
		data.put("scene", "pure_script_editor");
		Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(breakPointId);
		// Breakpoint marks come from the same cache entry as the script lines; with no entry the
		// editor gets null.
		List<?> breakpoints = info != null ? (List) info.get("breakpoints") : null;
		data.put("breakpoints", breakpoints);

		return data;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String event = e.getEventName();
		@SuppressWarnings("unchecked")
		Map<String, Object> args = (Map<String, Object>) Json.toObject(e.getEventArgs());
		if ("attach_breakpoint".equals(event) || "detach_breakpoint".equals(event)) {
			handleBreakpointEvent(args, event);
		}
	}

	/**
	 * Does nothing unless exactly one breakpoint is selected and its script is cached; attach sets
	 * the line's breakpoint and detach passes false to clear it.
	 */
	private void handleBreakpointEvent(Map<String, Object> args, String event) {
		// 判断当前是选中一个断点还是选中多个断点
		String breakpointId = getSelectedBreakpointId();
		if (breakpointId != null) {
			String scriptContent = getScriptContent(breakpointId);
			if (scriptContent == null) {
				return;
			}
			int line = D.i(args.get("line"));
			ScriptDebugSignal.setBreakpoint(breakpointId, line, "attach_breakpoint".equals(event));
		}
	}

	/**
	 * 获取脚本内容
	 */
	private String getScriptContent(String breakpointId) {
		Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(breakpointId);
		// An empty cache map is treated the same as a missing one.
		if (info == null || info.isEmpty()) {
			return null;
		} else {
			List<?> lines = (List<?>) info.get("lines");
			return join(lines);
		}
	}

	/**
	 * Joins with CRLF between lines and none after the last, so ["a", "b"] gives "a\r\nb" and an
	 * empty list gives "".
	 */
	private String join(List<?> lines) {
		StringBuilder script = new StringBuilder();

		boolean first = true;
		for (Object line : lines) {
			if (first) {
				first = false;
			} else {
				script.append("\r\n");
			}

			script.append(line);
		}

		return script.toString();
	}

	/**
	 * Returns null for no selection or several selected rows.
	 */
	private String getSelectedBreakpointId() {
		int[] rows = ((EntryGrid) getView().getParentView().getControl("breakpoints")).getSelectRows();
		if (rows.length == 1) {
			return (String) getView().getParentView().getModel().getValue("breakpointid", rows[0]);
		} else {
			return null;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String op = e.getOperateKey();
		if ("resume".equals(op)) {
			resume();
		} else if ("eval_expr".equals(op)) {
			evalExpr();
		}
	}

	private void evalExpr() {
		EntryGrid entryGrid = (EntryGrid) getView().getParentView().getControl("breakpoints");
		int[] rows = entryGrid.getSelectRows();
		// Expression evaluation needs exactly one breakpoint, since the signal is sent to one
		// breakpoint id.
		if (rows.length != 1) {
			getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。",
					"ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			String id = (String) getView().getParentView().getModel().getValue("breakpointid", rows[0]);
			String expr = D.s(getModel().getValue("expr"));
			// Only queues the request; refreshExprResult shows the answer on a later progress
			// tick.
			ScriptDebugSignal.setExpr(id, expr);
			getView()
					.showSuccessNotification(
							ResManager.loadKDString("表达式求值命令已发送，请稍候...", "ScriptDebuggerFormPlugin_2",
									"isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(2000));
		}
	}

	private void resume() {
		EntryGrid entryGrid = (EntryGrid) getView().getParentView().getControl("breakpoints");
		int[] rows = entryGrid.getSelectRows();
		// Same one-row rule as evalExpr, because resume is addressed to one breakpoint id.
		if (rows.length != 1) {
			getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。",
					"ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			String breakpointId = (String) getView().getParentView().getModel().getValue("breakpointid", rows[0]);
			ScriptDebugSignal.resume(breakpointId);
		}
	}

	@Override
	public void onProgress(ProgressEvent event) {

		// Polling stops only when the parent cache holds the exact string "false"; a missing value
		// keeps it running.
		if ("false".equals(this.getView().getParentView().getPageCache().get("debugging"))) {
			return;
		}

		if (ScriptDebugCache.enableDebug(false)) {
			refreshBreakpoints();
		}
	}

	/**
	 * 刷新断点：1. 判断进程状态 2. 显示新取到的断点并刷新表达式结果
	 */
	private void refreshBreakpoints() {
		// The time is taken before the cache read and stored as "bkpTs" only after a non-null
		// read, so the next tick passes it to getBreakpoints.
		long newTs = System.currentTimeMillis();
		long oldTs = D.l(getView().getParentView().getPageCache().get("bkpTs"));

		Collection<Map<String, Object>> breakpoints = ScriptDebugCache.getBreakpoints(oldTs);

		// 1. 判断进程状态
		if (checkProcessStatus(breakpoints)) {
			return;
		}
		// 2. 记录本次取断点的时间戳并显示断点
		if (breakpoints != null) {
			getView().getParentView().getPageCache().put("bkpTs", String.valueOf(newTs));
			showBreakpoints(breakpoints);
			refreshExprResult();
		}
	}

	/**
	 * 判断当前进程是否正常
	 */
	private boolean checkProcessStatus(Collection<Map<String, Object>> breakpoints) {
		// An instance id of 0 counts as no process and makes the caller skip this tick.
		long insId = D.l(this.getView().getParentView().getPageCache().get("insId"));
		if (insId == 0L) {
			return true;
		}
		// Assumes the instance row exists, since proc is read without a null check.
		DynamicObject proc = QueryServiceHelper.queryOne("isc_sf_proc_inst", "state",
				QFilterUtil.builder().put("id", "=", Long.valueOf(insId)).build());
		String state = D.s(proc.get("state"));
		// Each of these four states ends debugging: the bar stops, the latest tasks and the error
		// task data go to the parent, and the parent runs "script_debug_exception" to show them.
		if ("Failed".equals(state) || "Interrupted".equals(state) || "Ignored".equals(state)
				|| "Terminated".equals(state)) {
			((ProgressBar) getControl("progressor")).stop();
			DebugUtil.loadLatestDebugTasks(breakpoints, this.getView().getParentView());

			Map<String, Object> returnData = DebugUtil.refreshErrorTask(insId, this.getView().getParentView());
			this.getView().getParentView().getPageCache().put("completed_debug_data",
					JSON.toJSONString(returnData, SerializerFeature.WriteClassName));
			this.getView().getParentView().invokeOperation("script_debug_exception");
			// Changes made to the parent view from this dialog reach the client only when its
			// actions are sent.
			this.getView().sendFormAction(this.getView().getParentView());
			return true;
		}
		// Any other state, including running ones, lets the tick go on to show breakpoints.
		return false;
	}

	private void showBreakpoints(Collection<Map<String, Object>> breakpoints) {

		// 查找程序树表格
		IFormView parentView = getView().getParentView();
		// 判断要显示哪个服务或者生命周期
		String breakpointId = DebugUtil.getSelectedBreakpointId(parentView);
		String program = DebugUtil.getSelectedProgram(parentView);

		// 得到应该显示断点的位置
		Triple<DynamicObjectCollection, Integer, String> result = DebugUtil.processBreakpoints(breakpoints, breakpointId,
				program, parentView);
		// 获得调试类型【脚本类型、生命周期函数类型】
		String debugType = DebugUtil.findDebugType(result.getA(), result.getC());
		List<Map<String, Object>> debugTasks = DebugUtil.getAllDebugTasks(parentView);
		// 脚本调类型
		if (result.getB() > -1 && StringUtil.equals("LifeScript", debugType)) {
			Map<String, Object> returnData = new HashMap<String, Object>();
			flushDebugInfo(result.getB(), result.getC(), returnData, debugTasks);
		} else if ("".equals(debugType)){// 未能确定调试类型时清理调试数据并关闭
			cleanupIncompleteDebug();
			return;
		} else if (!StringUtil.equals("LifeScript", debugType)) {
			// 此处处理的是生命周期的调试
			completeScriptDebug(result.getB());
		}

	}

	/**
	 * Hands control back to the parent with the hit row selected, then stops polling by stopping
	 * the bar and closing.
	 */
	private void completeScriptDebug(int selected) {
		((EntryGrid) getView().getParentView().getControl("breakpoints")).selectRows(selected);
		this.getView().sendFormAction(this.getView().getParentView());
		((ProgressBar) getControl("progressor")).stop();
		getView().close();
	}

	/**
	 * Refreshes the parent grid and has it clear its entries before this dialog closes.
	 */
	private void cleanupIncompleteDebug() {
		getView().getParentView().updateView("breakpoints");
		getView().getParentView().invokeOperation("clear_entries");
		this.getView().sendFormAction(this.getView().getParentView());
		getView().close();
	}

	private void flushDebugInfo(int selected, String selectedBreakpointId, Map<String, Object> returnData,
			List<Map<String, Object>> debugTasks) {
		((EntryGrid) getView().getParentView().getControl("breakpoints")).selectRows(selected);
		// Pushes the row selection to the client before the editor and parent are updated.
		this.getView().sendFormAction(this.getView().getParentView());

		Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(selectedBreakpointId);
		// Assumes the cache still holds info for the breakpoint just matched.
		List<Map<String, Object>> breakPointsInfo = (List<Map<String, Object>>) info.get("breakpoints");

		returnData.put("threads", debugTasks);
		// The editor receives the breakpoint list under the "script_debug" command, while the
		// parent reads the thread list from its page cache.
		returnDataToCustomControl("script_debug", breakPointsInfo);
		this.getView().getParentView().getPageCache().put("script_debug_data",
				JSON.toJSONString(returnData, SerializerFeature.WriteClassName));
		this.getView().getParentView().invokeOperation("return_debug_data");
		this.getView().sendFormAction(this.getView().getParentView());
	}

	private void refreshExprResult() {
		EntryGrid entryGrid = (EntryGrid) getView().getParentView().getControl("breakpoints");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 1) {
			String id = (String) getView().getParentView().getModel().getValue("breakpointid", rows[0]);
			String expr = D.s(getView().getModel().getValue("expr"));
			// A null expression leaves the content editor as it is.
			if (expr != null) {
				String result = ScriptDebugCache.getExprResult(id, expr);
				if (result != null) {
					CodeEdit codeEdit = (CodeEdit) getView().getControl("content");
					codeEdit.setText(result);
				} else {
					clearHtmlControls();
				}
			}
		}
	}

	private void clearHtmlControls() {
		CodeEdit codeEdit = (CodeEdit) this.getView().getControl("content");
		codeEdit.setText("");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressor = (ProgressBar) getView().getControl("progressor");
		// Without this registration onProgress is never called and the dialog never polls.
		progressor.addProgressListener(this);
	}

	/**
	 * 向代码编辑器控件发送指令数据
	 *
	 * @param cmd
	 *            指令
	 * @param info
	 *            指令附带的数据
	 */
	private void returnDataToCustomControl(String cmd, Object info) {
		Map<String, Object> data = new HashMap<String, Object>(3);
		data.put("cmd", cmd);
		// A new random UUID makes each command payload distinct even when cmd and info repeat.
		String uuid = UUID.randomUUID().toString();
		data.put("uuid", uuid);
		data.put("info", info);

		((CustomControl) getControl("editor")).setData(data);
	}
}
