/*
 * Backs an interactive HTTP request debugging form. The user edits the URL parameters, request
 * headers and request body either as entry rows or as free text, and switches between the two
 * views. On "send", buildHttpItem first brings rows and text into agreement. It then builds an
 * HttpItem and generates a script and a curl command from it. The script is evaluated to perform
 * the call, and the response headers, cookies and body are filled back into entries. Each send
 * writes an isc_api_post_log record, and restorePage can later read a log in that same JSON shape
 * to rebuild the form.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.FormatType;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.SystemContext;
import kd.isc.iscb.util.script.misc.Xml;

import org.w3c.dom.Document;

/**
 * The form plugin shares one data entity across all handlers. The three IS_SHOW_* flags decide
 * which view of each section currently holds the user's data, so every handler must read the
 * matching view before converting.
 */
public class ApiPostFormPlugin extends AbstractFormPlugin implements Const {

    /**
     * When a flag is true, that section is edited as text: req_url_text, req_head_text or
     * req_body_text. When it is false, the section is edited as the web_url_params, web_req_header
     * or web_req_body entries.
     */
    public static final String IS_SHOW_REQ_URL_TEXT = "is_show_req_url_text";
    public static final String IS_SHOW_REQ_HEAD_TEXT = "is_show_req_head_text";
    public static final String IS_SHOW_REQ_BODY_TEXT = "is_show_req_body_text";

    /**
     * Property names that buildApiModel leaves out of the saved log at every nesting level: the
     * generated script and curl, plus all response data.
     */
    public static final List<String> unLogsNames = Arrays
            .asList("script", "curl", "web_resp_header", "web_resp_body", "web_resp_cookie");

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // A non-empty "log" custom parameter means the form was opened to replay a saved request;
        // otherwise it starts as a fresh request.
        String log = (String)getView().getFormShowParameter().getCustomParam("log");

        if (StringUtil.isEmpty(log)) {
            DynamicObjectCollection web_req_bodys =
                    getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
            // A fresh form starts with exactly one header row, Content-Type: application/json,
            // which createContentTypeHeader puts first.
            web_req_bodys.clear();
            // 默认添加一个req_header
            createContentTypeHeader(web_req_bodys, "application/json");

            activeReqHead();
        } else {
            // The tabs are activated only after the values are restored, so the request body and
            // response script are what the user sees first on replay.
            restorePage(log);
            // 激活请求body
            activeReqBody();
            // 显示resp脚本参数页签
            activeRespScript();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag, so edits made while debugging are not reported as unsaved
        // changes when the form closes.
        getModel().setDataChanged(false);

    }

    /**
     * Expects a JSON object keyed by top-level property name, as buildApiModel writes it; entry
     * properties map to a list of row maps.
     */
    public void restorePage(String log) {
        Map<String, Object> logMap = (Map<String, Object>)Json.toObject(log);

        DataEntityPropertyCollection properties =
                getModel().getDataEntity().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            Object prop_value = logMap.get(property.getName());
            // Only an entry with a value in the log is rebuilt row by row. Every other property,
            // including one missing from the log, goes through setValue, so a missing key sets
            // that field to null.
            if (property instanceof EntryProp && prop_value != null) {

                DynamicObjectCollection objectCollection =
                        getModel().getDataEntity(true).getDynamicObjectCollection(property.getName());
                objectCollection.clear();
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> list = (ArrayList<Map<String, Object>>)prop_value;

                for (Map<String, Object> map : list) {
                    DynamicObject object = objectCollection.addNew();
                    for (IDataEntityProperty iDataEntityProperty : object.getDataEntityType()
                            .getProperties()) {
                        // Each row property is copied by name, so a column absent from the logged
                        // row map ends up null in the rebuilt row.
                        object.set(iDataEntityProperty.getName(), map.get(iDataEntityProperty.getName()));
                    }
                }
            } else {
                getModel().setValue(property.getName(), prop_value);
            }
        }
    }

    private void activeRespScript() {
        Tab tabCtrl = getView().getControl("tabap");
        tabCtrl.activeTab("resp_script");
    }

    private void activeReqHead() {
        Tab tabCtrl = getView().getControl("tabauth");
        tabCtrl.activeTab("req_head");
    }

    private void activeReqBody() {
        Tab tabCtrl = getView().getControl("tabauth");
        tabCtrl.activeTab("req_body");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        DynamicObject obj = getModel().getDataEntity(true);
        // body_type and body_type_copy mirror each other. A change to either one rewrites the
        // Content-Type header row, the Content-Type line in req_head_text, and then both fields.
        if ("body_type".equals(name) || "body_type_copy".equals(name)) {
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            updateReqHeaderContentTypeValue(obj, newValue);
            updateReqHeaderMultiLines(obj, newValue);
            // "none" means no body, so the body text, the body entries and the multipart flag are
            // all reset.
            if ("none".equals(newValue)) {
                clearReqBodyText();
                clearReqBody(obj);
                obj.set("is_multipart", false);
            }
            // The two fields are written to the entity directly and then redrawn with updateView,
            // rather than set through the model.
            obj.set("body_type", newValue);
            obj.set("body_type_copy", newValue);
            getView().updateView("body_type");
            getView().updateView("body_type_copy");

        } else if ("method".equalsIgnoreCase(name)) {
            // 选择GET方式时，删除req_body
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            // GET carries no body: the Content-Type header row is set to "none", the body is
            // cleared, and both body type fields are set to "none" through the model.
            if ("GET".equalsIgnoreCase(newValue)) {
                updateReqHeaderContentTypeValue(obj, "none");
                clearReqBody(obj);
                clearReqBodyText();
                getModel().setValue("body_type", "none");
                getModel().setValue("body_type_copy", "none");
            }
        } else if ("url".equalsIgnoreCase(name)) {
            // 输入了请求参数，则自动添加到请求参数
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            // Example: entering "x/api?a=1&b=2" leaves "x/api" in url. The query part becomes
            // web_url_params rows through UrlParamHandler, which replaces the existing parameter
            // rows. A URL without "?" is left as typed.
            if (newValue != null && newValue.contains("?")) {
                obj.set("url", newValue.substring(0, newValue.indexOf("?")));
                // 处理url参数
                UrlItem urlItem = new UrlItem(newValue);
                DynamicObjectCollection initParams =
                        UrlParamHandler.initParams(urlItem.getQueryParamMap(), obj);
                obj.set("web_url_params", initParams);
                getView().updateView("web_url_params");
                getView().updateView("url");
            }
        }
    }

    /**
     * Empties the body entries and redraws them; the body text is cleared separately by
     * clearReqBodyText.
     */
    public void clearReqBody(DynamicObject obj) {
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_body");
        collection.clear();
        getView().updateView("web_req_body");
    }

    /**
     * Keeps the header text view in step with a body type change. The text is parsed into
     * name/value pairs, every Content-Type key (any case) gets newValue, and the pairs are written
     * back as lines. If the text has no Content-Type line, none is added here.
     */
    public void updateReqHeaderMultiLines(DynamicObject obj, String newValue) {
        String req_head_text = obj.getString("req_head_text");
        List<Map<String, String>> pairs = new PostParamModel(req_head_text).getPairList();
        for (Map<String, String> pair : pairs) {
            Set<Map.Entry<String, String>> entries = pair.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    // Only the value of an existing key is replaced, which leaves the map's
                    // structure unchanged during iteration.
                    pair.put(entry.getKey(), newValue);
                }
            }
        }
        String headerString = PostParamModel.parseMutiLines(pairs);
        getModel().setValue("req_head_text", headerString);
    }

    /**
     * 更新req_web_header的req_h_param_value
     * 
     * @param obj
     * @param newValue
     */
    public void updateReqHeaderContentTypeValue(DynamicObject obj, String newValue) {
        // Every Content-Type row (any case) receives newValue. When none exists, a Content-Type
        // row of application/json is inserted first, not newValue.
        boolean isHasContentType = false;

        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_header");
        for (DynamicObject object : collection) {
            if ("Content-Type".equalsIgnoreCase(object.getString("req_h_param_name"))) {
                isHasContentType = true;
                object.set("req_h_param_value", newValue);
            }
        }

        if (!isHasContentType) {
            // 默认添加一个req_header
            createContentTypeHeader(collection, "application/json");
        }
        getView().updateView("web_req_header");
    }

    /**
     * 请求体切换
     * 
     * @param obj
     */
    public void switchReqBody(DynamicObject obj) {
        // Runs after afterDoOperation has already flipped the flag, so isShow is the mode being
        // switched to. True means building the text from the entries; false means parsing the text
        // into entries.
        boolean isShow = obj.getBoolean(IS_SHOW_REQ_BODY_TEXT);
        if (isShow) {
            String rawType = obj.getString("body_type");
            // No text is generated for "none" or multipart/form-data; the body text is simply
            // emptied.
            if ("none".equals(rawType) || rawType.equals("multipart/form-data")) {
                // none或multipart类型时清空请求体文本
                clearReqBodyText();
            } else {
                refreshReqBodyText(obj);
            }
        } else {
            refreshReqBodyEntry(obj);
        }
    }

    public void clearReqBodyText() {
        getModel().setValue("req_body_text", null);
    }

    /**
     * Turns the body entries into text. The rows' example values form a map, and the map is
     * printed as pretty JSON. The format type chosen by the request Content-Type then supplies an
     * expression over data. "var data = <json>;\nreturn <expr>;" is compiled and evaluated, and
     * its result becomes req_body_text.
     */
    public void refreshReqBodyText(DynamicObject obj) {
        // 切换显示、发送请求前调用
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_body");

        WebReqBody reqBody = new WebReqBody(collection);
        Map<String, Object> exampleParamMap = reqBody.getExampleParamMap();

        // 先将map格式化成json
        String jsonString = Json.toString(exampleParamMap, true);
        // 根据content_type生成格式化脚本
        String script = getFormatType(getReqContentType()).genScript(jsonString);

        // 格式化json字符串
        String dataScript = "var data = " + jsonString + ";\n" + "return " + script + ";";
        getModel().setValue("req_body_text", Script.compile(dataScript).eval());
    }

    /**
     * The reverse of refreshReqBodyText. The body text is parsed by the format type chosen by the
     * request Content-Type, printed as JSON, and turned into body entry rows by ReqHandler.
     */
    public void refreshReqBodyEntry(DynamicObject obj) {
        String reqBodyText = obj.getString("req_body_text");

        try {
            // 根据content_type动态解析body
            FormatType formatType = getReqFormatType();
            Map<String, Object> parse = formatType.parse(reqBodyText);

            obj.set("web_req_body", ReqHandler.initReqBody(Json.toString(parse, true), obj));
            getView().updateView("web_req_body");

        } catch (Throwable e) {
            // Any parse or conversion error, for example text that does not match the
            // Content-Type, leaves the existing entries in place and only shows a tip.
            getView().showTipNotification(ResManager.loadKDString("请求体文本切换分录异常，取消切换操作。",
                    "ApiPostFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Empty or missing Content-Type falls back to JSON through getFormatType.
     */
    public FormatType getReqFormatType() {
        String contentType = getReqContentType();
        return getFormatType(contentType);
    }

    /**
     * Reads the response Content-Type, so it only reflects the current call once setRespHeader has
     * filled web_resp_header.
     */
    public FormatType getRespFormatType() {
        String contentType = getRespContentType();
        return getFormatType(contentType);
    }

    /**
     * 请求参数切换
     * 
     * @param obj
     */
    public void switchReqHead(DynamicObject obj) {
        // True means the header rows are serialized into req_head_text by PostParamModel. False
        // means the text is parsed back into rows.
        boolean isShow = obj.getBoolean(IS_SHOW_REQ_HEAD_TEXT);
        if (isShow) {
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_header");
            String pairsText =
                    new PostParamModel(collection, "req_h_param_name", "req_h_param_value").toString();

            getModel().setValue("req_head_text", pairsText);
        } else {
            // 存储到entry，再传入到service请求
            refreshReqHeaderEntry(obj);
        }
    }

    /**
     * 文本->分录
     * 
     * @param obj
     */
    public void refreshReqHeaderEntry(DynamicObject obj) {
        // Rebuilds the header rows entirely from req_head_text, replacing whatever rows were
        // there.
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_header");

        String reqHeadText = obj.getString("req_head_text");
        List<Map<String, String>> pairs = new PostParamModel(reqHeadText).getPairList();

        // The same collection as collection above; clearing it first means each pair in the text
        // yields exactly one new row, duplicates included.
        DynamicObjectCollection headers = obj.getDynamicObjectCollection("web_req_header");
        headers.clear();

        // content-type 目前作为req_header来统一处理
        boolean isHasContentType = false;
        for (Map<String, String> pair : pairs) {
            for (Map.Entry<String, String> entry : pair.entrySet()) {
                // Each row's description is set to its header name, since the text carries no
                // description.
                DynamicObject item = collection.addNew();

                String headName = entry.getKey();
                String headVal = entry.getValue();
                if ("Content-Type".equalsIgnoreCase(headName)) {
                    isHasContentType = true;
                }

                item.set("req_h_param_name", headName);
                item.set("req_h_param_desc", headName);
                item.set("req_h_param_value", headVal);
            }
        }
        // If the text has no Content-Type line, an application/json one is added first, so
        // getReqContentType still finds a value.
        if (!isHasContentType) {
            createContentTypeHeader(collection, "application/json");
        }

        getView().updateView("web_req_header");
    }

    /**
     * 创建content-type的req_header
     * 
     * @param collection
     * @param contentType
     */
    public void createContentTypeHeader(DynamicObjectCollection collection, String contentType) {
        // Unlike rows made by addNew, this row is built by hand, so its id and seq are set
        // explicitly. Inserting at index 0 makes it the first row.
        DynamicObject item = new DynamicObject(collection.getDynamicObjectType());
        item.set("req_h_param_name", "Content-Type");
        item.set("req_h_param_desc", "Content-Type");
        item.set("req_h_param_value", contentType);
        // 设置分录id
        item.set("id", IDService.get().genLongId());
        // 设置分录seq
        item.set("seq", 1);
        collection.add(0, item);
    }

    /**
     * url参数切换
     * 
     * @param obj
     */
    public void switchUrlParams(DynamicObject obj) {
        // Same two-way switch as switchReqHead, for the URL parameter rows and req_url_text.
        boolean isShow = obj.getBoolean(IS_SHOW_REQ_URL_TEXT);
        if (isShow) {
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_url_params");

            String pairsText =
                    new PostParamModel(collection, "url_param_name", "url_param_value").toString();
            getModel().setValue("req_url_text", pairsText);
        } else {
            // 存储到entry，再传入到service请求
            refreshUrlParamsEntry(obj);
        }
    }

    /**
     * Rebuilds web_url_params from req_url_text; collection and urlParams are the same collection,
     * both cleared before rows are added.
     */
    public void refreshUrlParamsEntry(DynamicObject obj) {
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_url_params");
        collection.clear();

        String reqUrlText = obj.getString("req_url_text");
        List<Map<String, String>> pairs = new PostParamModel(reqUrlText).getPairList();

        DynamicObjectCollection urlParams = obj.getDynamicObjectCollection("web_url_params");
        urlParams.clear();
        for (Map<String, String> pair : pairs) {
            for (Map.Entry<String, String> entry : pair.entrySet()) {
                DynamicObject param = urlParams.addNew();

                String paramName = entry.getKey();
                String paramVal = entry.getValue();

                // A value that parses as a JSON list is marked as an array parameter; for example
                // "[1,2]" sets url_param_is_array. Values that fail to parse, or parse to anything
                // else, leave the flag unset.
                try {
                    Object tmp = Script.parseJson(paramVal);
                    if (tmp instanceof List) {
                        param.set("url_param_is_array", true);
                    }
                } catch (Throwable ex) {
                    // ignore ex
                }

                param.set("url_param_name", paramName);
                param.set("url_param_desc", paramName);
                param.set("url_param_value", paramVal);

            }
        }
        getView().updateView("web_url_params");
    }

    /**
     * Brings every section into the form that WebApi reads before building the request. Text-mode
     * URL parameters and headers are first parsed into their rows. An entry-mode body is rendered
     * into req_body_text, because generateTestHttpItem takes the body only as text.
     */
    private HttpItem buildHttpItem() {
        DynamicObject obj = getModel().getDataEntity(true);
        String url = obj.getString("url");
        // 文本模式下先由文本更新url参数分录
        if (obj.getBoolean(IS_SHOW_REQ_URL_TEXT)) {
            refreshUrlParamsEntry(obj);
        }
        // 文本模式下先由文本更新req_headers
        if (obj.getBoolean(IS_SHOW_REQ_HEAD_TEXT)) {
            refreshReqHeaderEntry(obj);
        }
        // 分录模式下先由分录生成req_body_text
        if (!obj.getBoolean(IS_SHOW_REQ_BODY_TEXT)) {
            refreshReqBodyText(obj);
        }
        // 构建WebApi
        String httpMethod = obj.getString("method");
        // The url field here no longer holds a query string, since propertyChanged moves it into
        // web_url_params.
        WebApi webApi = new WebApi(httpMethod, url, obj);
        // 生成httpItem
        return webApi.generateTestHttpItem(obj.getString("req_body_text"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DynamicObject obj = getModel().getDataEntity(true);
        try {
            // Dispatches on the operation key; any Throwable from a handler is shown as an error
            // message instead of propagating.
            if ("send".equals(operateKey)) {
                // Sending is refused when SystemContext reports a production environment, as the
                // tip text says; otherwise the test password must pass first.
                if (SystemContext.isProcEnv()) {
                    getView().showTipNotification(ResManager.loadKDString("生产环境禁止API调试。",
                            "ApiPostFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
                } else {
                    String password = D.s(getModel().getValue("password"));
                    if (FormOpener.isValidTestPwd(getView(), password)) {
                        sendRequest();
                    }
                }
            } else if ("switch_resp_body".equals(operateKey)) {
                // 切换响应结果
                getModel().setValue("is_show_resp_body_text",
                        !D.x(getModel().getValue("is_show_resp_body_text")));

            } else if ("switch_req_url".equals(operateKey)) {
                // 如果切换为多行文本，则先转换
                getModel().setValue(IS_SHOW_REQ_URL_TEXT,
                        !D.x(getModel().getValue(IS_SHOW_REQ_URL_TEXT)));
                // The flag is flipped before the password check, and the conversion runs only if
                // the password is accepted.
                String password = D.s(getModel().getValue("password"));
                if (FormOpener.isValidTestPwd(getView(), password)) {
                    switchUrlParams(obj);
                }
            } else if ("switch_req_head".equals(operateKey)) {
                // 如果切换为多行文本，则先转换
                getModel().setValue(IS_SHOW_REQ_HEAD_TEXT,
                        !D.x(getModel().getValue(IS_SHOW_REQ_HEAD_TEXT)));
                // Header switching converts without a password check, unlike the URL and body
                // switches.
                switchReqHead(obj);
            } else if ("switch_req_body".equals(operateKey)) {
                // 如果切换为多行文本，则先转换
                getModel().setValue(IS_SHOW_REQ_BODY_TEXT,
                        !D.x(getModel().getValue(IS_SHOW_REQ_BODY_TEXT)));
                String password = D.s(getModel().getValue("password"));
                if (FormOpener.isValidTestPwd(getView(), password)) {
                    switchReqBody(obj);
                }
            } else if ("release".equals(operateKey)) {
                releaseWebApi(obj);
            } else if ("conn_type".equals(operateKey)) {
                releaseConnType(obj);
            } else if ("log".equals(operateKey)) {
                // Opens the log list with id > 0 as its filter.
                FormOpener.showList(this, "isc_api_post_log", new QFilter("id", ">", 0));
            } else if ("pretty".equals(operateKey)) {
                String password = D.s(getModel().getValue("password"));
                if (FormOpener.isValidTestPwd(getView(), password)) {
                    prettyBody(obj);
                }
            } else if ("new".equals(operateKey)) {
                // Opens a new tab of this same form with a random UUID as its id parameter and no
                // "log" parameter, so beforeBindData starts it as a fresh request.
                HashMap<String, Object> params = new HashMap<>();
                params.put("id", UUID.randomUUID().toString());
                FormOpener.showTabForm(this, "isc_api_post_test", "", params, null);
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Reformats the body text in place for application/json and application/xml body types only;
     * other types are left untouched.
     */
    public void prettyBody(DynamicObject obj) {
        String req_body_text = D.s(obj.getString("req_body_text"));
        if (req_body_text != null) {
            String body_type = obj.getString("body_type");
            // The JSON is parsed with Script.parseJson and printed again by fastjson with pretty
            // formatting; invalid JSON throws and is reported by afterDoOperation.
            if ("application/json".equals(body_type)) {
                Object parse = Script.parseJson(req_body_text);
                String prettyString = JSON.toJSONString(parse, true);
                getModel().setValue("req_body_text", prettyString);
            } else if ("application/xml".equals(body_type)) {
                Document doc = Xml.parse(req_body_text);
                getModel().setValue("req_body_text", Xml.toString(doc, true));
            }
        }
    }

    /**
     * Needs the curl command stored by a previous send. It is converted to an HttpItem, serialized
     * by fastjson, and passed as apiModelString to the isc_conn_guide tab.
     */
    public void releaseConnType(DynamicObject obj) {
        String curl = obj.getString("curl");
        if (StringUtil.isEmpty(curl)) {
            getView().showTipNotification(ResManager.loadKDString("发送请求生成curl命令后才可发布连接类型。",
                    "ApiPostFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            Map<String, Object> params = new HashMap<>();
            // CRLF line breaks are turned into LF before HttpItem parses the curl text.
            params.put("apiModelString", JSON.toJSONString(new HttpItem(curl.replace("\r\n", "\n"))));
            FormOpener.showTabForm(this, "isc_conn_guide", null, params, "");
        }
    }

    /**
     * Same as releaseConnType, but the curl text is parsed without line-break normalization and
     * opened in a new isc_apic_webapi form.
     */
    public void releaseWebApi(DynamicObject obj) {
        String curl = obj.getString("curl");
        if (StringUtil.isEmpty(curl)) {
            getView().showTipNotification(ResManager.loadKDString("发送请求生成curl命令后才可发布WebApi。",
                    "ApiPostFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            HttpItem item = new HttpItem(curl);
            Map<String, Object> params = new HashMap<>(1);
            params.put("apiModelString", JSON.toJSONString(item));
            FormOpener.showAddNew(this, "isc_apic_webapi", params);
        }
    }

    /**
     * 根据传入的参数，组装httpItem，发送请求
     */
    public void sendRequest() {
        // Order matters: buildHttpItem syncs the sections, the script and curl are generated and
        // stored, and the script is evaluated. Then the response is filled in and the log saved.
        try {
            String url = getModel().getDataEntity().getString("url");

            if (StringUtil.isEmpty(url)) {
                getView().showTipNotification(ResManager.loadKDString("请输入URL。", "ApiPostFormPlugin_5",
                        "isc-iscb-platform-formplugin", new Object[0]));
                // An empty URL returns before the success notification, the only path that skips
                // it.
                return;
            }

            HttpItem httpItem = buildHttpItem();

            // 生成script脚本
            IscHttpFuncGenerator iscHttpFuncGenerator = new IscHttpFuncGenerator();
            // The evaluated script is expected to return a map with responseCode, headers, cookies
            // and result, which setRespData and saveSuccessLog read.
            String scriptString = iscHttpFuncGenerator.generate(httpItem, false);
            getModel().setValue("script", scriptString);
            // 生成curl命令
            getModel().setValue("curl", new CurlGenerator().generate(httpItem));

            // 执行脚本发起请求
            Script compile = Script.compile(scriptString);
            Map<String, Object> eval = (Map<String, Object>)compile.eval();
            // 回填返回结果
            setRespData(eval);
            // 保存执行的请求数据
            saveSuccessLog(eval);
        } catch (Throwable e) {
            // On any failure a log is still saved with an empty map, so its status is null. The
            // error text is then shown in the response body text view.
            saveSuccessLog(new HashMap<>());
            activeRespBodyEntry();
            getModel().setValue("resp_body_json", ShowStackTraceUtil.getErrorMsg(e));
            getModel().setValue("is_show_resp_body_text", true);
        }
        // Shown after both the normal and the failure path.
        getView().showSuccessNotification(ResManager.loadKDString("请求已发送。",
                "ApiPostFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
    }

    /**
     * 保存操作
     * 
     * @param eval
     */
    private void saveSuccessLog(Map<String, Object> eval) {
        DynamicObject obj = getModel().getDataEntity();

        // Each send creates a new log record with a fresh id, the current user and the current
        // time.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_api_post_log");
        log.set("id", IDService.get().genLongId());

        String url = obj.getString("url");

        log.set("url", url);
        log.set("method", obj.get("method"));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Timestamp(System.currentTimeMillis()));
        // Null when the request failed, since sendRequest then passes an empty map.
        log.set("status", eval.get("responseCode"));

        // 保存api_model_tag
        Map<String, Object> props = new HashMap<>();
        buildApiModel(obj, props);
        // api_model_tag holds the whole form as JSON minus unLogsNames; this is the shape
        // restorePage reads back.
        log.set("api_model_tag", Json.toString(props, true));

        // api_model keeps only the URL, passed through StringUtil.trim with a limit of 500.
        log.set("api_model", StringUtil.trim(url, 500));

        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * Recursively copies an entity into props. Plain properties are copied as they are; entry
     * properties become a list of row maps built by the same method.
     */
    @SuppressWarnings("unchecked")
    private void buildApiModel(DynamicObject object, Map<String, Object> props) {
        DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // The exclusion list is checked at every level, so a row column with one of these
            // names is dropped too.
            if (unLogsNames.contains(name)) {
                continue;
            }

            if (property instanceof EntryProp) {
                DynamicObjectCollection collection =
                        (DynamicObjectCollection)object.get(name);
                List<Map<String, Object>> lists = new ArrayList<>(collection.size());

                for (DynamicObject obj : collection) {
                    Map<String, Object> col = new HashMap<>();
                    buildApiModel(obj, col);
                    lists.add(col);
                }
                props.put(name, lists);
            } else {
                props.put(name, object.get(name));
            }
        }

        // These checks run on every map built, including each row. A row whose password flag is
        // set loses its value field, so the value is not written into the log.
        if (D.x(props.get("is_url_pwd"))) {
            props.remove("url_param_value");
        }

        if (D.x(props.get("is_head_pwd"))) {
            props.remove("req_h_param_value");
        }

        if (D.x(props.get("is_body_pwd"))) {
            props.remove("req_b_param_example");
        }
    }

    private void activeRespBodyEntry() {
        Tab tabCtrl = getView().getControl("tabap");
        tabCtrl.activeTab("resp_body");
    }

    /**
     * 返回结果回填
     * 
     * @param eval
     */
    private void setRespData(Map<String, Object> eval) {
        // Headers must be filled before the body, because setRespBody picks its parser from the
        // response Content-Type found in web_resp_header.
        setRespHeader(eval);
        setRespBody(eval);
        setRespCookie(eval);
    }

    /**
     * Replaces all cookie rows with one row per entry in the "cookies" map, each with a new id.
     */
    private void setRespCookie(Map<String, Object> eval) {
        DynamicObjectCollection respBody =
                getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_cookie");
        respBody.clear();
        Map<String, Object> cookies = (Map<String, Object>)eval.get("cookies");
        for (Map.Entry<String, Object> entry : cookies.entrySet()) {
            DynamicObject object = respBody.addNew();
            object.set("resp_h_cookie_key", entry.getKey());
            object.set("resp_h_cookie_value", entry.getValue());
            object.set("id", IDService.get().genLongId());
        }
        getView().updateView("web_resp_cookie");
    }

    /**
     * Replaces all response header rows with one row per entry in the "headers" map;
     * getRespContentType reads these rows.
     */
    private void setRespHeader(Map<String, Object> eval) {
        DynamicObjectCollection respBody =
                getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_header");
        respBody.clear();
        Map<String, Object> headers = (Map<String, Object>)eval.get("headers");
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            DynamicObject object = respBody.addNew();
            object.set("resp_h_header_key", entry.getKey());
            object.set("resp_h_header_value", entry.getValue());
            object.set("id", IDService.get().genLongId());
        }
        getView().updateView("web_resp_header");
    }

    /**
     * Parses the raw result with the response format type and hands it to RespHandler as JSON to
     * build the body rows. It then stores a reformatted JSON copy in resp_body_json and shows the
     * response body tab.
     */
    private void setRespBody(Map<String, Object> eval) {
        DynamicObject obj = getModel().getDataEntity(true);
        String result = D.s(eval.get("result"));
        try {
            FormatType formatType = getRespFormatType();
            Map<String, Object> parse = formatType.parse(result);

            DynamicObjectCollection dynamicObjects = RespHandler.initRespBody(
                    Json.toString(parse, true), obj);
            // A response that yields no rows, such as a scalar or an empty object, switches the
            // response view to text.
            if (dynamicObjects.size() == 0) {
                // 若json解析后，没有分录，则回退到文本模式
                getModel().setValue("is_show_resp_body_text", true);
            }
            obj.set("web_resp_body",
                    dynamicObjects);
            getView().updateView("web_resp_body");

            // If any step in the try throws, the catch stores the raw result unformatted; rows
            // already set before the failure stay in place.
            getModel().setValue("resp_body_json",
                    Json2.toString(Json.toObject(result)));
            activeRespBodyEntry();

        } catch (Throwable e) {
            // 若解析无json结果，则直接设置为原值
            getModel().setValue("resp_body_json",
                    result);
        }
    }

    /**
     * 根据content_type获取脚本类型
     * 
     * @param content_type
     * @return
     */
    public FormatType getFormatType(String content_type) {
        // Null or empty content type means JSON; anything else is resolved by
        // FormatType.getFormatTypeByContentType.
        FormatType formatType;
        if (StringUtil.isEmpty(content_type)) {
            formatType = FormatType.JSON; // 默认json
        } else {
            formatType = FormatType.getFormatTypeByContentType(content_type);
        }
        return formatType;
    }

    /**
     * 获取请求contenttype
     * 
     * @return
     */
    public String getReqContentType() {
        // Returns the value of the last Content-Type row (any case) in the request headers, or ""
        // when none exists.
        DynamicObjectCollection web_req_header =
                getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
        String content_type = "";
        for (DynamicObject object : web_req_header) {
            if ("Content-Type".equalsIgnoreCase(object.getString("req_h_param_name"))) {
                content_type = object.getString("req_h_param_value");
            }
        }
        return content_type;
    }

    /**
     * Same lookup over the response header rows; with no Content-Type it returns "", which
     * getFormatType treats as JSON.
     */
    public String getRespContentType() {
        DynamicObjectCollection web_resp_header =
                getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_header");
        String content_type = "";
        for (DynamicObject object : web_resp_header) {
            if ("Content-Type".equalsIgnoreCase(object.getString("resp_h_header_key"))) {
                content_type = object.getString("resp_h_header_value");
            }
        }
        return content_type;
    }

}
