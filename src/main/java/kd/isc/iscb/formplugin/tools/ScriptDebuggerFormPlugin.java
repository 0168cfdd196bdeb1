/*
 * Runs a script debugger form. When the form loads, or when the enable operation runs, it turns
 * debugging on in the shared ScriptDebugCache, resets the page-cache poll timestamps and starts
 * the "progressor" progress bar. Each tick of that bar polls the cache for newer logs and
 * breakpoints, rebuilds the "logs" and "breakpoints" entry grids, and pushes the paused script to
 * the "editor" custom control. Resume, expression evaluation, termination and breakpoint toggling
 * are sent through ScriptDebugSignal, keyed by the single selected breakpoint id. The page-cache
 * flag "debugging" is set to "true" by enableDebug and to "false" by setFormStateOnDisabled, and
 * onProgress checks it before each poll.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * Implements the progress listener so that onProgress runs on every tick of "progressor";
 * registerListener attaches it.
 */
public class ScriptDebuggerFormPlugin extends AbstractFormPlugin implements ProgresssListener {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The grids are reset, the timestamps zeroed and polling started only when the cache
		// accepts the enable request, with debug_all taken from the form.
		if (enableDebug(this, D.x(getModel().getValue("debug_all")))) {
			// After this, both stored timestamps read back as 0, so the first poll passes 0 as the
			// previous timestamp.
			saveTimestamps();
			clearEntries();
			setButtonsEnabled();
			initScriptEditor();
		}
	}

	/**
	 * Sends the editor its first configuration: keywords read from the keys.js resource (with an
	 * empty map as the fallback argument), no tips, read-only, debugger mode, a fixed size and a
	 * placeholder script.
	 */
	private void initScriptEditor() {
		Map<String, Object> data = new HashMap<>();
		Map<Object, Object> keywords = AbstractScriptEditorFormPlugin.readResource("iscb/script/global/keys.js",
				Collections.emptyMap());
		data.put("keywords", keywords);
		data.put("all_keys", Collections.emptyMap());
		data.put("tips", Collections.emptyList());
		data.put("editable", Boolean.FALSE);
		data.put("for_debugger", Boolean.TRUE);
		data.put("height", 300);
		data.put("width", 1000);
		data.put("script", "Debugger is ready.");
		((CustomControl) getControl("editor")).setData(data);
	}

	private void clearEntries() {

		// Clear all the entries, if any.
		DynamicObjectCollection breakpoints = getView().getModel().getDataEntity()
				.getDynamicObjectCollection("breakpoints");
		breakpoints.clear();
		// The cleared collection is written back to the data entity so the model holds the emptied
		// entries.
		getView().getModel().getDataEntity(true).set("breakpoints", breakpoints);
		DynamicObjectCollection logs = getView().getModel().getDataEntity().getDynamicObjectCollection("logs");
		logs.clear();
		getView().getModel().getDataEntity(true).set("logs", logs);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		Object op = e.getSource();
		if (op instanceof Donothing) {
			if ("enable_debug".equals(((Donothing) op).getOperateKey())) {
				if (enableDebug(this, D.x(getModel().getValue("debug_all")))) {
					saveTimestamps();
					setButtonsEnabled();
					showDebugAllWarn();
				} else {
					e.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String op = e.getOperateKey();
		if ("disable_debug".equals(op)) {
			disableDebug();
		} else if ("close".equals(op)) {
			disableDebug();
			getView().close();
		} else if ("resume".equals(op)) {
			resume();
		} else if ("eval_expr".equals(op)) {
			evalExpr(null);
		} else if ("terminate".equals(op)) {
			evalExpr("shut down");
		} else if ("clear_logs".equals(op)) {
			ScriptDebugCache.clearLogs();
		} else if ("terminate_script_test".equals(op)) {
			SignalManager.sendCancelSignal(RequestContext.get().getUserId());
		} else if ("terminate_all_debug".equals(op)) {
			String users = ScriptDebugCache.getDebugUser();
			// An empty debug-user string ends all debugging at once. Otherwise the user must
			// confirm, and confirmCallBack completes the request under the same callback id.
			if (users.length() == 0) {
				terminateAllDebug();
			} else {
				String message = ResManager.loadKDString("“%s”正在调试，确定终止所有的调试吗？",
						"ScriptDebuggerFormPlugin_13", "isc-iscb-platform-formplugin");
				getView().showConfirm(String.format(message, users), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("terminate_all_debug", this));
			}
		}
	}

	/**
	 * Asks the cache to end all debugging, sends a cancel signal for the current user id, and
	 * shows a notification for 5000 ms.
	 */
	private void terminateAllDebug() {
		ScriptDebugCache.terminateAllDebug();
		SignalManager.sendCancelSignal(RequestContext.get().getUserId());
		String message = ResManager.loadKDString("“终止全部调试”的指令已发送，请稍后查看任务执行进度。",
				"ScriptDebuggerFormPlugin_14", "isc-iscb-platform-formplugin");
		getView().showSuccessNotification(message, 5000);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);

		if ("terminate_all_debug".equals(e.getCallBackId())
				&& (e.getResult() == MessageBoxResult.OK || e.getResult() == MessageBoxResult.Yes)) {
			terminateAllDebug();
		}
	}

	/**
	 * Needs exactly one selected breakpoint row. With zero or several selected it only shows an
	 * error, and no signal is sent.
	 */
	private void resume() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl("breakpoints");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length != 1) {
			getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。",
					"ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin"));
		} else {
			String id = (String) getModel().getValue("breakpointid", rows[0]);
			ScriptDebugSignal.resume(id);
			getView().showSuccessNotification(ResManager.loadKDString("断点继续执行命令已发送，请稍候...",
					"ScriptDebuggerFormPlugin_1", "isc-iscb-platform-formplugin"), 1);
		}
	}

	/**
	 * A null command means the expression typed in the "expr" field is sent; a non-null command
	 * replaces it. The result is not returned here; refreshExprResult picks it up from the cache
	 * on a later poll.
	 */
	private void evalExpr(String command) {
		EntryGrid entryGrid = (EntryGrid) getView().getControl("breakpoints");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length != 1) {
			getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。",
					"ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin"));
		} else {
			String id = (String) getModel().getValue("breakpointid", rows[0]);
			String expr = command != null ? command : D.s(getModel().getValue("expr"));
			ScriptDebugSignal.setExpr(id, expr);
			getView().showSuccessNotification(ResManager.loadKDString("表达式求值命令已发送，请稍候...",
					"ScriptDebuggerFormPlugin_2", "isc-iscb-platform-formplugin"), 2000);
		}
	}

	private void disableDebug() {
		ScriptDebugCache.disableDebug();
		setFormStateOnDisabled();
	}

	/**
	 * Setting the flag to "false" makes later onProgress ticks return at once. The grids and panes
	 * are cleared, the progress bar is stopped, and the buttons go back to their idle state.
	 */
	private void setFormStateOnDisabled() {
		getPageCache().put("debugging", "false");
		clearEntries();
		clearHtmlControls();
		getView().updateView("tabap");
		((ProgressBar) getControl("progressor")).stop();
		getModel().setValue("all_debuggers", "");
		getView().setEnable(Boolean.TRUE, "btn_enable_debug");
		getView().setEnable(Boolean.FALSE, "btn_disable_debug");
	}

	/**
	 * Public overload for other form plugins; it enables debugging without debug_all.
	 */
	public static boolean enableDebug(AbstractFormPlugin form) {
		return enableDebug(form, false);
	}

	/**
	 * Marks this page as debugging in its page cache, then returns whether ScriptDebugCache
	 * accepted the request.
	 */
	private static boolean enableDebug(AbstractFormPlugin form, boolean debug_all) {
		form.getPageCache().put("debugging", "true");
		return ScriptDebugCache.enableDebug(debug_all);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String property = e.getProperty().getName();
		if ("ignore_logs".equals(property)) {
			ScriptDebugCache.setLogsIgnored(D.x(getModel().getValue("ignore_logs")));
		} else if ("debug_all".equals(property)) {
			showDebugAllWarn();
		}
	}

	/**
	 * Warns for 10000 ms only when debug_all is checked and the debug-user string contains ", ".
	 * The check reads that as more than one debugging user.
	 */
	private void showDebugAllWarn() {
		boolean debugAll = D.x(getModel().getValue("debug_all"));
		String debugUser = ScriptDebugCache.getDebugUser();
		if (debugAll && debugUser.contains(", ")) {
			String message = ResManager.loadKDString(
					"“%s”正在调试，启用“调试其他用户任务”可能对其他用户的调试存在干扰，请谨慎操作。",
					"ScriptDebuggerFormPlugin_12", "isc-iscb-platform-formplugin");
			getView().showTipNotification(String.format(message, debugUser), 10000);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		((ProgressBar) getView().getControl("progressor")).addProgressListener(this);

		// to show a null html
		((Tab) getView().getControl("tabap")).addTabSelectListener(new TabSelectListener() {

			@Override
			public void tabSelected(TabSelectEvent e) {
				// Switching tabs empties both Html panes. On the log tab the row selection is also
				// cleared, so no row stays selected for empty panes.
				clearHtmlControls();
				if ("tab_log".equals(e.getTabKey())) {
					((EntryGrid) getView().getControl("logs")).selectRows(new int[] {}, 0);
				}
			}
		});

		((EntryGrid) getView().getControl("logs")).addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent e) {
				int row = e.getRow();
				ScriptDebuggerFormPlugin form = ScriptDebuggerFormPlugin.this;

				String script = (String) form.getModel().getValue("log_script_tag", row);
				((Html) form.getView().getControl("script")).setConent(String.format("<pre>%s",
						ResManager.loadKDString("脚本：", "ScriptDebuggerFormPlugin_9", "isc-iscb-platform-formplugin"))
						+ "\r\n\r\n" + String.format("%s</pre>", Xml.escape(script)));

				String data = (String) form.getModel().getValue("log_data_tag", row);
				((Html) form.getView().getControl("content")).setConent(String.format("<pre>%s",
						ResManager.loadKDString("数据：", "ScriptDebuggerFormPlugin_10", "isc-iscb-platform-formplugin"))
						+ "\r\n\r\n" + String.format("%s</pre>", Xml.escape(data)));
			}
		});

		((EntryGrid) getView().getControl("breakpoints")).addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent e) {
				ScriptDebuggerFormPlugin form = ScriptDebuggerFormPlugin.this;
				ScriptDebuggerFormPlugin.this.clearHtmlControls();
				String breakpointid = (String) form.getModel().getValue("breakpointid", e.getRow());
				if (breakpointid != null) {
					showBreakpointInfo(breakpointid);
				}
			}
		});
	}

	@Override
	public void onProgress(ProgressEvent e) {
		if ("false".equals(getPageCache().get("debugging"))) {
			// Disabled before.
			return;
		}
		if (ScriptDebugCache.enableDebug(D.x(getModel().getValue("debug_all")))) {
			getModel().setValue("all_debuggers", ScriptDebugCache.getDebugUser());
			refreshLogs();
			refreshBreakpoints();
		} else {
			String killer = ScriptDebugCache.getDebugKiller();
			if (!Objects.equals(killer, RequestContext.get().getUserName())) {
				String message = ResManager.loadKDString("“%s”终止了您的调试，如果您还需要继续调试，建议请与其联系后再重新开始。",
						"ScriptDebuggerFormPlugin_15", "isc-iscb-platform-formplugin");
				getView().showConfirm(String.format(message, killer), MessageBoxOptions.OK);
			}
			setFormStateOnDisabled();
			ScheduleManager.submit(new DaemonTask() {
				private final String id = UUID.randomUUID().toString();

				@Override
				public String getId() {
					return id;
				}

				@Override
				public void run() {
					ScriptDebugCache.disableDebug();
				}
			}, 5);
		}
	}

	/**
	 * The new timestamp is taken before the fetch, so anything added while the fetch runs is newer
	 * than the stored value. For example, with bkpTs at "0" the cache is asked with 0. If the
	 * result is non-null, bkpTs becomes that earlier time. A null result leaves the timestamp, the
	 * grid and the expression result as they are.
	 */
	private void refreshBreakpoints() {
		long newTs = System.currentTimeMillis();
		long oldTs = D.l(getPageCache().get("bkpTs"));
		Collection<Map<String, Object>> breakpoints = ScriptDebugCache.getBreakpoints(oldTs);
		if (breakpoints != null) {
			getPageCache().put("bkpTs", String.valueOf(newTs));
			showBreakpoints(breakpoints);
			refreshExprResult();
		}
	}

	/**
	 * Uses the same timestamp scheme as refreshBreakpoints under the key logsTs. Rebuilding the
	 * log grid also clears the panes, which may have shown a row that was replaced.
	 */
	private void refreshLogs() {
		long newTs = System.currentTimeMillis();
		long oldTs = D.l(getPageCache().get("logsTs"));
		Collection<Map<String, Object>> logs = ScriptDebugCache.getDebugLogs(oldTs);
		if (logs != null) {
			getPageCache().put("logsTs", String.valueOf(newTs));
			showLogs(logs);
			clearHtmlControls();
		}
	}

	private void saveTimestamps() {
		getPageCache().put("logsTs", "0");
		getPageCache().put("bkpTs", "0");
	}

	/**
	 * Runs after each breakpoint refresh. It looks up the cached result for the one selected
	 * breakpoint and the current expression, shows it in the content pane, and clears the panes
	 * while no result exists.
	 */
	private void refreshExprResult() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl("breakpoints");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 1) {
			String id = (String) getModel().getValue("breakpointid", rows[0]);
			String expr = D.s(getModel().getValue("expr"));
			if (expr != null) {
				String result = ScriptDebugCache.getExprResult(id, expr);
				if (result != null) {
					((Html) getView().getControl("content")).setConent(String.format("<pre>%s",
							ResManager.loadKDString("结果：", "ScriptDebuggerFormPlugin_11",
									"isc-iscb-platform-formplugin"))
							+ "\r\n\r\n" + String.format("%s</pre>", Xml.escape(result)));
				} else {
					clearHtmlControls();
				}
			}
		}
	}

	/**
	 * Sends the editor a blank script with no breakpoints, under a fresh random id, as a
	 * set_script_data command.
	 */
	private void clearScriptBreakpoints() {
		Map<String, Object> data = new HashMap<>();
		data.put("cmd", "set_script_data");
		data.put("id", UUID.randomUUID().toString());
		data.put("script", "    ");
		data.put("breakpoints", Collections.emptyList());
		((CustomControl) getControl("editor")).setData(data);
	}

	/**
	 * Rebuilds the breakpoint grid and tries to keep the earlier selection. A row whose id matches
	 * the earlier selection always wins. Before such a match, the first row with the same program
	 * is chosen. For example, if the program matches at index 1 and the id at index 3, index 3
	 * ends up selected. With no match at all, the editor is cleared.
	 */
	private void showBreakpoints(Collection<Map<String, Object>> breakpoints) {
		String breakpointId = getSelectedBreakpointId();
		String selectedBreakpointId = breakpointId;
		String program = getSelectedProgram();
		DynamicObjectCollection entries = getView().getModel().getDataEntity()
				.getDynamicObjectCollection("breakpoints");
		entries.clear();
		int selected = -1;
		int index = 0;
		for (Map<String, Object> log : breakpoints) {
			DynamicObject item = entries.addNew();
			item.set("breakpoint_time", D.t(log.get("time")));
			item.set("breakpoint_thread", log.get("thread"));
			item.set("breakpoint_script", D.s(log.get("script_short")));
			item.set("breakpoint_script_tag", log.get("script_long"));
			item.set("breakpoint_line", log.get("line"));
			item.set("breakpointid", log.get("id"));
			item.set("program", log.get("program"));
			item.set("username", log.get("username"));
			item.set("host", log.get("host"));
			if (Objects.equals(log.get("id"), breakpointId)) {
				selected = index;
				selectedBreakpointId = breakpointId;
			} else if (selected < 0) {
				if (Objects.equals(log.get("program"), program)) {
					selectedBreakpointId = D.s(log.get("id"));
					selected = index;
				}
			}
			++index;
		}
		getView().getModel().getDataEntity(true).set("breakpoints", entries);
		getView().updateView("breakpoints");
		if (selected > -1) {
			((EntryGrid) getView().getControl("breakpoints")).selectRows(selected);
			showBreakpointInfo(selectedBreakpointId);
		} else {
			clearScriptBreakpoints();
		}
		// Colours only the username column: green when the row belongs to the current user, red
		// otherwise. Style rows follow the order of entries.
		AbstractGrid grid = (AbstractGrid) getView().getControl("breakpoints");
		List<CellStyle> csList = new ArrayList<>();
		int row = 0;
		String username = RequestContext.get().getUserName();
		for (DynamicObject item : entries) {
			CellStyle cs = new CellStyle();
			if (Objects.equals(username, item.get("username"))) {
				cs.setForeColor("green");
			} else {
				cs.setForeColor("red");
			}
			cs.setFieldKey("username");
			cs.setRow(row);
			csList.add(cs);
			row++;
		}
		grid.setCellStyle(csList);
	}

	/**
	 * Replaces all log rows with the polled set. log_data keeps the first 50 characters via
	 * StringUtil.trim, and log_data_tag keeps the full text for the click pane.
	 */
	private void showLogs(Collection<Map<String, Object>> logs) {
		DynamicObjectCollection entries = getView().getModel().getDataEntity().getDynamicObjectCollection("logs");
		entries.clear();
		for (Map<String, Object> log : logs) {
			DynamicObject item = entries.addNew();
			item.set("log_time", D.t(log.get("time")));
			item.set("log_thread", log.get("thread"));
			item.set("log_script", D.s(log.get("script_short")));
			item.set("log_script_tag", log.get("script_long"));
			item.set("log_script_line", log.get("line"));
			item.set("username1", log.get("username"));
			String data = D.s(log.get("data"));
			item.set("log_data_tag", data);
			item.set("log_data", StringUtil.trim(data, 50));
		}
		getView().getModel().getDataEntity(true).set("logs", entries);
		getView().updateView("logs");
	}

	private void clearHtmlControls() {
		((Html) getView().getControl("script")).setConent("<pre></pre>");
		((Html) getView().getControl("content")).setConent("<pre></pre>");
	}

	/**
	 * Enables the enable and disable buttons according to the cache's current state. When
	 * debugging is on, it also pushes the ignore_logs choice and starts the progress bar, which
	 * begins polling.
	 */
	private void setButtonsEnabled() {
		boolean enabled = ScriptDebugCache.isDebugEnabled();
		getView().setEnable(!enabled, "btn_enable_debug");
		getView().setEnable(enabled, "btn_disable_debug");
		if (enabled) {
			ScriptDebugCache.setLogsIgnored(D.x(getModel().getValue("ignore_logs")));
			((ProgressBar) getControl("progressor")).start();
		}
	}

	/**
	 * Expects info to hold a "lines" list for the script text and a "breakpoints" list, which is
	 * passed to the editor unchanged.
	 */
	private void setScriptBreakpoints(Map<String, Object> info) {
		List<?> breakpoints = (List<?>) info.get("breakpoints");
		List<?> lines = (List<?>) info.get("lines");
		Map<String, Object> data = new HashMap<>();
		data.put("cmd", "set_script_data");
		data.put("id", UUID.randomUUID().toString());
		data.put("script", join(lines));
		data.put("breakpoints", breakpoints);
		((CustomControl) getControl("editor")).setData(data);
	}

	/**
	 * Joins the items with CRLF and puts no separator after the last one. For example, ["a", "b"]
	 * becomes "a\r\nb", and an empty list gives an empty builder.
	 */
	private StringBuilder join(List<?> lines) {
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
		return script;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);

		String event = e.getEventName();
		if ("attach_breakpoint".equals(event) || "detach_breakpoint".equals(event)) {
			String breakpointId = getSelectedBreakpointId();
			if (breakpointId != null) {
				int line = D.i(e.getEventArgs());
				ScriptDebugSignal.setBreakpoint(breakpointId, line, "attach_breakpoint".equals(event));
			}
		}
	}

	/**
	 * Returns null unless exactly one breakpoint row is selected.
	 */
	private String getSelectedBreakpointId() {
		int[] rows = ((EntryGrid) getView().getControl("breakpoints")).getSelectRows();
		if (rows.length == 1) {
			return (String) getModel().getValue("breakpointid", rows[0]);
		} else {
			return null;
		}
	}

	private String getSelectedProgram() {
		int[] rows = ((EntryGrid) getView().getControl("breakpoints")).getSelectRows();
		if (rows.length == 1) {
			return (String) getModel().getValue("program", rows[0]);
		} else {
			return null;
		}
	}

	/**
	 * A null info from the cache clears the editor instead of showing a script.
	 */
	private void showBreakpointInfo(String breakpointid) {
		Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(breakpointid);
		if (info != null) {
			setScriptBreakpoints(info);
		} else {
			clearScriptBreakpoints();
		}
	}
}
