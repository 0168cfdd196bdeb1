/*
 * Runs step-through debugging of a service flow from its diagram editor form. A "debug" operation
 * is checked and confirmed, then debugging is switched on and a flow instance is started, either
 * directly or after a parameter or event form closes; the new instance id is kept in the page
 * cache as "insId". While debugging, the "progressor" progress bar calls onProgress, which polls
 * ScriptDebugCache for breakpoints newer than the "bkpTs" timestamp and sends each update to the
 * "editor" custom control as a {cmd, uuid, info} map. Editor actions arrive through customEvent.
 * Page-cache keys carry state between requests, and exiting debug mode clears most of them.
 */
package kd.isc.iscb.formplugin.sf;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.log.SchemaEncryptDataUtil;
import kd.isc.iscb.formplugin.util.DebugUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MetaTypeChecker;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Implements ProgresssListener so that each tick of the form's progress bar can poll for new
 * breakpoints while a debug session runs.
 */
public class ServiceFlowEditorV2DebugFormPlugin extends AbstractFormPlugin implements Const, ProgresssListener {

    /**
     * Command and event names shared with the editor control; customEvent and afterDoOperation
     * compare incoming names against these strings.
     */
    public static final String CMD_DEBUG = "debug";
    public static final String CMD_EXIT_DEBUG = "exit_debug";
    public static final String CMD_START_DEBUG = "start_debug";
    private static final String CMD_NEXT_STEP = "next_step";
    public static final String DEBUG_NODE_DATA = "debug_data";
    public static final String DEBUG_VIEW_VALUE = "debug_view_value";
    public static final String CLICK_THREAD_ROW = "click_thread_row";
    public static final String VIEW_LOG = "view_log";
    public static final String ATTACH_BREAKPOINT = "attach_breakpoint";
    public static final String DETACH_BREAKPOINT = "detach_breakpoint";

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        if ("fetch_flow_input_params".equals(action)) {
            parseAndStartFlow(data);
        } else if ("script_debug".equals(action)) {
            handleScriptCallback();
        } else if ("execute_event".equals(action)) {
            executeEvent(data);
        }
    }

    /**
     * Runs after the script debug page closes. Removing "pageId" makes handleNextStepDebug resume
     * through ScriptDebugSignal instead of the closed page. Restarting the progress bar resumes
     * the polling that showBreakpoints stopped before the page opened. With a selected breakpoint,
     * its info is redrawn as a ServiceFlow task; with none, the editor gets the reset payload.
     */
    private void handleScriptCallback() {
        String breakpointId = DebugUtil.getSelectedBreakpointId(this.getView());
        this.getView().getPageCache().remove("pageId");
        ((ProgressBar)this.getControl("progressor")).start();
        if (breakpointId != null) {
            refreshBreakpointsInfo(breakpointId, "ServiceFlow");
        } else {
            Map<String, Object> returnData = this.getResetData();
            this.returnDataToCustomControl("refresh_breakpoints", returnData);
        }
    }

    /**
     * Handles what the event parameter form returns. A map holding the exit_debug key leaves debug
     * mode. A map whose status is "success" means the flow was submitted: its procInstId becomes
     * "insId", which lets checkProcessStatus start tracking the instance. Any other value is
     * ignored without a message.
     */
    private void executeEvent(final Object data) {
        if (data instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>)data;
            if (map.containsKey(CMD_EXIT_DEBUG)) {
                this.handleExitDebug();
                return;
            } else if (StringUtil.equals("success", D.s(map.get("status")))) {
                final Object procInstId = map.get("procInstId");
                this.getView().getPageCache().put("insId", D.s(procInstId));
                // The released flow id goes into the show parameter's custom params, and
                // cacheFormShowParameter is needed so the change survives into later requests.
                this.getView().getFormShowParameter().getCustomParams().put("released_id", D.s(map.get("released_id")));
                this.getView().cacheFormShowParameter();
                this.getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行。", "ServiceFlowListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Handles what the manual parameter form returns. Either the plain string "exit_debug" or a
     * map with the exit_debug key ends debugging. Any other map must carry "flow_id" and a
     * "values" list, whose entries become the positional start arguments. Values that are neither
     * of these are ignored.
     */
    private void parseAndStartFlow(Object returnData) {
        final Map<String, Object> m;
        if (StringUtil.equals(D.s(returnData), "exit_debug")) {
            this.handleExitDebug();
            return;
        } else if (returnData instanceof Map) {
            m = (Map<String, Object>)returnData;
            if (m.containsKey(CMD_EXIT_DEBUG)) {
                this.handleExitDebug();
                return;
            }
            final long flowId = D.l(m.get("flow_id"));
            final List<Object> values = (List<Object>)m.get("values");
            final IFormView view = this.getView();
            // The view and page cache are held in final locals because the anonymous TraceTask
            // below uses them.
            final IPageCache pageCache = this.getView().getPageCache();
            try {
                // The start runs under TraceStack with Caller.Front. Any exception it throws is
                // caught below and shown as an error, and the success notification is then
                // skipped.
                TraceStack.trace(Caller.Front, new TraceTask() {
                    @Override
                    public void run() {
                        final Map<String, Object> properties = new HashMap<String, Object>();
                        // Only the "#DEBUG" entry is passed on as a start property;
                        // setManualParams put the debug mode name there.
                        properties.put("#DEBUG", m.get("#DEBUG"));
                        final long insId = ServiceFlowEngine.createAndStart(flowId, values.toArray(), new HashMap<String, Object>(), properties);
                        pageCache.put("insId", D.s(insId));
                        // Reloads the new process instance to read the id of the released flow it
                        // actually runs, which is then stored as "released_id".
                        final DynamicObject proc = BusinessDataServiceHelper.loadSingle(insId, "isc_sf_proc_inst", "flow");
                        view.getFormShowParameter().getCustomParams().put("released_id", D.s(proc.get("flow_id")));
                        view.cacheFormShowParameter();
                    }
                });
                // The success notification stays on screen for 5000 ms.
                this.getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行。", "ServiceFlowListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(5000));
            } catch (final Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    /**
     * Copies type information from a variable's "define" attribute map into a parameter row. The
     * category is lower-cased and stored twice, as "class_type" and as "category". When define is
     * not a map, the row keeps only what the caller adds.
     */
    private void setVarType(final Map<String, Object> m, final Variable var) {
        final Object define = var.getAttribute("define");
        if (define instanceof Map) {
            final String category = D.s(((Map)define).get("category")).toLowerCase();
            m.put("class_type", category);
            m.put("type", D.s(((Map)define).get("type")));
            m.put("category", category);
            m.put("is_array", ((Map)define).get("is_array"));
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final boolean editable = this.isEditable();
        if (editable) {
            this.setToolbarButtonsVisibility(true);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        final String callBackId = event.getCallBackId();
        final MessageBoxResult result = event.getResult();
        try {
            if ("execute_flow".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
                this.handleDebugOperation();
            }
        } catch (final Exception ef) {
            FormOpener.showErrorMessage(this.getView(), ef);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final Object op = args.getSource();
        if (!(op instanceof Donothing)) {
            return;
        }
        if ("debug".equals(((Donothing)op).getOperateKey())) {
            if (isMessageType()) {
                this.getView().showTipNotification(ResManager.loadKDString("启动方式为消息启动的服务流程不支持调试。", "ServiceFlowListPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            } else if (this.hasSubFlow()) {
                this.getView().showTipNotification(ResManager.loadKDString("流程图中包含子流程，不支持调试。", "ServiceFlowListPlugin_35", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            } else if (this.hasBlockOrLoop()) {
                this.getView().showTipNotification(ResManager.loadKDString("流程图中包含节点块或循环块，不支持调试。", "ServiceFlowListPlugin_36", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            if (!verifyFlowStatus(args)) {
                return;
            }
            // The flow is not started here; the confirmation callback id hands control to
            // confirmCallBack.
            final ConfirmCallBackListener executeFlow = new ConfirmCallBackListener("execute_flow");
            this.getView().showConfirm(ResManager.loadKDString("即将启动选定的服务流程，确定继续吗？", "ServiceFlowListPlugin_18", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    executeFlow);
        }
    }

    /**
     * Parses the cached define JSON on every call, so hasBlockOrLoop may parse it twice. Only
     * values of the top-level "nodes" map are checked, and values that are not maps are skipped;
     * nodes nested inside a block's subNode are not searched, unlike in findNodeDeep.
     */
    private boolean containsNodeType(String type) {
        Map<String, Object> define = (Map<String, Object>)Json.toObject(Util.getDefineStringFromCache(this));
        final Map<String, Object> nodes = (Map<String, Object>)define.get("nodes");
        for (Object value : nodes.values()) {
            if (value instanceof Map) {
                Map<String, Object> node = (Map<String, Object>)value;
                if (StringUtil.equals(type, D.s(node.get("type")))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasBlockOrLoop() {
        return containsNodeType("Block") || containsNodeType("LoopBlock");
    }

    private boolean hasSubFlow() {
        return containsNodeType("SubFlow");
    }

    /**
     * Reads the init_mode column of the flow named by the "flow" show parameter; the value
     * "MESSAGE" marks a flow started by messages, which cannot be debugged.
     */
    private boolean isMessageType() {
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flow");
        DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "init_mode",
                QFilterUtil.builder().put("id", "=", D.l(flowId)).build());
        Object flowType = flow.get("init_mode");
        return StringUtil.equals("MESSAGE", D.s(flowType));
    }

    /**
     * Used when the clicked thread does not belong to the open flow: it shows a tip, redraws the
     * breakpoints grid and clears the editor's current thread, leaving the other editor fields
     * unchanged.
     */
    private void clearMismatchedTask() {
        this.getView().showTipNotification(ResManager.loadKDString("当前选择的调试任务和打开的流程不一致，请重新选择。", "ServiceFlowListPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
        this.getView().updateView("breakpoints");
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("currentThread", Collections.emptyMap());
        this.returnDataToCustomControl("refresh_breakpoints", returnData);
    }

    /**
     * Without a "flow" show parameter the check passes. Otherwise the flow is rejected when enable
     * is not "1" or is_released reads "false". For example, enable "0" with is_released "true"
     * shows the tip, cancels the operation and returns false.
     */
    private boolean verifyFlowStatus(BeforeDoOperationEventArgs args) {
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flow");
        if (flowId != null) {
            final DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "is_released, enable", new QFilter[] {new QFilter("id", "=", flowId)});
            Object enable = flow.get("enable");
            Object isReleased = flow.get("is_released");
            if (!StringUtil.equals("1", D.s(enable)) || StringUtil.equals("false", D.s(isReleased))) {
                this.getView().showTipNotification(ResManager.loadKDString("流程未发布或已禁用，请发布并启用后再试。", "ServiceFlowListPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String op = e.getOperateKey();
        if ("exit_debug".equals(op)) {
            this.handleExitDebug();
        } else if ("start_debug".equals(op)) {
            this.returnDataToCustomControl("start_debug", null);
        } else if ("clear_entries".equals(op)) {
            final Map<String, Object> returnData = this.getResetData();
            this.returnDataToCustomControl("refresh_breakpoints", returnData);
        } else if ("return_debug_data".equals(op)) {
            setScriptDebugTask();
        } else if ("script_debug_exception".equals(op)) {
            handleScriptError();
        }
    }

    /**
     * Ends the session view after a script error. The threads, debug_exception and executed
     * entries are taken from the cached JSON, the breakpoints, current node and current thread are
     * cleared, and end "true" marks the session as finished for the editor.
     */
    private void handleScriptError() {
        final String debugData = getView().getPageCache().get("completed_debug_data");
        final Map<String, Object> data = (Map<String, Object>)JSON.parseObject(debugData, Map.class);
        final List<Map<String, Object>> debugTasks = (List<Map<String, Object>>)data.get("threads");
        final Map<String, Object> log = (Map<String, Object>)data.get("debug_exception");
        final Map<String, Object> errorPassedPaths = (Map<String, Object>)data.get("executed");
        final Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("breakpoints", Collections.emptyList());
        returnData.put("currentNode", Collections.emptyMap());
        returnData.put("threads", debugTasks);
        returnData.put("currentThread", Collections.emptyMap());
        returnData.put("debug_exception", log);
        returnData.put("executed", errorPassedPaths);
        returnData.put("end", "true");
        this.returnDataToCustomControl("refresh_breakpoints", returnData);
    }

    /**
     * Sends only the threads list from the cached script debug JSON, so the editor updates its
     * task list and keeps its other fields.
     */
    private void setScriptDebugTask() {
        final String debugData = getView().getPageCache().get("script_debug_data");
        final Map<String, Object> data = (Map<String, Object>)JSON.parseObject(debugData, Map.class);
        final List<Map<String, Object>> debugTasks = (List<Map<String, Object>>)data.get("threads");
        final Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("threads", debugTasks);
        this.returnDataToCustomControl("refresh_breakpoints", returnData);
    }

    /**
     * The order matters. Debug mode is turned on first. bkpTs "0" makes the first poll fetch every
     * breakpoint since time 0, and removing the old insId makes checkProcessStatus skip polling
     * until the new instance id is stored. If startDebug throws, handleDebug is not reached and
     * the toolbar stays in normal mode.
     */
    private void handleDebugOperation() {
        if (enableDebug(this)) {
            this.getPageCache().put("bkpTs", "0");
            this.getPageCache().remove("insId");
            this.setButtonsEnabled();
            this.startDebug();
            this.handleDebug();
        }
    }

    /**
     * Sets the page's "debugging" flag before asking ScriptDebugCache to enable debugging. The
     * flag stays "true" even when that call returns false.
     */
    private static boolean enableDebug(final AbstractFormPlugin form) {
        form.getPageCache().put("debugging", "true");
        return ScriptDebugCache.enableDebug(false);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        ((ProgressBar)this.getView().getControl("progressor")).addProgressListener((ProgresssListener)this);
    }

    /**
     * Skips polling only when the "debugging" flag is exactly "false"; a missing flag does not
     * skip it. Polling also requires ScriptDebugCache.enableDebug(false) to return true.
     */
    public void onProgress(final ProgressEvent progressEvent) {
        if ("false".equals(this.getPageCache().get("debugging"))) {
            return;
        }
        if (ScriptDebugCache.enableDebug(false)) {
            this.refreshBreakpoints();
        }
    }

    /**
     * newTs is taken before the fetch, so breakpoints that arrive during this poll are fetched
     * again by the next one. bkpTs advances only when a non-null collection comes back. For
     * example, the first poll after handleDebugOperation calls getBreakpoints(0).
     * checkProcessStatus runs first and ends the poll when there is no instance yet or the
     * instance has stopped.
     */
    private void refreshBreakpoints() {
        final long newTs = System.currentTimeMillis();
        final long oldTs = D.l(this.getPageCache().get("bkpTs"));
        final Collection<Map<String, Object>> breakpoints = ScriptDebugCache.getBreakpoints(oldTs);
        if (this.checkProcessStatus(breakpoints)) {
            return;
        }
        if (breakpoints != null) {
            this.getPageCache().put("bkpTs", String.valueOf(newTs));
            this.showBreakpoints(breakpoints);
            this.refreshViewValue();
        }
    }

    /**
     * The triple from DebugUtil.processBreakpoints drives the result. A second element greater
     * than -1 is the grid row that gets selected; its first and third elements give the debug
     * type, and the third is also the breakpoint id that is redrawn. A LifeScript stop halts
     * polling and opens the script debug page, and handleScriptCallback restarts polling when that
     * page closes.
     */
    private void showBreakpoints(Collection<Map<String, Object>> breakpoints) {
        final IFormView view = this.getView();
        final String breakpointId = DebugUtil.getSelectedBreakpointId(view);
        final String program = DebugUtil.getSelectedProgram(view);
        Triple<DynamicObjectCollection, Integer, String> result = DebugUtil.processBreakpoints(breakpoints, breakpointId, program, view);
        if (result.getB() > -1) {
            ((EntryGrid)this.getView().getControl("breakpoints")).selectRows((int)((Triple)result).getB());
            final String debugType = DebugUtil.findDebugType(result.getA(), result.getC());
            refreshBreakpointsInfo(result.getC(), debugType);
            if ("LifeScript".equals(debugType)) {
                ((ProgressBar)this.getControl("progressor")).stop();
                openScriptDebug();
            }
        } else {
            // "isEnd" was set by refreshBreakpointsInfo when the current node was an End node;
            // once no breakpoint row is selected after that, the session closes instead of
            // resetting.
            if ("true".equals(this.getView().getPageCache().get("isEnd"))) {
                this.closeDebugging();
                return;
            }
            this.getView().updateView("breakpoints");
            Map<String, Object> returnData = this.getResetData();
            this.returnDataToCustomControl("refresh_breakpoints", returnData);
        }
    }

    /**
     * Stops the progress bar, disables debugging and clears state like handleExitDebug, but leaves
     * the toolbar in debug mode and sends end "true" so the editor shows a finished run.
     */
    private void closeDebugging() {
        this.cleanupDebugResources();
        Map<String, Object> returnData = this.getResetData();
        returnData.put("end", "true");
        this.returnDataToCustomControl("refresh_breakpoints", returnData);
    }

    /**
     * Returning true tells refreshBreakpoints to skip this poll. That happens when "insId" reads
     * as 0, which is the case while no instance has started, or when the instance state is Failed,
     * Interrupted, Ignored or Terminated. In those end states polling stops and the editor gets
     * the error-task payload. Complete and running states return false.
     */
    private boolean checkProcessStatus(Collection<Map<String, Object>> breakpoints) {
        long insId = D.l(getView().getPageCache().get("insId"));
        if (insId == 0L) {
            return true;
        }
        DynamicObject proc = QueryServiceHelper.queryOne("isc_sf_proc_inst", "state",
                QFilterUtil.builder().put("id", "=", insId).build());
        String state = D.s(proc.get("state"));
        if ("Failed".equals(state) || "Interrupted".equals(state) || "Ignored".equals(state) || "Terminated".equals(state)) {
            ((ProgressBar)this.getControl("progressor")).stop();
            DebugUtil.loadLatestDebugTasks(breakpoints, this.getView());
            Map<String, Object> returnData = DebugUtil.refreshErrorTask(insId, this.getView());
            this.returnDataToCustomControl("refresh_breakpoints", returnData);
            return true;
        }
        return false;
    }

    /**
     * Each script debug page gets a fresh id: a random UUID with its dashes removed, 32
     * characters. The id is stored both in the page cache, where handleNextStepDebug reads it, and
     * in the "script_pageid" field of the model.
     */
    private void openScriptDebug() {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "isc_service_flow_debug");
        params.put("callback", "script_debug");
        final String pageId = UUID.randomUUID().toString().replace("-", "");
        getView().getPageCache().put("pageId", pageId);
        params.put("pageId", pageId);
        Util.flowDebugInsertScript(this, params);
        getModel().setValue("script_pageid", pageId);
    }

    /**
     * Builds the payload that clears the editor's breakpoints, current node and current thread,
     * while keeping the thread list read from the grid.
     */
    private Map<String, Object> getResetData() {
        List<Map<String, Object>> debugTasks = extractDebugTasksInfo();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("breakpoints", Collections.emptyList());
        returnData.put("currentNode", Collections.emptyMap());
        returnData.put("threads", debugTasks);
        returnData.put("currentThread", Collections.emptyMap());
        return returnData;
    }

    /**
     * Runs only after handleViewValue has set "click_view_value" to "true" and stored "expr". Both
     * keys are removed before the result is read, so one click opens the value window at most
     * once. The result is cut to getShowVarLimitSize characters.
     */
    private void refreshViewValue() {
        String isViewValue = getView().getPageCache().get("click_view_value");
        if (!"true".equals(isViewValue)) {
            return;
        }
        final String breakPointId = DebugUtil.getSelectedBreakpointId(this.getView());
        final String expr = this.getView().getPageCache().get("expr");
        this.getView().getPageCache().remove("click_view_value");
        this.getView().getPageCache().remove("expr");
        final Map<String, Object> params = new HashMap<String, Object>();
        final String result = subStr(ScriptDebugCache.getExprResult(breakPointId, expr), getShowVarLimitSize());
        params.put("json", result);
        final String title = ResManager.loadKDString("变量 %s", "FlowVariableListPlugin_2", "isc-iscb-platform-formplugin", new Object[] {expr});
        FormOpener.showForm(this, "isc_json_show", title, params, null);
    }

    /**
     * Returns without an update when the cache holds no info for the breakpoint. Otherwise it
     * sends one refresh built from the info: the script, the executed path, the current node, the
     * variables and the grid's thread list.
     */
    private void refreshBreakpointsInfo(String breakpointId, String debugType) {
        Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(breakpointId);
        if (info == null) {
            return;
        }
        List<Map<String, Object>> allBreakpoints = (List<Map<String, Object>>)info.get("breakpoints");
        List<Map<String, Object>> lines = (List<Map<String, Object>>)info.get("lines");
        // Lines are joined with "\r\n"; findNodeId splits on "\n" and trims each line, which
        // removes the leftover "\r".
        String script = join(lines);
        HashMap<String, Object> passedPaths = getPassedPaths(info);
        Map<String, Object> currentNodeInfo = buildCurrentNodeInfo(allBreakpoints, script, debugType);
        HashMap<String, Object> variables = getVariables(info);
        final Map<String, Object> returnData = new HashMap<String, Object>();
        // Marks that the flow has reached its End node, so the next poll in showBreakpoints that
        // finds no selected row closes the session.
        if (StringUtil.equals(D.s(currentNodeInfo.get("type")), "End")) {
            this.getView().getPageCache().put("isEnd", "true");
        }
        ArrayList<Map<String, Object>> refreshBreakPoints = getRefreshBreakPoints(script, allBreakpoints);
        List<Map<String, Object>> debugTasks = extractDebugTasksInfo();
        returnData.put("breakpoints", refreshBreakPoints);
        returnData.put("currentNode", currentNodeInfo);
        returnData.put("threads", debugTasks);
        returnData.put("executed", passedPaths);
        returnData.put("variables", variables);
        this.returnDataToCustomControl("refresh_breakpoints", returnData);
    }

    /**
     * Returns the "vars" map of the breakpoint meta as it is, to be sent as the editor's
     * variables.
     */
    private HashMap<String, Object> getVariables(Map<String, Object> info) {
        Map<String, Object> meta = (Map<String, Object>)info.get("meta");
        return (HashMap<String, Object>)meta.get("vars");
    }

    /**
     * Returns null when the breakpoint meta has no "properties"; the "executed" entry sent to the
     * editor is then null. Otherwise only the "acts" and "trans" maps are copied.
     */
    private HashMap<String, Object> getPassedPaths(Map<String, Object> info) {
        final Map<String, Object> meta = (HashMap<String, Object>)info.get("meta");
        final Map<String, Object> properties = (Map<String, Object>)meta.get("properties");
        if (properties == null) {
            return null;
        }
        final HashMap<String, Object> params = new HashMap<String, Object>();
        final Map<String, Object> acts = (Map<String, Object>)properties.get("acts");
        params.put("acts", acts);
        final Map<String, Object> trans = (Map<String, Object>)properties.get("trans");
        params.put("trans", trans);
        return params;
    }

    /**
     * Copies nine fields from each row of the breakpoints grid into a thread map.
     */
    private List<Map<String, Object>> extractDebugTasksInfo() {
        final DynamicObjectCollection debugTask = getModel().getDataEntity(true).getDynamicObjectCollection("breakpoints");
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (DynamicObject task : debugTask) {
            Map<String, Object> thread = new HashMap<>();
            thread.put("username", task.get("username"));
            thread.put("breakpoint_time", task.get("breakpoint_time"));
            thread.put("breakpoint_thread", task.get("breakpoint_thread"));
            thread.put("breakpoint_script", task.get("breakpoint_script"));
            thread.put("breakpoint_line", task.get("breakpoint_line"));
            thread.put("breakpointid", task.get("breakpointid"));
            thread.put("host", task.get("host"));
            thread.put("program", task.get("program"));
            thread.put("debug_type", task.get("debug_type"));
            tasks.add(thread);
        }
        // Sorts newest first: a stop at 10:05 comes before one at 10:01, because time2 is compared
        // to time1.
        tasks.sort((t1, t2) -> {
            Timestamp time1 = D.t(t1.get("breakpoint_time"));
            Timestamp time2 = D.t(t2.get("breakpoint_time"));
            return time2.compareTo(time1);
        });
        return tasks;
    }

    /**
     * Puts "\r\n" between lines and none after the last one; an empty list gives an empty string.
     */
    private String join(final List<?> lines) {
        final StringBuilder script = new StringBuilder();
        boolean first = true;
        for (final Object line : lines) {
            if (first) {
                first = false;
            } else {
                script.append("\r\n");
            }
            script.append(line);
        }
        return script.toString();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (Boolean.TRUE.equals(customParams.get("from_node_debug"))) {
            final Map define = this.loadDefine();
            setFocusNodeInfo(define);
            final boolean editable = this.isEditable();
            Util.setEditorData(this, define, editable);
            this.getPageCache().put("flow_start_save_process", "def");
            if (Util.saveDefineToCache(this, define)) {
                this.getView().invokeOperation("debug");
            }
        }
    }

    private void setFocusNodeInfo(Map define) {
        // Copies the "$tag" show parameter into the define; the entry is null when the parameter
        // is absent.
        String tag = (String)this.getView().getFormShowParameter().getCustomParam("$tag");
        define.put("$tag", tag);
    }

    /**
     * A "diagram" show parameter takes precedence. Otherwise the flow's define_json_tag is used,
     * and when that is null the default diagram for the flow's init_mode is parsed instead.
     */
    private Map loadDefine() {
        final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        final Map diagram = (Map)params.get("diagram");
        if (diagram != null) {
            return diagram;
        }
        final DynamicObject flow = loadFlow();
        String define = D.s((Object)flow.getString("define_json_tag"));
        if (define == null) {
            final String initMode = flow.getString("init_mode");
            define = FlowStarter.Type.valueOf(initMode).defaultDiagram();
        }
        return (Map)Json.toObject((Object)define);
    }

    /**
     * Loads the flow by the "flow" id and the "ENTITY" entity name, both taken from the show
     * parameters.
     */
    private DynamicObject loadFlow() {
        final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        final Object id = params.get("flow");
        final String entity = (String)params.get("ENTITY");
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        if (!(Script.parseJson(e.getEventArgs()) instanceof Map)) {
            return;
        }
        Map<String, Object> args = (Map<String, Object>)Script.parseJson(e.getEventArgs());
        if (ATTACH_BREAKPOINT.equals(event) || DETACH_BREAKPOINT.equals(event)) {
            handleBreakpointEvent(event, args);
        } else if (CMD_START_DEBUG.equals(event)) {
            handleStartDebug(args);
        } else if (CMD_NEXT_STEP.equals(event)) {
            handleNextStepDebug();
        } else if (DEBUG_VIEW_VALUE.equals(event)) {
            handleViewValue(args);
        } else if (CLICK_THREAD_ROW.equals(event)) {
            handleThreadRowClick(args);
        } else if (VIEW_LOG.equals(event)) {
            handleViewLog();
        }
    }

    /**
     * Reads the content of one ERROR log for the current instance. With no such log the editor
     * gets an empty map without a "log" entry.
     */
    private void handleViewLog() {
        final QFilter filter = new QFilter("proc_inst", "=", D.l(getView().getPageCache().get("insId"))).and("type", "=", "ERROR");
        final DynamicObject log = QueryServiceHelper.queryOne("isc_sf_proc_log", "content_tag", new QFilter[] {filter});
        final Map<String, Object> data = new HashMap<String, Object>();
        if (log != null) {
            final String content = D.s(log.get("content_tag"));
            data.put("log", content);
        }
        this.returnDataToCustomControl("view_log", data);
    }

    /**
     * The clicked thread is first checked against the open flow. A matching grid row is found by
     * breakpoint_thread; its "seq" is 1-based while selectRows is 0-based, so seq 3 selects row 2.
     * A LifeScript row opens the script debug page, and a ServiceFlow row clears "pageId",
     * restarts polling and redraws. A null breakpoint id or debug type ends the handling.
     */
    private void handleThreadRowClick(final Map<String, Object> args) {
        if (args == null || args.isEmpty()) {
            return;
        }
        String breakpointThread = D.s(args.get("breakpoint_thread"));
        if (!isCurrentDebugTask(args)) {
            clearMismatchedTask();
        } else {
            String breakpointId = D.s(args.get("breakpointid"));
            String debugType = D.s(args.get("debug_type"));
            if (breakpointId == null || debugType == null) return;
            DynamicObjectCollection debugTask = getModel().getDataEntity(true).getDynamicObjectCollection("breakpoints");
            for (DynamicObject obj : debugTask) {
                if (obj.get("breakpoint_thread").equals(breakpointThread)) {
                    ((EntryGrid) this.getView().getControl("breakpoints"))
                            .selectRows(D.i(obj.get("seq")) - 1);
                    if ("LifeScript".equals(debugType)) {
                        refreshBreakpointsInfo(breakpointId, "LifeScript");
                        openScriptDebug();
                    } else if ("ServiceFlow".equals(debugType)) {
                        this.getView().getPageCache().remove("pageId");
                        ((ProgressBar) this.getControl("progressor")).start();
                        refreshBreakpointsInfo(breakpointId, "ServiceFlow");
                    }
                    return;
                }
            }
        }
    }

    /**
     * LifeScript tasks are accepted without a check. A ServiceFlow task is accepted only when its
     * breakpoint meta names the released version of the open flow; the two ids are compared as
     * strings. Any other debug type, missing info or missing flow is rejected.
     */
    private boolean isCurrentDebugTask(Map<String, Object> args) {
        if ("LifeScript".equals(args.get("debug_type"))) {
            return true;
        } else if ("ServiceFlow".equals(args.get("debug_type"))) {
            String id = D.s(args.get("breakpointid"));
            final Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(id);
            if (info == null) return false;
            final Map<String, Object> meta = (HashMap<String, Object>)info.get("meta");
            Object flow = meta.get("flow");
            if (flow == null) return false;

            Object flowId = this.getView().getFormShowParameter().getCustomParam("flow");
            long releasedFlowId = ServiceFlowParser.findReleasedFlowId(D.l(flowId));
            return StringUtil.equals(D.s(flow), D.s(releasedFlowId));
        }
        return false;
    }

    /**
     * Needs exactly one selected task with script lines in the cache. Setting "needInsertNodeInfo"
     * to "false" makes the next createNodeInfo skip inserting the node view once. The first node
     * in the args is mapped to its script line; a node missing from the script gives -1, which is
     * passed on unchanged.
     */
    private void handleBreakpointEvent(String event, Map<String, Object> args) {
        final String breakpointId = validateSelection();
        if (breakpointId == null) {
            return;
        }
        final String scriptContent = getScriptContent(breakpointId);
        if (scriptContent == null) {
            return;
        }
        this.getView().getPageCache().put("needInsertNodeInfo", "false");
        List<Map<String, Object>> nodes = (List<Map<String, Object>>)args.get("nodes");
        String nodeId = D.s(nodes.get(0).get("id"));
        int line = findLineNumber(scriptContent, nodeId);
        ScriptDebugSignal.setBreakpoint(breakpointId, line, "attach_breakpoint".equals(event));
    }

    /**
     * Requires exactly one selected grid row and returns its breakpointid; otherwise it shows a
     * tip and returns null.
     */
    private String validateSelection() {
        final EntryGrid entryGrid = (EntryGrid)this.getView().getControl("breakpoints");
        final int[] rows = entryGrid.getSelectRows();
        if (rows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个调试任务。", "ServiceFlowListPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
            return null;
        }
        return (String)this.getModel().getValue("breakpointid", rows[0]);
    }

    /**
     * A finished instance is read directly from its stored runtime. Otherwise, when exactly one
     * task is selected, the expression is sent through ScriptDebugSignal.setExpr, and
     * refreshViewValue shows the result on a later poll.
     */
    private void handleViewValue(final Map<String, Object> args) {
        String expr = D.s(args.get("name"));
        String insId = this.getView().getPageCache().get("insId");
        boolean shown = showCompletedVariable(expr, insId);
        if (!shown && isSelectedTask()) {
            String breakPointId = DebugUtil.getSelectedBreakpointId(this.getView());
            this.getView().getPageCache().put("expr", expr);
            this.getView().getPageCache().put("click_view_value", D.s(true));
            ScriptDebugSignal.setExpr(breakPointId, expr);
        }
    }

    /**
     * Same single-row rule as validateSelection, but it shows an error notification and only
     * returns whether the rule holds.
     */
    private boolean isSelectedTask() {
        final EntryGrid entryGrid = (EntryGrid)this.getView().getControl("breakpoints");
        final int[] rows = entryGrid.getSelectRows();
        if (rows.length != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择一个调试任务。", "ServiceFlowListPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns false while the instance is still running, so the caller falls back to a live query.
     * The five end states, Complete included, load the stored runtime and look up expr as a
     * variable name in the root memory. Values whose category is isc_metadata_schema are encrypted
     * with the schema's primary key; other values are written as pretty-printed JSON. The text is
     * then passed through getVarTag and truncated.
     */
    private boolean showCompletedVariable(String expr, String insId) {
        DynamicObject proc = QueryServiceHelper.queryOne("isc_sf_proc_inst", "state",
                QFilterUtil.builder().put("id", "=", D.l(insId)).build());
        String state = D.s(proc.get("state"));
        if (!"Failed".equals(state) && !"Interrupted".equals(state) && !"Ignored".equals(state) && !"Terminated".equals(state) && !"Complete".equals(state)) {
            return false;
        }
        final FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(D.l(insId));
        DataArea memory = flowRuntime.getRootMemory();
        Flow flow = memory.getFlow();
        Map<String, ? extends Variable> vmap = flow.getVariables();
        Variable variable = vmap.get(expr);

        Map<String, Object> varDefine = (Map<String, Object>)variable.getAttribute("define");
        String varCategory = D.s(varDefine.get("category"));
        String varType = D.s(varDefine.get("type"));
        Object varValue = memory.getAt(variable);

        String encryptData = null;
        if (VariableType.isc_metadata_schema.name().equalsIgnoreCase(varCategory)) {
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(varType, "isc_metadata_schema");
            encryptData = D.s(SchemaEncryptDataUtil.getEncryptData(D.l(meta.getPkValue()), varValue));
        }
        String value = encryptData == null ? JSON.toJSONString(varValue, true) : encryptData;
        final String result = subStr(SchemaEncryptDataUtil.getVarTag(value), getShowVarLimitSize());
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("json", result);
        final String title = ResManager.loadKDString("变量 %s", "FlowVariableListPlugin_2", "isc-iscb-platform-formplugin", new Object[] {expr});
        FormOpener.showForm(this, "isc_json_show", title, params, null);
        return true;
    }

    /**
     * The tenant property "isc_sf_show_var_size" can raise the limit but not lower it below 16384:
     * a setting of 8000 gives 16384, and 50000 gives 50000.
     */
    private int getShowVarLimitSize() {
        int limit = D.i(ContextUtil.getTenantProperty("isc_sf_show_var_size"));
        return Math.max(limit, 16 * 1024);
    }

    /**
     * Null stays null. A longer string is cut and "\n..." is appended: 20000 characters with a
     * limit of 16384 become the first 16384 characters plus the marker.
     */
    private String subStr(final Object obj, final int maxLength) {
        if (obj == null) {
            return null;
        }
        final String str = D.s(obj);
        if (str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength) + "\n...";
    }

    /**
     * Needs exactly one selected task. When a script debug page id is cached, that page is
     * resumed; if the page no longer exists, the editor is reset instead. Without a page id the
     * selected breakpoint is resumed through ScriptDebugSignal.
     */
    private void handleNextStepDebug() {
        final EntryGrid entryGrid = (EntryGrid)this.getView().getControl("breakpoints");
        final int[] rows = entryGrid.getSelectRows();
        if (rows.length != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择一个调试任务。", "ServiceFlowListPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        String pageId = this.getView().getPageCache().get("pageId");
        if (pageId != null) {
            IFormView view = this.getView().getView(pageId);
            if (view == null) {
                final Map<String, Object> returnData = this.getResetData();
                this.returnDataToCustomControl("refresh_breakpoints", returnData);
                return;
            } else {
                view.invokeOperation("resume");
            }
        } else {
            String id = (String)this.getModel().getValue("breakpointid", rows[0]);
            ScriptDebugSignal.resume(id);
        }
    }

    /**
     * Unlike the other handlers it needs only one or more selected rows and uses the first. The
     * breakpoint is resumed, and the flow's variable list is then sent as "debug_data".
     */
    private void handleStartDebug(final Map<String, Object> args) {
        final EntryGrid entryGrid = (EntryGrid)this.getView().getControl("breakpoints");
        final int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个调试任务。", "ServiceFlowListPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        final String breakpointId = (String)this.getModel().getValue("breakpointid", rows[0]);
        if (breakpointId == null) {
            return;
        }
        ScriptDebugSignal.resume(breakpointId);
        final Map<String, Object> returnData = new HashMap<String, Object>();
        final List<Map<String, Object>> debugInfo = getDebugInfo();
        returnData.put("data", debugInfo);
        this.returnDataToCustomControl("debug_data", returnData);
    }

    /**
     * Without a "flow" show parameter there are no variables to report, and an empty list is
     * returned.
     */
    private List<Map<String, Object>> getDebugInfo() {
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flow");
        if (flowId == null) {
            return new ArrayList<Map<String, Object>>();
        }
        return this.buildVariableInfoList();
    }

    /**
     * Builds one entry per flow variable from the runtime of the current "insId". The string
     * "null" is a placeholder that each branch below replaces: FTP_STREAM and VARIANT types, and
     * the ISC_METADATA_SCHEMA category, get a real null; any other variable gets its runtime
     * value, or an empty map when that value is null.
     */
    private List<Map<String, Object>> buildVariableInfoList() {
        String insId = this.getView().getPageCache().get("insId");
        final FlowRuntime runtime = ProcessRuntime.loadRuntime(D.l(insId));
        List<Map<String, Object>> result = new ArrayList<>(runtime.getFlow().getVariables().size());
        for (Variable var : runtime.getFlow().getVariables().values()) {
            Map<String, Object> varInfo = new HashMap<>(16);
            Map<String, Object> define = (Map<String, Object>)var.getAttributes().get("define");
            Object type = define.get("type");
            varInfo.put("type", getDisplayName(D.s(type)));
            varInfo.put("name", define.get("name"));
            varInfo.put("description", define.get("title"));
            varInfo.put("array", define.get("is_array"));
            varInfo.put("defaultValue", define.get("default_value"));
            varInfo.put("isInputParam", define.get("is_input"));
            varInfo.put("isOutputParam", define.get("is_output"));
            varInfo.put("value", "null");
            if ("FTP_STREAM".equals(type) || "VARIANT".equals(type)) {
                varInfo.put("value", null);
            } else if ("ISC_METADATA_SCHEMA".equals(define.get("category"))) {
                varInfo.put("value", null);
            } else {
                Object value = runtime.get(var.getName());
                varInfo.put("value", value == null ? Collections.emptyMap() : value);
            }
            result.add(varInfo);
        }
        return result;
    }

    /**
     * Maps the known type codes to localized labels; any other code falls through to the default
     * label.
     */
    private String getDisplayName(String type) {
        switch (type) {
            case "STRING":
                return ResManager.loadKDString("字符串", "ServiceFlowListPlugin_24", "isc-iscb-platform-formplugin", new Object[0]);
            case "INTEGER":
                return ResManager.loadKDString("整数", "ServiceFlowListPlugin_25", "isc-iscb-platform-formplugin", new Object[0]);
            case "DECIMAL":
                return ResManager.loadKDString("小数", "ServiceFlowListPlugin_26", "isc-iscb-platform-formplugin", new Object[0]);
            case "BOOLEAN":
                return ResManager.loadKDString("布尔值", "ServiceFlowListPlugin_27", "isc-iscb-platform-formplugin", new Object[0]);
            case "LONG":
                return ResManager.loadKDString("长整数", "ServiceFlowListPlugin_28", "isc-iscb-platform-formplugin", new Object[0]);
            case "DATETIME":
                return ResManager.loadKDString("日期/时间", "ServiceFlowListPlugin_29", "isc-iscb-platform-formplugin", new Object[0]);
            case "DATE":
                return ResManager.loadKDString("日期", "ServiceFlowListPlugin_30", "isc-iscb-platform-formplugin", new Object[0]);
            case "TIME":
                return ResManager.loadKDString("时间", "ServiceFlowListPlugin_31", "isc-iscb-platform-formplugin", new Object[0]);
            case "VARIANT":
                return ResManager.loadKDString("任意值", "ServiceFlowListPlugin_32", "isc-iscb-platform-formplugin", new Object[0]);
            case "FTP_STREAM":
                return ResManager.loadKDString("FTP数据流", "ServiceFlowListPlugin_33", "isc-iscb-platform-formplugin", new Object[0]);
            default:
                return ResManager.loadKDString("集成对象", "ServiceFlowListPlugin_34", "isc-iscb-platform-formplugin", new Object[0]);
        }

    }

    // The node id of a script line follows '@' and ends at ';' or the end of the line.
    private int findLineNumber(final String input, final String nodeId) {
        // Returns a 1-based line number for the first line whose id matches; with "a(); @n5;" as
        // the third line and nodeId "n5", the result is 3. The result is -1 when no line matches.
        // Each line is trimmed, which also removes the "\r" left by join.
        final String[] lines = input.split("\n");
        for (int lineNum = 0; lineNum < lines.length; ++lineNum) {
            final String line = lines[lineNum].trim();
            final int atIndex = line.indexOf(64);
            if (atIndex != -1) {
                int endIndex = line.indexOf(59, atIndex);
                if (endIndex == -1) {
                    endIndex = line.length();
                }
                final String idStr = line.substring(atIndex + 1, endIndex).trim();
                if (idStr.equals(nodeId)) {
                    return lineNum + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when the cache has no info or only an empty map for the breakpoint; otherwise
     * the script lines are joined as in refreshBreakpointsInfo.
     */
    private String getScriptContent(String breakpointId) {
        Map<String, Object> info = ScriptDebugCache.getBreakpointInfo(breakpointId);
        if (info == null || info.isEmpty()) {
            return null;
        }
        final List<?> lines = (List<?>)info.get("lines");
        return this.join(lines);
    }

    /**
     * Restores the normal toolbar, releases the debug state and tells the editor to leave debug
     * mode.
     */
    private void handleExitDebug() {
        this.setToolbarButtonsVisibility(true);
        this.cleanupDebugResources();
        this.returnDataToCustomControl("exit_debug", null);
    }

    /**
     * Disables debugging through ScriptDebugCache and removes the session keys. "insId" is not in
     * the removed list, so it is still in the page cache after exit.
     */
    private void cleanupDebugResources() {
        ((ProgressBar)this.getControl("progressor")).stop();
        ScriptDebugCache.disableDebug();
        this.getView().getPageCache()
                .batchRemove(Arrays.asList("debugging", "bkpTs", "expr", "click_view_value", "pageId", "isEnd", "needInsertNodeInfo"));
    }

    /**
     * Finds the line marked as current and turns it into the node description the editor
     * highlights.
     */
    private Map<String, Object> buildCurrentNodeInfo(List<Map<String, Object>> breakpoints, String script, String debugType) {
        int nextExecutionLine = this.findNextExecutionLine(breakpoints);
        return this.createNodeInfo(script, nextExecutionLine, debugType);
    }

    private Map<String, Object> createNodeInfo(String script, int lineNumber, String debugType) {
        Map<String, Object> currentNode = new HashMap<>();
        currentNode.put("taskType", debugType);
        if (!"ServiceFlow".equals(debugType)) {
            currentNode.put("type", null);
            return currentNode;
        }
        String nodeId = D.s(lineNumber == 0 ? -1 : findNodeId(script, lineNumber));
        currentNode.put("id", nodeId);
        if ("-1".equals(nodeId)) {
            currentNode.put("type", null);
            return currentNode;
        }
        Map<String, Object> define = (Map<String, Object>) Json.toObject(Util.getDefineStringFromCache(this));
        Map<String, Object> nodeDetails = findNodeDeep((Map<String, Object>)define.get("nodes"), nodeId);
        currentNode.put("type", D.s(nodeDetails.get("type")));
        if (this.getView().getPageCache().get("needInsertNodeInfo") == null) {
            Util.flowDebugInsertNodeView(this, currentNode);
        } else {
            this.getView().getPageCache().remove("needInsertNodeInfo");
        }
        return currentNode;
    }

    /**
     * Checks for a direct key in the given nodes map first, then searches the subNode.nodes of
     * every Block and LoopBlock node in turn. It returns an empty map when the id is not found at
     * any depth.
     */
    private Map<String, Object> findNodeDeep(Map<String, Object> nodes, String targetNodeId) {
        if (nodes.containsKey(targetNodeId)) {
            return (Map<String, Object>)nodes.get(D.s(targetNodeId));
        }
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            Object nodeValue = entry.getValue();
            if (nodeValue instanceof Map) {
                Map<String, Object> node = (Map<String, Object>) nodeValue;
                String type = D.s(node.get("type"));
                if (StringUtil.equals("LoopBlock", type) || StringUtil.equals("Block", type)) {
                    final Map<String, Object> subNode = (Map<String, Object>)node.get("subNode");
                    if (subNode != null) {
                        final Map<String, Object> subNodes = (Map<String, Object>)subNode.get("nodes");
                        if (subNodes != null) {
                            final Map<String, Object> foundNode = findNodeDeep(subNodes, targetNodeId);
                            if (!foundNode.isEmpty()) {
                                return foundNode;
                            }
                        }
                    }
                }
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Returns the "line" of the first breakpoint whose is_current is Boolean TRUE, or 0 when none
     * is, which createNodeInfo treats as having no current node.
     */
    private int findNextExecutionLine(List<Map<String, Object>> breakpoints) {
        int i = 0;
        while (i < breakpoints.size()) {
            Map<String, Object> currentMap = breakpoints.get(i);
            if (!Boolean.TRUE.equals(currentMap.get("is_current"))) {
                i++;
                continue;
            }
            if (i + 1 <= breakpoints.size()) {
                return D.i(currentMap.get("line"));
            }
            break;
        }
        return 0;
    }

    /**
     * Converts each breakpoint from a line number to a node id through findNodeId and keeps its
     * is_current flag; lines without an id become "-1".
     */
    private ArrayList<Map<String, Object>> getRefreshBreakPoints(String script, List<Map<String, Object>> allBreakpoints) {
        ArrayList<Map<String, Object>> newDebugNodes = new ArrayList<>();
        for (Map<String, Object> node : allBreakpoints) {
            int currentLine = D.i(node.get("line"));
            String nodeId = findNodeId(script, D.i(currentLine));
            Map<String, Object> newNode = new HashMap<>();
            newNode.put("is_current", node.get("is_current"));
            newNode.put("id", nodeId);
            newDebugNodes.add(newNode);
        }
        return newDebugNodes;
    }

    // Reads the node id ('@' up to ';') from the given 1-based script line, "-1" if none.
    private String findNodeId(String script, int lineNumber) {
        final String[] lines = script.split("\n");
        if (lineNumber <= 0 || lineNumber > lines.length) {
            return "-1";
        }
        final String line = lines[lineNumber - 1].trim();
        final int atIndex = line.indexOf(64);
        if (atIndex == -1) {
            return "-1";
        }
        int endIndex = line.indexOf(59, atIndex);
        if (endIndex == -1) {
            endIndex = line.length();
        }
        try {
            return line.substring(atIndex + 1, endIndex).trim();
        } catch (NumberFormatException e) {
            return "-1";
        }
    }


    /**
     * true shows the editing buttons and hides exit_debug and debug_task; false does the reverse.
     */
    private void setToolbarButtonsVisibility(boolean visible) {
        this.getView().setVisible(visible, new String[]{"btn_save", "set_flow", "disable", "debug", "export_png", "baritemap1", "searchap"});
        this.getView().setVisible(!visible, new String[]{"exit_debug", "debug_task"});
    }

    /**
     * A form opened with an "ENTITY" parameter counts as editable.
     */
    private boolean isEditable() {
        final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return params.containsKey("ENTITY");
    }

    /**
     * Switches the toolbar to debug mode and sends the "debug" command with no info.
     */
    private void handleDebug() {
        this.setToolbarButtonsVisibility(false);
        this.returnDataToCustomControl("debug", (Object)null);
    }

    /**
     * Every message to the editor carries a fresh random uuid, so two payloads with the same cmd
     * and info still differ.
     */
    private void returnDataToCustomControl(String cmd, Object info) {
        final Map<String, Object> data = new HashMap<String, Object>(3);
        data.put("cmd", cmd);
        data.put("uuid", UUID.randomUUID().toString());
        data.put("info", info);
        ((CustomControl)this.getControl("editor")).setData(data);
    }

    /**
     * Starts polling only when ScriptDebugCache reports that debugging is enabled.
     */
    private void setButtonsEnabled() {
        final boolean enabled = ScriptDebugCache.isDebugEnabled();
        if (enabled) {
            ((ProgressBar)this.getControl("progressor")).start();
        }
    }

    /**
     * The debug run uses the released version of the flow. A released id of 0 or less throws, and
     * confirmCallBack shows that error. The debug mode sent along is the NODE_LINE constant name.
     * An event starter goes through the event parameter form; any other starter goes through
     * executeManual.
     */
    private void startDebug() {
        final Object id = this.getView().getFormShowParameter().getCustomParam("flow");
        if (id != null) {
            final long releasedFlowId = ServiceFlowParser.findReleasedFlowId(D.l(id));
            if (releasedFlowId <= 0L) {
                throw new IllegalArgumentException(ResManager.loadKDString("所选流程未发布。", "ServiceFlowListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
            }
            final String debug = LineCollector.NODE_LINE.name();
            final Flow flow = ServiceFlowParser.getFlow(releasedFlowId);
            final FlowStarter starter = ServiceFlowParser.getStarter(flow);
            if ((Object)starter instanceof EventStarterParser.EventStarter) {
                this.executeEvent(id, (EventStarterParser.EventStarter)(Object)starter, debug);
            } else {
                this.executeManual(flow, debug);
            }
        }
    }

    /**
     * Checks the starter's metadata type, then opens the event parameter form with the metadata
     * key, node info, flow id and debug mode. The form's result comes back through closedCallBack
     * as "execute_event".
     */
    private void executeEvent(final Object flowId, final EventStarterParser.EventStarter starter, final String debug) {
        final DynamicObject meta = starter.getMeta();
        final Map<String, Object> nodeInfo = starter.getNodeInfo();
        MetaTypeChecker.checkMetaType(meta);
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("meta", meta.getPkValue());
        params.put("node", nodeInfo);
        params.put("flow_id", flowId);
        params.put("#DEBUG", debug);
        FormOpener.showForm(this, "isc_sf_event_param", ResManager.loadKDString("事件触发补偿", "ServiceFlowListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), params,
                "execute_event");
    }

    /**
     * A flow with input variables asks for their values first. A flow without any is started at
     * once with no arguments, and "insId" and "released_id" are stored just as parseAndStartFlow
     * stores them. Exceptions here reach confirmCallBack.
     */
    private void executeManual(final Flow flow, final String debug) {
        final List<? extends Variable> variables = flow.getInputVariables();
        if (!variables.isEmpty()) {
            this.setManualParams(flow, variables, debug);
        } else {
            final long flowId = Long.parseLong(flow.getId());
            final IPageCache pageCache = this.getView().getPageCache();
            final IFormView view = this.getView();
            TraceStack.trace(Caller.Front, new TraceTask() {
                @Override
                public void run() {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("#DEBUG", debug);
                    final long insId = ServiceFlowEngine.createAndStart(flowId, new Object[0], new HashMap<String, Object>(), properties);
                    pageCache.put("insId", D.s(insId));
                    final DynamicObject proc = BusinessDataServiceHelper.loadSingle(insId, "isc_sf_proc_inst", "flow");
                    view.getFormShowParameter().getCustomParams().put("released_id", D.s(proc.get("flow_id")));
                    view.cacheFormShowParameter();
                }
            });
            this.getView().showSuccessNotification(ResManager.loadKDString("流程已触发。", "ServiceFlowListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Builds one row per input variable, holding its name, type information, initial value and
     * title. The form returns through closedCallBack as "fetch_flow_input_params", which leads to
     * parseAndStartFlow.
     */
    private void setManualParams(final Flow flow, final List<? extends Variable> variables, final String debug) {
        final Map<String, Object> params = new HashMap<String, Object>();
        long flowId = Long.parseLong(flow.getId());
        params.put("flow_id", flowId);
        params.put("#DEBUG", debug);
        final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(variables.size());
        for (final Variable var : variables) {
            final Map<String, Object> m = new HashMap<String, Object>();
            m.put("name", var.getName());
            setVarType(m, var);
            m.put("init_value", var.getInitValue());
            m.put("var_desc", var.getTitle());
            list.add(m);
        }
        params.put("params", list);
        FormOpener.showForm(this, "isc_sf_manual_params", ResManager.loadKDString("设置参数值", "ServiceFlowListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), params, "fetch_flow_input_params");
    }

}
