/*
 * Drives a script debugger page: enabling debugging through ScriptDebugCache starts the
 * "progressor" progress bar, and each onProgress tick polls the cache for logs and breakpoints
 * newer than timestamps kept in the page cache. Those results fill the "logs" and "breakpoints"
 * entry grids. Selecting a breakpoint loads its script lines and breakpoint marks into the custom
 * "editor" control, and the form's operations send resume, expression, breakpoint and cancel
 * signals through ScriptDebugSignal and SignalManager. The page-cache flag "debugging" gates
 * polling: "true" on enable, "false" on disable, so a tick that arrives after disabling does
 * nothing. saveTimestamps must run before polling starts so that the first poll asks for
 * everything since 0.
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
import kd.bos.form.control.CodeEdit;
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
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * Implements ProgresssListener so that registerListener can attach this form to the "progressor"
 * bar; every tick of that bar becomes a poll in onProgress.
 */
public class ScriptDebuggerV2FormPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The editor is given its read-only placeholder before debugging is enabled, so the
        // control has data even if enabling fails.
        initScriptEditor();

        // On success the timestamps go back to 0 so the first poll fetches all cached items, stale
        // grid rows are removed, and setButtonsEnabled starts the polling; on failure the form is
        // left as bound.
        if (enableDebug(this, D.x(getModel().getValue("debug_all")))) {
            saveTimestamps();
            clearEntries();
            setButtonsEnabled();
        }
    }

    /**
     * Sends the editor a non-editable, debug-mode configuration whose script is only a ready
     * message; real scripts arrive later through setScriptBreakpoints.
     */
    private void initScriptEditor() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("editable", Boolean.FALSE);
        data.put("debug", Boolean.TRUE);
        data.put("scene", "editor");
        data.put("script", "Debugger is ready.");

        CustomControl control = (CustomControl) getControl("editor");
        control.setData(data);
    }

    /**
     * Each collection is emptied and then set back on the data entity; the grids are not redrawn
     * here, so callers that need that call updateView themselves.
     */
    private void clearEntries() {
        DynamicObjectCollection dos = getView().getModel().getDataEntity().getDynamicObjectCollection("breakpoints");
        dos.clear();// 清空已有数据
        getView().getModel().getDataEntity(true).set("breakpoints", dos);
        
        dos = getView().getModel().getDataEntity().getDynamicObjectCollection("logs");
        dos.clear();// 清空已有数据
        getView().getModel().getDataEntity(true).set("logs", dos);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        Object op = e.getSource();
        if (op instanceof Donothing) {
            // Enabling happens before the operation runs; when the cache refuses, the operation is
            // cancelled so nothing after it proceeds. On success the debug_all warning is checked
            // right away.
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

    /**
     * Dispatches on the operation key after the operation has completed; the keys it does not list
     * fall through with no effect.
     */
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
            // Terminating a breakpoint reuses the expression channel, sending the fixed expression
            // "shut down" to the selected breakpoint instead of the text in the expr field.
            evalExpr("shut down");
        } else if ("clear_logs".equals(op)) {
            ScriptDebugCache.clearLogs();
        } else if ("terminate_script_test".equals(op)) {
            SignalManager.sendCancelSignal(RequestContext.get().getUserId());
        } else if ("terminate_all_debug".equals(op)) {
            // An empty user string means no one else needs warning, so termination happens at
            // once; otherwise the names are shown in a confirm box whose callback id
            // "terminate_all_debug" is matched in confirmCallBack.
            String users = ScriptDebugCache.getDebugUser();
            if (users.length() == 0) {
                this.terminateAllDebug();
            } else {
                String message = ResManager.loadKDString("“%s”正在调试，确定终止所有的调试吗？", "ScriptDebuggerFormPlugin_13", "isc-iscb-platform-formplugin");
                getView().showConfirm(String.format(message, users),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("terminate_all_debug", this));
            }
        }
    }

    /**
     * Marks all debugging as terminated in the shared cache and also sends a cancel signal for the
     * current user's own running script test, then reports that the request was sent.
     */
    private void terminateAllDebug() {
        ScriptDebugCache.terminateAllDebug();
        SignalManager.sendCancelSignal(RequestContext.get().getUserId());
        String message = ResManager.loadKDString("“终止全部调试”的指令已发送，请稍后查看任务执行进度。", "ScriptDebuggerFormPlugin_14", "isc-iscb-platform-formplugin");
        getView().showSuccessNotification(message, 5000);
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("terminate_all_debug".equals(e.getCallBackId())) {
            // Either OK or Yes counts as consent, so the termination runs whichever button set the
            // dialog used.
            if (e.getResult() == MessageBoxResult.OK || e.getResult() == MessageBoxResult.Yes) {
                terminateAllDebug();
            }
        }
    }

    /**
     * Needs exactly one selected breakpoint row; zero or several rows only produce an error
     * notification. The breakpoint id in that row is what ScriptDebugSignal.resume targets.
     */
    private void resume() {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("breakpoints");
        int[] rows = entryGrid.getSelectRows();

        if (rows.length != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。", "ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin"));
        } else {
            String id = (String) getModel().getValue("breakpointid", rows[0]);

            ScriptDebugSignal.resume(id);

            getView().showSuccessNotification(ResManager.loadKDString("断点继续执行命令已发送，请稍候...", "ScriptDebuggerFormPlugin_1", "isc-iscb-platform-formplugin"), 1);
        }
    }

    private void evalExpr(String command) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("breakpoints");
        int[] rows = entryGrid.getSelectRows();

        if (rows.length != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择且仅选择一个断点。", "ScriptDebuggerFormPlugin_0", "isc-iscb-platform-formplugin"));
        } else {
            String id = (String) getModel().getValue("breakpointid", rows[0]);
            // A non-null command takes priority over the expr field. The result is not returned
            // here; refreshExprResult reads it from the cache on a later poll.
            String expr = command != null ? command : D.s(getModel().getValue("expr"));

            ScriptDebugSignal.setExpr(id, expr);

            getView().showSuccessNotification(ResManager.loadKDString("表达式求值命令已发送，请稍候...", "ScriptDebuggerFormPlugin_2", "isc-iscb-platform-formplugin"), 2000);
        }
    }

    /**
     * Clears the shared debug state first, then resets this form.
     */
    private void disableDebug() {
        ScriptDebugCache.disableDebug();
        setFormStateOnDisabled();
    }

    private void setFormStateOnDisabled() {
        // The flag is set to "false" before anything else so that any onProgress tick still queued
        // returns immediately instead of refilling the grids.
        getPageCache().put("debugging", "false");

        clearEntries();
        clearHtmlControls();
        getView().updateView("tabap");
        ((ProgressBar) getControl("progressor")).stop();
        getModel().setValue("all_debuggers", "");

        getView().setEnable(Boolean.TRUE, new String[] { "btn_enable_debug" });
        getView().setEnable(Boolean.FALSE, new String[] { "btn_disable_debug" });
    }

    /**
     * Entry point for other forms; it never enables debugging of other users' tasks.
     */
    public static boolean enableDebug(AbstractFormPlugin form) {
        return enableDebug(form, false);
    }

    private static boolean enableDebug(AbstractFormPlugin form, boolean debug_all) {
        // The "debugging" flag is set to "true" before the cache is asked, so it reads "true" even
        // when enabling is refused.
        form.getPageCache().put("debugging", "true");
        return ScriptDebugCache.enableDebug(debug_all);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String property = e.getProperty().getName(); // 属性名称

        // 控制隐藏日志
        if ("ignore_logs".equals(property)) {
            // The checkbox is pushed to the cache as soon as it changes, not at the next poll.
            ScriptDebugCache.setLogsIgnored(D.x(getModel().getValue("ignore_logs")));
        } else if ("debug_all".equals(property)) {
            showDebugAllWarn();
        }
    }

    /**
     * Warns only when debug_all is set and the debug user text contains ", "; text without that
     * separator, including empty text, gives no warning.
     */
    private void showDebugAllWarn() {
        boolean debugAll = D.x(getModel().getValue("debug_all"));
        String debugUser = ScriptDebugCache.getDebugUser();

        if (debugAll && debugUser.contains(", ")) {
            String message = ResManager.loadKDString("“%s”正在调试，启用“调试其他用户任务”可能对其他用户的调试存在干扰，请谨慎操作。",
                "ScriptDebuggerFormPlugin_12", "isc-iscb-platform-formplugin");
            getView().showTipNotification(String.format(message, debugUser), 10000);
        }
    }

    /**
     * Wires four listeners: progress ticks to onProgress, tab switches, log row clicks and
     * breakpoint row clicks.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ((ProgressBar) getView().getControl("progressor")).addProgressListener(this);

        ((Tab) getView().getControl("tabap")).addTabSelectListener(new TabSelectListener() {// 绑定tab选中事件，切换会日志tab页时刷新定位
                    // Any tab switch blanks the script and data panes because they describe a row
                    // of the previous tab; on the log tab an empty row array removes the old log
                    // selection.
                    public void tabSelected(TabSelectEvent e) {
                        clearHtmlControls();
                        if ("tab_log".equals(e.getTabKey())) {
                            ((EntryGrid) getView().getControl("logs")).selectRows(new int[0], 0);
                        }
                    }
                });

        ((EntryGrid) getView().getControl("logs")).addRowClickListener(new RowClickEventListener() {
            // The grid shows short text while the full script and data are kept in the hidden tag
            // fields; both are escaped with Xml.escape so markup characters in them appear as text
            // inside the pre block.
            public void entryRowClick(RowClickEvent e) {
                int row = e.getRow();

                String script = (String) getModel().getValue("log_script_tag", row);
                ((Html) getView().getControl("script")).setConent(String.format("<pre>%s", ResManager.loadKDString("脚本：", "ScriptDebuggerFormPlugin_9", "isc-iscb-platform-formplugin")) + "\r\n\r\n" + String.format("%s</pre>", Xml.escape(script)));

                String content = (String) getModel().getValue("log_data_tag", row);
                ((Html) getView().getControl("content")).setConent(String.format("<pre>%s", ResManager.loadKDString("数据：", "ScriptDebuggerFormPlugin_10", "isc-iscb-platform-formplugin")) + "\r\n\r\n" + String.format("%s</pre>", Xml.escape(content)));
            }
        });

        ((EntryGrid) getView().getControl("breakpoints")).addRowClickListener(new RowClickEventListener() {
            // Blanks the panes first, then loads the script only when the clicked row holds a
            // breakpoint id.
            public void entryRowClick(RowClickEvent e) {
                ScriptDebuggerV2FormPlugin form = ScriptDebuggerV2FormPlugin.this;
                // 清空已有显示信息
                clearHtmlControls();

                String breakpointid = (String) form.getModel().getValue("breakpointid", e.getRow());
                if (breakpointid != null) {
                    showBreakpointInfo(breakpointid);
                }
            }
        });
    }

    /**
     * Runs once per progress tick and performs one full poll of the shared debug cache.
     */
    public void onProgress(ProgressEvent e) {
        // 如果调试已被关闭，不刷新，一般是调试已手动禁用后还有一个刷新事件过来
        if ("false".equals(getPageCache().get("debugging"))) {
            return;
        }

        // Enabling is requested again on each tick with the current debug_all value. A false
        // result means debugging was switched off elsewhere, and the form then shuts itself down.
        if (ScriptDebugCache.enableDebug(D.x(getModel().getValue("debug_all")))) {
            getModel().setValue("all_debuggers", ScriptDebugCache.getDebugUser());
            refreshLogs();
            refreshBreakpoints();
        } else {
            String killer = ScriptDebugCache.getDebugKiller();
            // The message is skipped when the user who ended debugging is the current user, since
            // they already know.
            if (!Objects.equals(killer, RequestContext.get().getUserName())) {
                String message = ResManager.loadKDString("“%s”终止了您的调试，如果您还需要继续调试，建议请与其联系后再重新开始。", "ScriptDebuggerFormPlugin_15", "isc-iscb-platform-formplugin");
                getView().showConfirm(String.format(message, killer), MessageBoxOptions.OK);
            }
            // After the local reset, a daemon task with a random id is submitted with the argument
            // 5 to call disableDebug on the cache again.
            setFormStateOnDisabled();
            ScheduleManager.submit(new DaemonTask() {
                private final String id = UUID.randomUUID().toString();

                public String getId() {
                    return id;
                }

                public void run() {
                    ScriptDebugCache.disableDebug();
                }
            }, 5);
        }
    }

    /**
     * The new timestamp is taken before the query, so anything added while the query runs is newer
     * than the stored value and is fetched again next time rather than lost. Example: the first
     * poll asks since 0 and stores the time it started, and the next poll asks only for items
     * after that.
     */
    private void refreshBreakpoints() {
        long newTs = System.currentTimeMillis();
        long oldTs = D.l(getPageCache().get("bkpTs"));

        Collection<Map<String,Object>> breakpoints = ScriptDebugCache.getBreakpoints(oldTs);
        // A null result means nothing changed, so the timestamp, the grid and the expression
        // result stay as they were.
        if (breakpoints != null) {
            getPageCache().put("bkpTs", String.valueOf(newTs));
            showBreakpoints(breakpoints);
            refreshExprResult();
        }
    }

    private void refreshLogs() {
        long newTs = System.currentTimeMillis();
        long oldTs = D.l(getPageCache().get("logsTs"));

        // Same timestamp scheme as refreshBreakpoints, but with its own key, "logsTs", so the two
        // lists advance independently.
        Collection<Map<String,Object>> logs = ScriptDebugCache.getDebugLogs(oldTs);
        if (logs != null) { // 有新日志
            getPageCache().put("logsTs", String.valueOf(newTs));
            showLogs(logs);
            // The rows were rebuilt, so the panes may show a log that is no longer selected and
            // are blanked.
            clearHtmlControls();
        }
    }

    private void saveTimestamps() {
        getPageCache().put("logsTs", "0");
        getPageCache().put("bkpTs", "0");
    }

    /**
     * Looks up the cached result for the selected breakpoint and the current expr text. A missing
     * result empties the result editor, so an old answer is not left beside a new expression.
     */
    private void refreshExprResult() {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("breakpoints");
        int[] rows = entryGrid.getSelectRows();

        if (rows.length != 1) {
            return;
        }

        String id = (String) getModel().getValue("breakpointid", rows[0]);
        String expr = D.s(getModel().getValue("expr"));

        if (expr != null) {
            String result = ScriptDebugCache.getExprResult(id, expr);

            CodeEdit codeEdit = (CodeEdit) this.getView().getControl("expr_result");
            if (result != null) {
                codeEdit.setText(result);
            } else {
                codeEdit.setText("");
            }
        }
    }

    /**
     * Sends a blank script with no breakpoints. A fresh random id is generated each time, so two
     * identical payloads still differ.
     */
    private void clearScriptBreakpoints() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "set_script_data");
        data.put("id", UUID.randomUUID().toString());
        data.put("script", "    ");
        data.put("breakpoints", Collections.emptyList());
        CustomControl control = (CustomControl) getControl("editor");
        control.setData(data);
    }

    /**
     * The selected id and program are read before the collection is cleared, because rebuilding
     * the rows drops the grid selection.
     */
    private void showBreakpoints(Collection<Map<String, Object>> breakpoints) {
        String breakpointId = getSelectedBreakpointId();
        String program = getSelectedProgram();
        String selectedBreakpointId = breakpointId;

        DynamicObjectCollection dos = getView().getModel().getDataEntity().getDynamicObjectCollection("breakpoints");
        dos.clear();// 清空已有数据
        int selected = -1;
        int index = 0;
        for (Map<String, Object> log : breakpoints) {
            DynamicObject item = dos.addNew();
            item.set("breakpoint_time", D.t(log.get("time")));
            item.set("breakpoint_thread", log.get("thread"));
            item.set("breakpoint_script", D.s(log.get("script_short")));
            item.set("breakpoint_script_tag", log.get("script_long"));
            item.set("breakpoint_line", log.get("line"));
            item.set("breakpointid", log.get("id"));
            item.set("program", log.get("program"));
            item.set("username", log.get("username"));
            item.set("host", log.get("host"));
            
            // An exact id match always wins, even over an earlier row chosen by program; the
            // program fallback takes only the first matching row. Example: with A of program P
            // selected and a new list [B(P), A(P)], B is first picked at index 0, then A overrides
            // it at index 1. If A is gone, B stays.
            if (Objects.equals(log.get("id"), breakpointId)) {
                selected = index;
                selectedBreakpointId = breakpointId;
            } else if (selected < 0 && Objects.equals(log.get("program"), program)) {
                selectedBreakpointId = D.s(log.get("id"));
                selected = index;
            }
            index++;
        }
        getView().getModel().getDataEntity(true).set("breakpoints", dos);
        getView().updateView("breakpoints");

        // With no row to select, the editor is blanked rather than left showing a script for a
        // breakpoint that is no longer listed.
        if (selected > -1) {
            ((EntryGrid) getView().getControl("breakpoints")).selectRows(selected);
            showBreakpointInfo(selectedBreakpointId);
        } else {
            clearScriptBreakpoints();
        }
        
        AbstractGrid grid = (AbstractGrid)getView().getControl("breakpoints");
        List<CellStyle> list = new ArrayList<CellStyle>();
        int row = 0;
        String username = RequestContext.get().getUserName();
        // Row styles follow the collection order just rebuilt: the username cell is green for the
        // current user's breakpoints and red for everyone else's.
        for (DynamicObject o : dos) {
            CellStyle cs = new CellStyle();
            if (Objects.equals(username, o.get("username"))) {
                cs.setForeColor("green");
            } else {
                cs.setForeColor("red");
            }
            cs.setFieldKey("username");
            cs.setRow(row);
            list.add(cs);
            row++;
        }
        grid.setCellStyle(list);
    }

    /**
     * Replaces every log row with the latest snapshot; the full data goes to log_data_tag and a
     * form shortened by StringUtil.trim(…, 50) goes to the visible column.
     */
    private void showLogs(Collection<Map<String, Object>> logs) {
        DynamicObjectCollection dos = getView().getModel().getDataEntity().getDynamicObjectCollection("logs");
        dos.clear();// 清空已有数据
        for (Map<String, Object> log : logs) {
            DynamicObject item = dos.addNew();
            item.set("log_time", D.t(log.get("time")));
            item.set("log_thread", log.get("thread"));
            item.set("log_script", D.s(log.get("script_short")));
            item.set("log_script_tag", log.get("script_long"));
            item.set("log_script_line", log.get("line"));
            item.set("username1", log.get("username"));

            String logData = D.s(log.get("data"));
            item.set("log_data_tag", logData);
            item.set("log_data", StringUtil.trim(logData, 50));
        }
        getView().getModel().getDataEntity(true).set("logs", dos);
        getView().updateView("logs");
    }

    /**
     * Resets both panes to an empty pre block rather than leaving them null.
     */
    private void clearHtmlControls() {
        ((Html) getView().getControl("script")).setConent("<pre></pre>");
        ((Html) getView().getControl("content")).setConent("<pre></pre>");
    }

    /**
     * Buttons follow the real cache state, not the result of the last request. When debugging is
     * on, the ignore_logs checkbox is re-sent and the progress bar started, which begins polling.
     */
    private void setButtonsEnabled() {
        boolean enabled = ScriptDebugCache.isDebugEnabled();

        getView().setEnable(Boolean.valueOf(!enabled), new String[] { "btn_enable_debug" });
        getView().setEnable(Boolean.valueOf(enabled), new String[] { "btn_disable_debug" });
        if (enabled) {
            ScriptDebugCache.setLogsIgnored(D.x(getModel().getValue("ignore_logs")));
            ((ProgressBar) getControl("progressor")).start();
        }
    }

    /**
     * Uses the "lines" and "breakpoints" entries of the breakpoint info; the lines are joined into
     * one script and sent together with the breakpoint list under a fresh random id.
     */
    private void setScriptBreakpoints(Map<String, Object> info) {
        List<?> breakpoints = (List<?>)info.get("breakpoints");
        List<?> lines = (List<?>)info.get("lines");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("cmd", "set_script_data");
        data.put("id", UUID.randomUUID().toString());
        data.put("script", join(lines));
        data.put("breakpoints", breakpoints);
        CustomControl control = (CustomControl) getControl("editor");
        control.setData(data);
    }

    /**
     * Joins with CRLF only between items. Example: ["a","b","c"] gives "a\r\nb\r\nc"; an empty
     * list gives an empty builder.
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

    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        String event = e.getEventName();
        // Handles line toggles from the editor. They are ignored unless exactly one breakpoint row
        // is selected; the JSON args supply "line", and the flag is true for attach and false for
        // detach.
        if ("attach_breakpoint".equals(event) || "detach_breakpoint".equals(event)) {
            String breakpointId = getSelectedBreakpointId();
            if (breakpointId != null) {
                Map<?, ?> args = (Map<?, ?>) Json.toObject(e.getEventArgs());
                int line = D.i(args.get("line"));
                ScriptDebugSignal.setBreakpoint(breakpointId, line, "attach_breakpoint".equals(event));
            }
        }
    }

    /**
     * Returns null unless exactly one row is selected, so callers treat no selection and several
     * selections the same way.
     */
    private String getSelectedBreakpointId() {
        int[] rows = ((EntryGrid) getView().getControl("breakpoints")).getSelectRows();
        if (rows.length != 1) {
            return null;
        }
        return (String) getModel().getValue("breakpointid", rows[0]);
    }

    /**
     * Same single-selection rule as getSelectedBreakpointId, but reads the program column, which
     * showBreakpoints uses as its fallback match.
     */
    private String getSelectedProgram() {
        int[] rows = ((EntryGrid) getView().getControl("breakpoints")).getSelectRows();
        if (rows.length != 1) {
            return null;
        }
        return (String) getModel().getValue("program", rows[0]);
    }

    /**
     * Missing details in the cache blank the editor instead of leaving the previous breakpoint's
     * script visible.
     */
    private void showBreakpointInfo(String breakpointid) {
        Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(breakpointid);
        if (info != null) {
            setScriptBreakpoints(info);
        } else { // 没有拿到断点详细数据
            clearScriptBreakpoints();
        }
    }

}
