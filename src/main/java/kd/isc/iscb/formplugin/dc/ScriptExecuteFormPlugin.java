/*
 * Runs a script typed into the form and shows its result, binding chosen database connections,
 * resources and helper functions into the script's context. afterDoOperation dispatches on the
 * operation key. "execute" reads the editor text and runs it directly. The other run paths set a
 * progress tip and invoke "get_script_data", and the overridden handleScript hook also routes into
 * executeScript(String). Execution checks the test password, builds the context, compiles, sets
 * the timeout and breakpoints, and evaluates under a trace with a per-user task registration.
 * Whether it succeeds or fails, the code then closes connections and hands a log record to a light
 * task. Without a password the context is restricted: HTTP functions throw and no connections or
 * resources are bound.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.formplugin.tools.ScriptDebuggerFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.StartEventDataCopy;
import kd.isc.iscb.platform.core.connector.self.StartEventServiceFlow;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.CalcEasPwd;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.func.InvokeAction;
import kd.isc.iscb.platform.core.sf.func.InvokeActionWithParams;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.control.loop.Throw;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Form plugin behind the script execution tool; the editor size, the operation buttons and the
 * script hand-off all pass through the script-editor base class it extends.
 */
public class ScriptExecuteFormPlugin extends AbstractScriptEditorFormPlugin {

    /**
     * Besides the base listeners, replaces the default detail view of the "connection" F7 field
     * with the form that matches the link's database type.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit connection = (BasedataEdit) getView().getControl("connection");
        IFormView view = this.getView();
        // Cancelling the event suppresses the generic detail view. Only the database_type field is
        // loaded, since it alone chooses which form DatabaseType maps the link to; that form opens
        // modal and view-only.
        connection.addBeforeF7ViewDetailListener((evt) -> {
            evt.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            DynamicObject ds = BusinessDataServiceHelper.loadSingle(evt.getPkId(), "isc_database_link", "database_type");
            param.setFormId(DatabaseType.getForm(ds.getString("database_type")));

            param.setPkId(evt.getPkId());
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.VIEW);
            view.showForm(param);
        });
    }

    /**
     * Operation keys compared in afterDoOperation; "execute_for_new" and "debug" are compared as
     * literals further down.
     */
    private static final String OPER_EXECUTE = "execute";
    private static final String OPER_SHOW_LOGS = "viewlog";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if (StringUtils.equals(OPER_EXECUTE, operationKey)) {
            CodeEdit editor = getView().getControl("script_editor");
            String script = D.s(editor.getText());
            executeScript(script);
        } else if (StringUtils.equals(OPER_SHOW_LOGS, operationKey)) {
            FormOpener.openExistedBillList(this, "isc_sql_exe_log", null);
        } else if ("execute_for_new".equals(operationKey)) {
            // While a debug session is active, a normal run also takes the debug path so the
            // debugger tab is opened and can catch breakpoints.
            if (ScriptDebugCache.isDebugging()) {
                debugScript();
            } else {
                executeScript();
            }
        } else if ("debug".equals(operationKey)) {
            // Debugging proceeds only when ScriptDebuggerFormPlugin.enableDebug returns true for
            // this plugin.
            if (ScriptDebuggerFormPlugin.enableDebug(this)) {
                debugScript();
            }
        }
    }

    /**
     * Puts a "running" tip into the result field and triggers "get_script_data". The script itself
     * is not run here. When debugging is not enabled, the tip adds a hint that a long run can be
     * ended from the script debugger's "terminate all" button.
     */
    private void executeScript() {
        String tips;
        if (ScriptDebugCache.isDebugEnabled()) {
            tips = ResManager.loadKDString("脚本执行中...", "ScriptExecuteFormPlugin_0", "isc-iscb-platform-formplugin");
        } else {
            tips = ResManager.loadKDString("脚本执行中...", "ScriptExecuteFormPlugin_0", "isc-iscb-platform-formplugin")
                    + "\r\n\r"
                    + ResManager.loadKDString("提示：如果长时间未结束且需终止执行，请通过菜单启动脚本调试器，点击“终止全部调试”按钮。", "ScriptExecuteFormPlugin_21", "isc-iscb-platform-formplugin");
        }

        this.getModel().setValue("result", tips);
        this.getView().invokeOperation("get_script_data");
    }

    /**
     * Opens the script debugger as a tab with empty parameters. It then shows a tip telling the
     * user to start debugging or terminate the test, and triggers "get_script_data" the same way
     * as a normal run.
     */
    private void debugScript() {
        FormOpener.showAppIdTabForm(this, "isc_script_debugger", ResManager.loadKDString("脚本调试器", "ScriptExecuteFormPlugin_2", "isc-iscb-platform-formplugin"), new HashMap<>());
        this.getModel().setValue("result",
                ResManager.loadKDString("脚本执行中...", "ScriptExecuteFormPlugin_0", "isc-iscb-platform-formplugin") + "\r\n\r\n" +
                        ResManager.loadKDString("提示：", "ScriptExecuteFormPlugin_22", "isc-iscb-platform-formplugin") + "\r\n" +
                        ResManager.loadKDString("1.如果调试器未启动调试，请点击“开始调试”按钮启动调试。", "ScriptExecuteFormPlugin_23", "isc-iscb-platform-formplugin") + "\r\n" +
                        ResManager.loadKDString("2.如果捕获不到脚本断点且需终止执行，请点击“终止脚本测试”按钮。", "ScriptExecuteFormPlugin_24", "isc-iscb-platform-formplugin")
        );
        this.getView().invokeOperation("get_script_data");
    }

    @Override
    protected int getHeight() {
        return 540;
    }

    @Override
    protected int getWidth() {
        return 900;
    }

    /**
     * Hook from the base class that supplies the script text; forwarded unchanged to the
     * password-checked execution path.
     */
    @Override
    protected void handleScript(String script) {
        executeScript(script);
    }

    /**
     * A non-null password must pass FormOpener.isValidTestPwd, otherwise both result fields are
     * cleared and nothing runs. A null password is not rejected: it selects the restricted mode,
     * which has no connections, blocked HTTP and a 3 s timeout.
     */
    private void executeScript(String script) {
        String password = D.s(this.getModel().getValue("password"));
        if (password != null && !FormOpener.isValidTestPwd(getView(), password)) {
            this.getModel().setValue("result", null);
            this.getModel().setValue("result_tag", null);
            return;
        }

        if (script == null) {
            this.getView().showTipNotification(ResManager.loadKDString("脚本为空。", "ScriptExecuteFormPlugin_6", "isc-iscb-platform-formplugin"));
        } else {
            this.execute(script, password);
        }
    }

    /**
     * The order matters. The connection list is created before the try so the finally block can
     * close whatever prepareConnections opened, even if context building, compilation or
     * evaluation throws. The start time is taken first so failures also report elapsed time.
     */
    private void execute(final String script, String password) {
        long start = System.currentTimeMillis();
        List<ConnectionWrapper> cns = new ArrayList<>();
        try {
            final Map<String, Object> ctx = prepareConnections(cns, password);

            final Script compiled = IscScript.compile(script, ctx);

            // 设置超时并加载断点
            prepareBeforeEval(password, compiled);

            // Evaluation runs inside TraceStack.trace as a front-end caller. The data-source
            // connection pool lives only for this task and is disposed in the outer finally,
            // whatever eval does.
            Object result = TraceStack.trace(Caller.Front, new TraceTask() {
                @Override
                public Object invoke() {
                    DataSourceResource.createConnectionPool();
                    try {

                        // 按当前用户注册执行任务
                        SignalManager.registerTask(RequestContext.get().getUserId());
                        try {
                            return compiled.eval(ctx);
                        } finally {
                            SignalManager.unregisterTask(RequestContext.get().getUserId());
                        }

                    } finally {

                        DataSourceResource.disposeConnectionPool();
                    }
                }
            });
            this.handleResult(start, result);
            this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ScriptExecuteFormPlugin_7", "isc-iscb-platform-formplugin"), 2000);
        } catch (Throwable e) {
            long end = System.currentTimeMillis();
            String errorMsg = ShowStackTraceUtil.getErrorMsg(e);
            this.setResult(errorMsg, start, end);
            this.getModel().setValue("result_tag", errorMsg);
            this.getView().showTipNotification(ResManager.loadKDString("执行失败。", "ScriptExecuteFormPlugin_8", "isc-iscb-platform-formplugin"));
        } finally {
            // Runs on success and failure alike, so every run is logged. The resource JSON is
            // passed through StringUtil.trim with a limit of 1999 before storage.
            String links = closeConnections(cns);
            String resources = StringUtil.trim(collectResources(), 1999);
            saveLog(script, links, resources);
        }
    }

    /**
     * Throw.toMessage turns the script's return value into text. That text appears three ways: cut
     * to 1024 characters in "result", cut to 100000 in "result_tag", and untrimmed in the download
     * when the isdownload field is set.
     */
    private void handleResult(long start, Object result) {
        long end = System.currentTimeMillis();
        String s = Throw.toMessage(result);
        this.setResult(s, start, end);
        this.getModel().setValue("result_tag", trim(s, 100000));

        if (D.x(this.getModel().getValue("isdownload"))) {
            downloadResult(s, this.getView());
        }
    }

    /**
     * Writes the full result as a UTF-8 text file into the temp file cache. The file name carries
     * a yyyyMMdd_HHmmss timestamp, and the URL is granted download permission for the
     * isc_script_tool app before it is opened. Any failure is rethrown as IscBizException with the
     * cause's message.
     */
    private void downloadResult(String s, IFormView view) {
        // 判断执行结果的大小
        if (isResultOverSize(s)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String format = sdf.format(new Date());
        try (InputStream input = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))) {
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    String.format(ResManager.loadKDString("脚本执行工具_%s.txt", "ScriptExecuteFormPlugin_25", "isc-iscb-platform-formplugin"), format),
                    input,
                    300
            );
            FileUtil.addDownloadPermission("isc_script_tool", urls, view.getFormShowParameter().getServiceAppId());
            view.openUrl(urls);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("下载失败，原因：%s", "ScriptExecuteFormPlugin_26", "isc-iscb-platform-formplugin"), e.getMessage()), e);
        }
    }

    /**
     * Measures the result with DbUtil.getObjectSize against QueryList.getResultSetMaxSize.
     * Reaching the limit exactly already counts as oversize; in that case a message names the
     * limit and the download is skipped.
     */
    private boolean isResultOverSize(String s) {
        // 判断执行结果的大小
        long objectSize = DbUtil.getObjectSize(s);
        // 获取允许的最大字节数
        int maxSize = QueryList.getResultSetMaxSize();
        if (objectSize >= maxSize) {
            FormOpener.showMessage(this,
                    ResManager.loadKDString("下载内容超出系统允许上限。", "ScriptExecuteFormPlugin_11", "isc-iscb-platform-formplugin"),
                    String.format(ResManager.loadKDString("脚本执行结果的总字节数已经超过允许下载的最大值%s个字节，建议解决办法：优化执行脚本；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。", "ScriptExecuteFormPlugin_27", "isc-iscb-platform-formplugin"), maxSize));
            return true;
        }
        return false;
    }

    /**
     * Only used for the log. Rows with an empty category are skipped, and each remaining row
     * becomes a {type, number, alias} map; the list is serialised as a JSON array, "[]" when no
     * row qualifies.
     */
    private String collectResources() {
        List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
        for (DynamicObject item : this.getModel().getEntryEntity("resources")) {
            if (!StringUtils.isEmpty(item.getString("res_category"))) {
                Map<String, Object> res = new HashMap<String, Object>(3);
                res.put("type", item.getString("res_category"));
                res.put("number", item.getString("res_ref.number"));
                res.put("alias", item.getString("res_alias"));
                resources.add(res);
            }
        }
        return Json.toString(resources);
    }

    /**
     * Public and static so other script tools can share the same rules. Timeout is 3000 ms without
     * a password and 60000 ms with one. An active debug session overrides either to 30 * 60000 =
     * 1,800,000 ms and attaches fewer breakpoints.
     */
    public static void prepareBeforeEval(String password, Script compiled) {
        // 设置超时时间：无密码3s；有密码60s
        if (password == null) {
            compiled.setTimeout(3000);
        } else {
            compiled.setTimeout(60000);
        }

        if (ScriptDebugCache.isDebugging()) {
            attachBreakpointAtSome(compiled);
            compiled.setTimeout(30 * 60000);// 调试30分钟
        } else {
            attachBreakpointAtAll(compiled);
        }
    }

    /**
     * Requests a breakpoint on every line from 1 to lineCount, ignoring whether each attach
     * succeeds.
     */
    private static void attachBreakpointAtAll(Script compiled) {
        int lines = compiled.getProgram().getScriptReader().lineCount();
        for (int i = 1; i <= lines; i++) {
            compiled.getProgram().attachBreakpoint(i);
        }
    }

    private static void attachBreakpointAtSome(Script compiled) {
        int lines = compiled.getProgram().getScriptReader().lineCount();
        for (int i = 1; i <= lines; i++) {
            if (compiled.getProgram().attachBreakpoint(i)) {
                break;
            }
        }

        // 增加1~5行的断点
        for (int i = 1; i <= 5; i++) {
            compiled.getProgram().attachBreakpoint(i);
        }
    }

    /**
     * Builds the localized summary of start and end time in HH:mm:ss.SSS, elapsed milliseconds and
     * the result cut to 1024 characters. A run from 10:00:00.000 to 10:00:00.250 reports 250 ms.
     */
    private void setResult(String result, long start, long end) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        String res = String.format(
                ResManager.loadKDString("本次执行开始于：%1$s，结束于：%2$s，\r\n耗时：%3$s毫秒，结果：\r\n%4$s\r\n\r\n", "ScriptExecuteFormPlugin_28", "isc-iscb-platform-formplugin"),
                TimeUtil.getInteTime(D.t(start), df),
                TimeUtil.getInteTime(D.t(end), df),
                end - start,
                this.trim(result, 1024)
        );
        this.getModel().setValue("result", res);
    }

    /**
     * A null input yields the text "null". A longer string keeps its first max characters plus
     * "...", so a 1500-character string with max 1024 becomes 1027 characters.
     */
    private Object trim(String s, int max) {
        if (s == null) return "null";
        if (s.length() > max) {
            return s.substring(0, max) + "...";
        }
        return s;
    }

    /**
     * The log record is handed to LightTaskManager instead of being saved inline in the request.
     * The anonymous task captures this plugin so saveExecuteLog runs with the same arguments.
     */
    private void saveLog(final String script, String links, final String resources) {
        LightTaskManager.submit(new LightTask() {

            public void run() {
                ScriptExecuteFormPlugin.this.saveExecuteLog(links, script, resources);
            }

            public String getId() {
                return id;
            }

            // Generated once when the task is created, so every getId call returns the same value.
            private String id = UUID.randomUUID().toString();
        });
    }

    /**
     * First closes and clears the SqlRuntime current connection set up in prepareConnections, then
     * each opened connector, recording its config number followed by ';'. With no connections the
     * text is "$this". A list of up to 50 characters is kept, and a longer one is cut to 49
     * characters ending in "..".
     */
    private String closeConnections(List<ConnectionWrapper> cns) {
        DbUtil.close(SqlRuntime.getCurrent(), false);
        SqlRuntime.setCurrent(null);
        StringBuilder links = new StringBuilder();
        for (ConnectionWrapper cn : cns) {
            links.append(cn.getConfig().get("number")).append(';');
            ConnectorUtil.close(cn);
        }
        return links.length() == 0 ? "$this" : links.length() <= 50 ? links.toString()
                : links.toString().substring(1, 48) + "..";
    }

    /**
     * Helpers such as encode, decode, license and instance info, task lists and the cache reset
     * are always bound. In restricted mode the method returns right after blocking HTTP, so
     * connections, resources, $this and the data functions are never bound. Otherwise connections
     * are bound before resources, and both share one alias set.
     */
    private Map<String, Object> prepareConnections(List<ConnectionWrapper> cns, String password) {
        Map<String, Object> ctx = new HashMap<String, Object>(8);

        ctx.put("encode", new EncodeFunction());
        ctx.put("decode", new DecodeFunction());
        ctx.put("LicenseInfo", new LicenseInfo());
        ctx.put("InstanceInfo", new InstanceInfo());
        ctx.put("calc_eas_pwd", new CalcEasPwd());

        ctx.put("ScheduledTasks", new ScheduledTasks());
        ctx.put("RunningTasks", new RunningTasks());
        ctx.put("ResetAppParamCache", newResetAppParamCache());

        if (password == null) {
            // One evaluator instance stands in for all eleven HTTP-related names; calling any of
            // them throws UnsupportedOperationException.
            Evaluator fn = new Evaluator() {

                @Override
                public String toString() {
                    return "Http";
                }

                public Object eval(ScriptContext ctx) {
                    throw new UnsupportedOperationException("HTTP funtion is forbidden.");
                }
            };
            ctx.put("HttpAccess", fn);
            ctx.put("HttpAccess2", fn);
            ctx.put("HttpPost", fn);
            ctx.put("HttpGet", fn);
            ctx.put("HttpInvoke", fn);
            ctx.put("HttpUploadFile", fn);
            ctx.put("HttpUploadFileX", fn);
            ctx.put("HttpDownloadFile", fn);
            ctx.put("CallWebService", fn);
            ctx.put("ApacheHttpPatch", fn);
            ctx.put("Http", fn);

            return ctx;
        }


        // 用于收集别名
        Set<String> alias_set = new HashSet<>();
        setConnections(cns, ctx, alias_set);

        setResources(ctx, alias_set);

        SelfConnection cn = new SelfConnection();
        // The SelfConnection becomes the thread's current SqlRuntime connection and "$this";
        // closeConnections closes it and resets the current value to null.
        SqlRuntime.setCurrent(cn);
        ctx.put("$this", cn);
        ctx.put("execute_update", new ExecuteUpdate(true));
        ctx.put("execute_call", new ExecuteCall());
        ctx.put("execute_batch", new ExecuteBatch());
        ctx.put("bizQuery", new BizQueryFunction());
        ctx.put("IERP_BOTP", new BotpServiceInvoker());
        ctx.put("invokeMicroService", new MicroServiceInvoker());
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("StartEventServiceFlow", new StartEventServiceFlow());
        ctx.put("StartEventDataCopy", new StartEventDataCopy());
        ctx.put("ORM", new ORMToolKit());
        ctx.put("$action", new InvokeAction());
        ctx.put("$action2", new InvokeActionWithParams());
        ctx.put("OpenAPI", new OpenAPIToolKit());

        return ctx;
    }

    /**
     * Script function with no use of its arguments; it resets the application parameter cache and
     * returns true.
     */
    private NativeFunction newResetAppParamCache() {
        return new NativeFunction() {
            @Override
            public String name() {
                return "ResetAppParamCache";
            }

            public Object call(ScriptContext ctx, Object[] args) {
                AppParameterServiceHelper.resetAppParamCache();
                return true;
            }
        };
    }

    /**
     * Rows without a referenced resource are skipped. The category text is upper-cased and
     * resolved with ResourceCategory.valueOf, so an unknown name throws IllegalArgumentException.
     * Each resource is bound under its alias after the duplicate check.
     */
    private void setResources(Map<String, Object> ctx, Set<String> alias_set) {
        for (DynamicObject item : this.getModel().getEntryEntity("resources")) {
            DynamicObject ref = item.getDynamicObject("res_ref");
            if (ref != null) {
                String s = ((String) item.get("res_category")).toUpperCase();
                ResourceCategory category = ResourceCategory.valueOf(s);
                Resource res = create(ref, category);
                String alias = D.s(item.getString("res_alias"));
                checkAndAddSet(alias_set, alias);
                ctx.put(alias, res);
            }
        }
    }

    /**
     * Each connection is added to cns before its alias is checked. A duplicate alias therefore
     * still leaves the opened connection in the list that execute's finally block closes. Each
     * connection is bound twice, under its config number and under its alias.
     */
    private void setConnections(List<ConnectionWrapper> cns, Map<String, Object> ctx, Set<String> alias_set) {
        for (DynamicObject item : this.getModel().getEntryEntity("connections")) {
            DynamicObject cfg = item.getDynamicObject("connection");
            if (cfg != null) {
                ConnectionWrapper cn = ConnectionManager.getConnection(cfg.getLong("id"));
                cns.add(cn);
                ctx.put(cfg.getString("number"), cn);
                String alias = D.s(item.getString("alias"));
                checkAndAddSet(alias_set, alias);
                ctx.put(alias, cn);
            }
        }
    }

    /**
     * The set spans both entry tables. A connection aliased "db1" followed by a resource aliased
     * "db1" makes the second call throw KDBizException naming the alias.
     */
    private void checkAndAddSet(Set<String> alias_set, String alias) {
        if (alias_set.contains(alias))
            throw new KDBizException(
                    String.format(ResManager.loadKDString("【系统连接】分录和【依赖资源】分录中别名【%s】存在重复值，请检查。", "ScriptExecuteFormPlugin_31", "isc-iscb-platform-formplugin"), alias)
            );
        else
            alias_set.add(alias);
    }

    /**
     * The category factory receives the referenced record's id, its "number" as name and its
     * "name" as title.
     */
    private static Resource create(DynamicObject ref, ResourceCategory category) {
        long id = ref.getLong("id");
        String name = ref.getString("number");
        String title = ref.getString("name");
        return category.create(id, name, title);
    }


    /**
     * Writes one isc_sql_exe_log record with the connection summary ("{none}" if null), the
     * script, the resources JSON, the current user and the current time.
     */
    private void saveExecuteLog(String dataSource, String script, String resources) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sql_exe_log");
        log.set("data_source", dataSource == null ? "{none}" : dataSource);
        log.set("sql", script);
        log.set("creator", RequestContext.get().getUserId());
        log.set("createtime", Timestamp.valueOf(LocalDateTime.now()));
        log.set("resources", resources);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
