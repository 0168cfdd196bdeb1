/*
 * Turns uploaded documents into saved WebAPI records by asking a generative-AI prompt service for
 * curl commands. beforeBindData puts the prompt id and a fresh chat session id in the page cache,
 * and createWebApiByAi reads them back later. Before the create_by_ai operation runs,
 * beforeDoOperation checks that the robot is enabled, that a document is attached and that a data
 * source is chosen. afterDoOperation then sends the attachment text to the AI and parses the reply
 * as a JSON array of curl strings. Each string becomes an HttpItem, and saveWebApi stores one
 * isc_apic_webapi record per item under the chosen data source. beforeF7Select limits which data
 * sources the picker offers.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.formplugin.robot.SmartRobotUtil;
import kd.isc.iscb.formplugin.robot.SmartScriptTypeEnum;
import kd.isc.iscb.formplugin.util.AttachmentUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.parsers.ApiParserFactory;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * AI生成WebAPI
 */
public class CreateWebApiByAiFormPlugin extends AbstractFormPlugin implements Const, BeforeF7SelectListener {

    /**
     * Logs the AI input and output at warn level, so both show up in the logs under ordinary log
     * settings.
     */
    private static final Log LOGGER = LogFactory.getLog(CreateWebApiByAiFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseentity = (BasedataEdit) this.getView().getControl("data_source");
        baseentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        boolean enableRobot = isSmartRobotEnabled();
        if (enableRobot) {
            long gaiPromptId = SmartScriptTypeEnum.WebAPIGenerationEX.getGaiPromptId();
            // The page cache holds strings, so the id is stored with D.s and read back with D.l.
            getPageCache().put("gaiPromptId", D.s(gaiPromptId));
            //会话id
            getPageCache().put("chatSessionId", UUID.randomUUID().toString());

        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先按tips链接指引配置集成智能机器人。", "CreateWebApiByAiFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
        this.getView().setVisible(false, "flexpanelap1");

    }

    private boolean isSmartRobotEnabled() {
        // True when an isc_smart_robot row exists whose number is the WebAPIGenerationEX number
        // and whose enable flag is "1".
        QFilter qFilter = new QFilter("number", "=", SmartScriptTypeEnum.WebAPIGenerationEX.getNumber());
        qFilter.and("enable", "=", "1");
        return QueryServiceHelper.exists("isc_smart_robot", new QFilter[]{qFilter});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate oper = (AbstractOperate) args.getSource();
        String key = oper.getOperateKey();
        if ("create_by_ai".equals(key)) {
            if (!isSmartRobotEnabled()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先按tips链接指引配置集成智能机器人。", "CreateWebApiByAiFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
            }

            //校验至少上传了一个文件
            AttachmentPanel panel = (AttachmentPanel) getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentList = panel.getAttachmentData();
            if (attachmentList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少上传一个文档。", "CreateWebApiByAiFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
            }

            // A data_source_id that converts to 0 counts as no data source chosen.
            if (D.l(getModel().getValue("data_source_id")) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个数据源。", "CreateWebApiByAiFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Any Throwable from generation, including curl parse errors, ends in an error dialog
        // instead of leaving the handler.
        try {
            if ("create_by_ai".equals(args.getOperateKey())) {
                createWebApiByAi();
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    private void createWebApiByAi() {
        String fileContent = AttachmentUtil.getAttachmentContent(this, "attachmentpanelap");
        String chatSessionId = getPageCache().get("chatSessionId");
        long gaiPromptId = D.l(getPageCache().get("gaiPromptId"));
        String text = ResManager.loadKDString("请帮忙生成curl命令", "CreateWebApiByAiFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]);

        Map<String, String> promptInput = new HashMap<>();
        promptInput.put("info", fileContent);
        LOGGER.warn("WebAPI生成，AI调用的输入是，chatSessionId：" + chatSessionId + "\n" + Json.toString(promptInput, true));
        // Calls the ai/gai GaiPromptService.syncCallUseHistoryMsg service with the session id, the
        // prompt id, the instruction text and a map whose "info" key holds the document text; the
        // reply is used as a map.
        Map<String, Object> resp = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCallUseHistoryMsg",
                new Object[]{chatSessionId,
                        gaiPromptId,
                        text,
                        promptInput});
        LOGGER.warn("WebAPI生成，AI返回的结果是：" + Json.toString(resp, true));
        // SmartRobotUtil.formatAiResp pulls the reply text out of the response map.
        String aiResult = SmartRobotUtil.formatAiResp(resp);

        JSONArray jsons = null;
        // First tries to parse the whole reply. On failure it cuts from the first '[' to the last
        // ']' and parses again, e.g. abc ["curl x"] def becomes ["curl x"]. With no brackets, or
        // if the second parse also fails, the raw reply is shown in a dialog and nothing is saved.
        try {
            jsons = JSONArray.parseArray(aiResult);
        } catch (JSONException e) {
            int i = aiResult.indexOf((int) '[');
            int j = aiResult.lastIndexOf((int) ']');
            if (i > -1 && j > -1) {
                String sub = aiResult.substring(i, j + 1);
                try {
                    jsons = JSONArray.parseArray(sub);
                } catch (JSONException ee) {
                    LOGGER.error("WebAPI生成助手返回的信息不是json无法解析", e);
                    String tips = ResManager.loadKDString("WebAPI生成助手返回的信息不是json无法解析：%s", "CreateWebApiByAiFormPlugin_6", "isc-iscb-platform-formplugin", aiResult);
                    showTipsMessage(tips);
                    return;
                }
            } else {
                LOGGER.error("WebAPI生成助手返回的信息不是json无法解析", e);
                String tips = ResManager.loadKDString("WebAPI生成助手返回的信息不是json无法解析：%s", "CreateWebApiByAiFormPlugin_6", "isc-iscb-platform-formplugin", aiResult);
                showTipsMessage(tips);
                return;
            }
        }
        // A null or empty array shows the full response in the dialog and saves nothing.
        if (jsons == null || jsons.isEmpty()) {
            String tips = ResManager.loadKDString("WebAPI生成助手没有返回任何信息，原始结果为：%s", "CreateWebApiByAiFormPlugin_8", "isc-iscb-platform-formplugin", Json.toString(resp, true));
            showTipsMessage(tips);
            return;
        }
        List<HttpItem> items = new ArrayList<>(jsons.size());
        for (Object json : jsons) {
            // Each element is turned into a string and parsed by the CURL parser; a parse failure
            // ends the run in afterDoOperation's error dialog.
            HttpItem i = (HttpItem) ApiParserFactory.getParser("CURL").parse(D.s(json));
            items.add(i);
        }
        // Items are saved first; then the count goes back to the parent form and this view closes.
        saveWebApi(items);
        getView().returnDataToParent(items.size());
        getView().close();

    }

    private void showTipsMessage(String tips) {
        // Shows the message in the isc_text_content_dialog form, passed as its "content"
        // parameter.
        String title = ResManager.loadKDString("出现了一点小问题", "CreateWebApiByAiFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]);
        Map<String, Object> params = new HashMap<>();
        params.put("content", tips);
        FormOpener.showForm(this, "isc_text_content_dialog", title, params, null);
    }


    /**
     * Builds and saves one isc_apic_webapi object per item. The number and name come from the last
     * path segment: /api/v1/users gives the name users and the number users_ plus a hash. Segments
     * longer than 50 characters are cut to 50 for the name, and a path without '/' leaves both
     * unset. The handler classes write headers, query params and the request and response bodies
     * into the object's own entry collections. Each object is saved on its own through
     * ConnectorUtil.save.
     */
    public void saveWebApi(List<HttpItem> items) {
        for (HttpItem httpItem : items) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
            UrlItem urlItem = httpItem.getUrlItem();
            String path = urlItem.getPath();
            int i = path.lastIndexOf('/');
            if (i >= 0) {
                String number = path.substring(i + 1);
                // The hash of a random UUID keeps numbers apart when several commands end in the
                // same segment.
                obj.set("number", number + "_" + Hash.mur16(UUID.randomUUID()));
                obj.set("name", number.length() > 50 ? number.substring(0, 50) : number);

            }
            obj.set("url_path", path);
            obj.set("url_prefix", urlItem.getUrlPrefix());
            obj.set("method", httpItem.getHttpMethod());
            obj.set("is_multipart", httpItem.bodyIsFormData());
            obj.set("web_req_header", ReqHeadHandler.initHeaders(httpItem.getHeaders(), obj));
            obj.set("web_url_params", UrlParamHandler.initParams(urlItem.getQueryParamMap(), obj));

            obj.set("web_req_body", ReqHandler.initReqBody(httpItem, obj));

            // need_format_result and web_resp_body are set only when the response sample gave at
            // least one row.
            DynamicObjectCollection value = RespHandler.initRespBody(httpItem.getResp(), obj);
            if (value.size() > 0) {
                obj.set("need_format_result", true);
                obj.set("web_resp_body", value);
            }

            // The new WebAPI's group is the data source chosen on this form.
            obj.set("group", getModel().getValue("data_source"));

            ConnectorUtil.save(obj);
        }

        // The saved count appears in a three-second notification and in the tips label, and the
        // hidden panel is made visible.
        String tips = ResManager.loadKDString("已为您生成%s个WebAPI，请到列表查看调整。", "CreateWebApiByAiFormPlugin_5", "isc-iscb-platform-formplugin", items.size());
        this.getView().showSuccessNotification(tips, 3000);
        Label label = (Label) getControl("tips");
        label.setText(tips);
        this.getView().setVisible(true, "flexpanelap1");
        this.getView().updateView("flexpanelap1");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The "open" custom event opens the help page URL looked up for the key
        // CreateWebApiByAiFormPlugin_1.
        if ("open".equals(e.getEventName())) {
            this.getView().openUrl(FormUrlUtil.getUrlForOpen("CreateWebApiByAiFormPlugin_1"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("data_source".equals(fieldKey)) {
            List<Long> webApiLinkIds = WebApiFormPlugin.getWebApiLinks();
            Set<Long> webApiDataSourceIds = WebApiFormPlugin.getWebApiDataSources(webApiLinkIds);
            QFilter qFilter = new QFilter("id", "in", webApiDataSourceIds);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String source_app = D.s(getView().getFormShowParameter().getCustomParam("source_app"));
            if(source_app!=null) {
                showParameter.getCustomParams().put("source_app",source_app);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }
}
