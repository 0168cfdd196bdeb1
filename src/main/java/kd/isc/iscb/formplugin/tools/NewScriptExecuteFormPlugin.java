/*
 * Runs a script editor form whose custom control, named editor, raises events and receives
 * replies. The plugin opens lookup lists for database links and resources, sends the chosen rows
 * back to the editor, and checks passwords. Running a script starts from an operation that invokes
 * get_script_data or get_script_data_dl. handleScript then passes the JSON it receives to
 * executeScript and execute. execute builds a script context, compiles and evaluates the script
 * under a trace, and reports timing and the result. It can also download the result, and it always
 * closes connections and queues an execution log. Every reply to the editor goes through
 * returnDataToCustomControl, which wraps a command, a fresh id and a payload.
 */
package kd.isc.iscb.formplugin.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.ScriptExecuteFormPlugin;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.StartEventDataCopy;
import kd.isc.iscb.platform.core.connector.self.StartEventServiceFlow;
import kd.isc.iscb.platform.core.connector.self.bfdata.BusinessFlowDataToolKit;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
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
import kd.isc.iscb.platform.core.util.CollectionUtils;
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
import kd.isc.iscb.util.script.encoding.PseudoBase64;
import kd.isc.iscb.util.script.feature.control.loop.Throw;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.iscb.util.trace.TraceTask;

public class NewScriptExecuteFormPlugin extends AbstractScriptEditorFormPlugin {
    /**
     * The OPER_ values are compared with operation keys. The CMD_ values are event names from the
     * editor or cmd values sent back to it. The two return_select_ values also serve as
     * close-callback action ids.
     */
    private static final String OPER_EXECUTE_FOR_NEW = "execute_for_new";
    private static final String OPER_EXECUTE_AND_DOWNLOAD = "execute_and_download";
    private static final String OPER_SHOW_LOGS = "viewlog";
    private static final String OPER_DEBUG = "debug";
    private static final String CMD_GET_SELECT_LINK = "get_select_link";
    private static final String CMD_GET_SELECT_RESOURCE = "get_select_resource";
    private static final String CMD_PWD_ERROR = "pwd_error";
    private static final String CMD_PWD_SUCCESS = "pwd_success";
    private static final String CMD_DOWNLOAD_RESULT = "download_result";
    private static final String CMD_RETURN_SELECT_LINK = "return_select_link";
    private static final String CMD_RETURN_SELECT_RESOURCE = "return_select_resource";
    private static final String CMD_RETURN_EDITOR_RESULT = "return_editor_result";
    private static final String CMD_VALIDATE_PWD = "validate_pwd";
    private static final String CMD_DEBUG_RUNNING = "debug_running";

    /**
     * Dispatches editor events by name, and unknown names are ignored. For a resource lookup,
     * eventArgs names the entity to list. Service flows use the FormOpener lookup, and the two API
     * entities use this class's showF7 with a dedicated list form. Any other entity uses the
     * FormOpener overload with an extra true flag. Every lookup registers a close callback whose
     * action id is routed in closedCallBack.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (CMD_GET_SELECT_LINK.equals(event)) {
            FormOpener.showF7(this, "isc_database_link", CMD_RETURN_SELECT_LINK, false);
        } else if (CMD_GET_SELECT_RESOURCE.equals(event) && eventArgs != null) {
            if ("isc_service_flow".equals(eventArgs)) {
                FormOpener.showF7(this, eventArgs, CMD_RETURN_SELECT_RESOURCE, false);
            } else if ("isc_apic_for_external_api".equals(eventArgs)) {
                showF7(this, eventArgs, null, CMD_RETURN_SELECT_RESOURCE, "isc_external_api_f7", false);
            } else if ("isc_apic_webapi".equals(eventArgs)) {
                showF7(this, eventArgs, null, CMD_RETURN_SELECT_RESOURCE, "isc_apic_webapi_tree_f7", false);
            } else {
                FormOpener.showF7(this, eventArgs, CMD_RETURN_SELECT_RESOURCE, false, true);
            }
        } else if (CMD_DOWNLOAD_RESULT.equals(event)) {
            // Here eventArgs is the result text itself, so it is downloaded without running the
            // script again.
            downloadResult(eventArgs, getView());
        } else if (CMD_VALIDATE_PWD.equals(event)) {
            // When the converted password is null, the editor is told pwd_success without any
            // check. Otherwise validatePWD decides between pwd_success and pwd_error.
            String password = D.s(eventArgs);
            if (password == null || validatePWD(password)) {
                returnDataToCustomControl(CMD_PWD_SUCCESS, null);
            } else {
                returnDataToCustomControl(CMD_PWD_ERROR, null);
            }
        }
    }

    /**
     * The editor sends the password in PseudoBase64 form, so it is decoded before
     * FormOpener.isValidTestPwd checks it against this view.
     */
    private Boolean validatePWD(String password) {
        String pwd = PseudoBase64.decode(password);
        return FormOpener.isValidTestPwd(this.getView(), pwd);
    }

    /**
     * Handles lookup windows closing. It returns early when there is no action id, no returned
     * data or an empty selection. Only the first selected row is used, because the lookups opened
     * here are single-select.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String action = evt.getActionId();
        Object data = evt.getReturnData();
        if (action == null || data == null) {
            return;
        }

        // The cast assumes that every close callback registered by this form returns a
        // ListSelectedRowCollection.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        ListSelectedRow row = rows.get(0);
        String id = D.s(row.getPrimaryKeyValue());
        String number = row.getNumber();
        String name = row.getName();
        if (CMD_RETURN_SELECT_LINK.equals(action)) {
            // The primary key is read twice: as a string for the editor payload and as a long to
            // find the link's connection-type name.
            long dbLinkId = D.l(row.getPrimaryKeyValue());
            String connName = getConnNameByID(dbLinkId);
            Map<String, Object> dbLinkInfo = new HashMap<>(4);
            dbLinkInfo.put("connection", id);
            dbLinkInfo.put("number", number);
            dbLinkInfo.put("type", connName);
            dbLinkInfo.put("name", name);
            returnDataToCustomControl(CMD_RETURN_SELECT_LINK, dbLinkInfo);
        } else if (CMD_RETURN_SELECT_RESOURCE.equals(action)) {
            // The editor later returns these keys in its source list, where create reads res_ref,
            // number and name again.
            Map<String, Object> resourceInfo = new HashMap<>(3);
            resourceInfo.put("res_ref", id);
            resourceInfo.put("number", number);
            resourceInfo.put("name", name);
            returnDataToCustomControl(CMD_RETURN_SELECT_RESOURCE, resourceInfo);
        }
    }

    /**
     * Each message gets a new random id, so repeated identical commands still carry different
     * data. The editor control must exist on the form, or getControl gives nothing to set.
     */
    private void returnDataToCustomControl(String cmd, Object info) {
        Map<String, Object> data = new HashMap<>(3);
        data.put("cmd", cmd);
        data.put("id", UUID.randomUUID().toString());
        data.put("info", info);
        CustomControl editor = this.getControl("editor");

        editor.setData(data);
    }

    /**
     * Uses two lookups. The first reads the link's database_type, and the second finds the
     * isc_connection_type whose number equals that type and returns its name.
     */
    private String getConnNameByID(long dbLinkId) {

        QFilter filter = new QFilter("id", "=", dbLinkId);
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle("isc_database_link", "database_type", new QFilter[]{filter});
        String type = dbLink.getString("database_type");
        DynamicObject conn = BusinessDataServiceHelper.loadSingle("isc_connection_type", "name", new QFilter[]{new QFilter("number", "=", type)});
        return conn.getString("name");
    }


    /**
     * Both execute operations go to the debugger when ScriptDebugCache reports debugging.
     * Otherwise they invoke an operation that fetches the script. viewlog opens the log list that
     * saveExecuteLog fills. debug opens the debugger only when
     * ScriptDebuggerFormPlugin.enableDebug allows it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if (StringUtils.equals(OPER_EXECUTE_FOR_NEW, operationKey)
            || StringUtils.equals(OPER_EXECUTE_AND_DOWNLOAD, operationKey)) {
            if (ScriptDebugCache.isDebugging()) {
                debugScript();
            } else {
                executeScriptByOperation(operationKey);
            }
        } else if (StringUtils.equals(OPER_SHOW_LOGS, operationKey)) {
            FormOpener.openExistedBillList(this, "isc_sql_exe_log", null);
        } else if (OPER_DEBUG.equals(operationKey)) {
            if (!ScriptDebuggerFormPlugin.enableDebug(this)) {
                return;
            }
            debugScript();
        }
    }

    /**
     * The script is not read here. Invoking the _dl operation is what marks the run as
     * execute-and-download.
     */
    private void executeScriptByOperation(String operationKey) {
        if (OPER_EXECUTE_FOR_NEW.equals(operationKey)) {
            getView().invokeOperation("get_script_data");
        } else if (OPER_EXECUTE_AND_DOWNLOAD.equals(operationKey)) {
            getView().invokeOperation("get_script_data_dl");
        }
    }

    /**
     * An app parameter picks which debugger page opens. The editor is then sent debug_running with
     * no payload.
     */
    private void debugScript() {
        boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_scene_editorv2");
        String pageDataSourceId = isOpenNewSceneEditor ? "isc_script_debugger_v2" : "isc_script_debugger";
        FormOpener.showAppIdTabForm(this, pageDataSourceId, ResManager.loadKDString("脚本调试器", "ScriptExecuteFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), new HashMap<>());
        returnDataToCustomControl(CMD_DEBUG_RUNNING, null);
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
     * The incoming string is JSON carrying the script and its settings, not plain script text.
     */
    @Override
    protected void handleScript(String script) {
        executeScript(script);
    }

    /**
     * Expects the keys script (PseudoBase64-encoded), pwd, links, source and download. A non-null
     * password that fails validation stops the run before anything executes. A null password goes
     * ahead, but prepareConnections then builds a restricted context.
     */
    private void executeScript(String data) {
        Map<String, Object> map = (Map<String, Object>) Json.toObject(data);
        String script = PseudoBase64.decode((String) map.get("script"));
        String password = D.s(map.get("pwd"));
        List<Map<String, Object>> dblinks = (List<Map<String, Object>>) map.get("links");
        List<Map<String, Object>> resources = (List<Map<String, Object>>) map.get("source");
        boolean download = D.x(map.get("download"));
        if (password != null && !validatePWD(password)) {
            returnDataToCustomControl(CMD_PWD_ERROR, null);
            return;
        }
        execute(script, password, dblinks, resources, download);
    }

    private void execute(final String script, String password, List<Map<String, Object>> dblinks,
                         List<Map<String, Object>> resources, boolean download) {
        // start is taken before connections are opened, so the reported time includes context
        // setup and compilation.
        final long start = System.currentTimeMillis();

        // cns collects each connection as it is opened, so the finally block can close them even
        // when setup throws partway through.
        final List<ConnectionWrapper> cns = new ArrayList<ConnectionWrapper>();
        try {
            final Map<String, Object> ctx = prepareConnections(cns, password, dblinks, resources);

            final Script p = IscScript.compile(script, ctx);
            ScriptExecuteFormPlugin.prepareBeforeEval(password, p);

            // Evaluation runs inside a Front trace. The connection pool is created first, and a
            // task is registered for the current user while eval runs. The nested finally blocks
            // unregister the task before disposing the pool, even when eval throws.
            final Object result = TraceStack.trace(Caller.Front, new TraceTask() {
                public Object invoke() {
                    DataSourceResource.createConnectionPool();
                    try {
                        SignalManager.registerTask(RequestContext.get().getUserId());
                        try {
                            return p.eval(ctx);
                        } finally {
                            SignalManager.unregisterTask(RequestContext.get().getUserId());
                        }
                    } finally {
                        DataSourceResource.disposeConnectionPool();
                    }
                }
            });
            handleResult(start, result, download);
        } catch (Throwable e) {
            long end = System.currentTimeMillis();
            String errorMsg = ShowStackTraceUtil.getErrorMsg(e);
            setResult(false, errorMsg, start, end);
        } finally {
            // Runs on success and failure alike. Connections are closed and summarised, resources
            // become JSON cut to 1999 characters, and a log entry is queued.
            String links = closeConnections(cns);
            String res = StringUtil.trim(collectResources(resources), 1999);
            saveLog(script, links, res);
        }
    }

    /**
     * Throw.toMessage turns the evaluation result into the text that is both shown and downloaded.
     * The end time is taken only after eval returns.
     */
    private void handleResult(long start, Object result, boolean download) {
        long end = System.currentTimeMillis();
        String s = Throw.toMessage(result);
        setResult(true, s, start, end);
        if (download) {
            downloadResult(s, getView());
        }
    }

    /**
     * Null text returns quietly, and over-limit text returns after the size message. The file name
     * embeds the current time in yyyyMMdd_HHmmss form. Any failure while saving or opening the
     * file is rethrown as IscBizException with the cause's message.
     */
    private void downloadResult(String s, IFormView view) {
        if (s == null) {
            return;
        }
        if (isResultOverSize(s)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String format = sdf.format(new Date());
        try (InputStream input = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    String.format(ResManager.loadKDString("脚本执行工具_%s.txt", "ScriptExecuteFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]), format), input, 300);
            FileUtil.addDownloadPermission("isc_script_tool", url, view.getFormShowParameter().getServiceAppId());
            view.openUrl(url);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("下载失败，原因：%s", "ScriptExecuteFormPlugin_26",
                                                                          "isc-iscb-platform-formplugin", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Size comes from DbUtil.getObjectSize, not from string length, and is compared with
     * QueryList's result-set limit. A size equal to the limit already counts as too large, and the
     * message shows the limit.
     */
    private boolean isResultOverSize(String s) {
        long objectSize = DbUtil.getObjectSize(s);
        int maxSize = QueryList.getResultSetMaxSize();
        if (objectSize >= maxSize) {
            FormOpener.showMessage(this,
                    ResManager.loadKDString("下载内容超出系统允许上限。", "ScriptExecuteFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("脚本执行结果的总字节数已经超过允许下载的最大值%s个字节，建议解决办法：优化执行脚本；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。",
                            "ScriptExecuteFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]), maxSize));
            return true;
        }
        return false;
    }

    /**
     * Builds the resource summary for the log. Entries with an empty res_category are skipped, and
     * each kept entry becomes type, number and alias. A null list gives the JSON of an empty list.
     */
    private String collectResources(List<Map<String, Object>> resources) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (resources != null) {
            for (Map<String, Object> resource : resources) {
                if (StringUtils.isEmpty(D.s(resource.get("res_category")))) {
                    continue;
                }
                Map<String, Object> res = new HashMap<>(3);
                res.put("type", resource.get("res_category"));
                res.put("number", resource.get("number"));
                res.put("alias", resource.get("res_alias"));
                result.add(res);
            }
        }
        return Json.toString(result);
    }

    /**
     * The tips line shows the start and end clock times and the elapsed milliseconds. For example,
     * start 1000 and end 1250 report 250. The result text is capped by trim at 100000 characters.
     */
    private void setResult(boolean isSuccess, String result, long start, long end) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        String tips = String.format(ResManager.loadKDString("本次执行开始于：%1$s，结束于：%2$s，\r\n耗时：%3$s毫秒，结果：",
                "ScriptExecuteFormPlugin_29", "isc-iscb-platform-formplugin", new Object[0]),
                TimeUtil.getInteTime(D.t(start), df),
                TimeUtil.getInteTime(D.t(end), df),
                end - start);
        Map<String, Object> info = new HashMap<>(3);
        info.put("tips", tips);
        info.put("originalRes", trim(result, 100000));
        info.put("isSuccess", isSuccess);
        returnDataToCustomControl(CMD_RETURN_EDITOR_RESULT, info);
    }

    /**
     * Null becomes the text "null". Longer text keeps its first max characters plus "...", so max
     * 5 and "abcdefg" give "abcde...".
     */
    private Object trim(String s, int max) {
        if (s == null) {
            return "null";
        }
        if (s.length() > max) {
            return s.substring(0, max) + "...";
        }
        return s;
    }

    /**
     * The log is handed to LightTaskManager as a LightTask rather than saved inline. Each task
     * carries its own random id.
     */
    private void saveLog(final String script, final String links, final String resources) {
        LightTaskManager.submit(new LightTask() {
            public void run() {
                saveExecuteLog(links, script, resources);
            }

            public String getId() {
                return id;
            }

            private String id = UUID.randomUUID().toString();
        });
    }

    /**
     * First closes whatever SqlRuntime holds as current, which is the SelfConnection set in
     * prepareConnections, and clears it. Then it closes each link connection and records its
     * number followed by ';'. With no links the summary is "$this", and a summary up to 50
     * characters is returned whole. Longer summaries are shortened and end with "..".
     */
    private String closeConnections(List<ConnectionWrapper> cns) {
        DbUtil.close(SqlRuntime.getCurrent(), false);
        SqlRuntime.setCurrent(null);

        StringBuilder links = new StringBuilder();
        for (ConnectionWrapper cn : cns) {
            links.append(cn.getConfig().get("number")).append(';');
            ConnectorUtil.close(cn);
        }
        return links.length() == 0 ? "$this" :
                links.length() <= 50 ? links.toString() :
                        links.toString().substring(1, 48) + "..";
    }

    /**
     * Builds the script context, and the helper functions are always bound. Without a password the
     * context stops after those helpers. Every HTTP-style name is then bound to one evaluator that
     * throws UnsupportedOperationException, and no links, resources, $this or data-access
     * functions are added.
     */
    private Map<String, Object> prepareConnections(List<ConnectionWrapper> cns, String password, List<Map<String, Object>> dblinks,
                                                   List<Map<String, Object>> resources) {
        final Map<String, Object> ctx = new HashMap<String, Object>(8);
        ctx.put("encode", new kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction());
        ctx.put("decode", new kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction());
        ctx.put("LicenseInfo", new kd.isc.iscb.formplugin.dc.LicenseInfo());
        ctx.put("InstanceInfo", new kd.isc.iscb.formplugin.dc.InstanceInfo());
        ctx.put("calc_eas_pwd", new kd.isc.iscb.platform.core.dc.e.v.a.CalcEasPwd());
        ctx.put("ScheduledTasks", new kd.isc.iscb.formplugin.dc.ScheduledTasks());
        ctx.put("RunningTasks", new kd.isc.iscb.formplugin.dc.RunningTasks());
        if (password == null) {
            Evaluator fn = new Evaluator() {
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

        // Links are bound before resources and share one alias set. A duplicate alias across the
        // two lists therefore throws when the later entry is added.
        Set<String> alias_set = new HashSet<String>();
        setConnections(cns, ctx, alias_set, dblinks);
        setResources(ctx, alias_set, resources);

        // This SelfConnection is the one closeConnections later closes and clears through
        // SqlRuntime.
        SelfConnection cn = new SelfConnection();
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
        ctx.put("BusinessFlowDataService", new BusinessFlowDataToolKit());

        return ctx;
    }

    /**
     * res_category is upper-cased and must match a ResourceCategory constant. A missing category
     * throws NullPointerException and an unknown one throws IllegalArgumentException, and
     * execute's catch reports either as a failed run. Each resource is bound under its alias.
     */
    private void setResources(Map<String, Object> ctx, Set<String> alias_set, List<Map<String, Object>> resources) {
        if (resources != null) {
            for (Map<String, Object> resource : resources) {
                String s = ((String) resource.get("res_category")).toUpperCase();
                ResourceCategory category = ResourceCategory.valueOf(s);
                Resource res = create(resource, category);
                String alias = D.s(resource.get("res_alias"));
                checkAndAddSet(alias_set, alias);
                ctx.put(alias, res);
            }
        }
    }

    /**
     * Each link is opened by its connection id and added to cns before it is bound, so it is
     * closed even if a later alias check throws. It is bound twice, under its number and under its
     * alias. Only the alias goes through the duplicate check.
     */
    private void setConnections(List<ConnectionWrapper> cns, Map<String, Object> ctx, Set<String> alias_set,
                                List<Map<String, Object>> dblinks) {
        if (dblinks != null) {
            for (Map<String, Object> dblink : dblinks) {
                ConnectionWrapper cn2;
                cns.add(cn2 = ConnectionManager.getConnection(D.l(dblink.get("connection"))));
                ctx.put(D.s(dblink.get("number")), cn2);
                String alias = D.s(dblink.get("alias"));
                checkAndAddSet(alias_set, alias);
                ctx.put(alias, cn2);
            }
        }
    }

    /**
     * Throws KDBizException naming the alias when the alias is already in the set, and otherwise
     * records it. Null counts as a value too, so two null aliases also collide.
     */
    private void checkAndAddSet(Set<String> alias_set, String alias) {
        if (alias_set.contains(alias)) {
            throw new KDBizException(String.format(ResManager.loadKDString("【系统连接】分录和【依赖资源】分录中别名【%s】存在重复值，请检查。",
                            "ScriptExecuteFormPlugin_31",
                            "isc-iscb-platform-formplugin",
                            new Object[0]),
                    alias));
        } else {
            alias_set.add(alias);
        }
    }

    /**
     * Maps the editor's res_ref, number and name to the category's id, name and title.
     */
    private static Resource create(Map<String, Object> resource, ResourceCategory category) {
        long id = D.l(resource.get("res_ref"));
        String name = D.s(resource.get("number"));
        String title = D.s(resource.get("name"));
        return category.create(id, name, title);
    }

    /**
     * Writes one isc_sql_exe_log row containing the links summary, or {none} when it is null. The
     * row also stores the script, the current user, the current time and the resources JSON.
     */
    private void saveExecuteLog(String dataSource, String script, String resources) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sql_exe_log");
        log.set("data_source", dataSource == null ? "{none}" : dataSource);
        log.set("sql", script);
        log.set("creator", RequestContext.get().getUserId());
        log.set("createtime", Timestamp.valueOf(LocalDateTime.now()));
        log.set("resources", resources);
        SaveServiceHelper.save(new DynamicObject[]{
                log
        });
    }

    /**
     * Opens a modal, untitled lookup list of entity through formId at 960 by 580 pixels, with
     * single or multiple selection. callback becomes the close-callback action id that
     * closedCallBack routes. filters are applied only when non-empty.
     */
    public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback, String formId, boolean multiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(formId);
        //设置显示长宽
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setLookUp(true);
        param.setShowTitle(false);
        param.setMultiSelect(multiSelect);
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallback = new CloseCallBack(form, callback);
        param.setCloseCallBack(closeCallback);
        if (filters != null && filters.length > 0) {
            param.getListFilterParameter()
                 .setQFilters(Arrays.asList(filters));
        }
        form.getView()
            .showForm(param);
    }

}
