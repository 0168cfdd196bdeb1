/*
 * Fills the detail form of a single data-copy execution log and serves its download. While
 * binding, beforeBindData loads the log's integration scheme and shows the source and target
 * payloads in two code editors, each passed through SchemaEncryptDataUtil and capped in length. It
 * then splits the log message into failed conversion-rule items, fills the rule_entity grid with
 * them and colours its cells. Hyperlink clicks on that grid open either the value-conversion rule
 * form or a help URL chosen by rule type. The download operation writes the log fields as JSON
 * plus the full stored detail into a temporary text file and opens its URL.
 */
package kd.isc.iscb.formplugin.log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 平面集成日志详情
 */
public class DataCopyExecLogFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    /**
     * 人工映射-链接
     */
    private static final String MAPPING_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_1");

    /**
     * SQL-数据查询失败-链接
     */
    private static final String SQL_QUERY_FAILURE_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_2");

    /**
     * SQL-链接
     */
    private static final String SQL_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_3");

    /**
     * 候选键映射-链接
     */
    private static final String AUTO_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_4");

    /**
     * 脚本-链接
     */
    private static final String SCRIPT_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_5");

    /**
     * 组合规则-链接
     */
    private static final String COMPOSITE_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_6");

    /**
     * 常量转换-链接
     */
    private static final String TLB_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_7");

    /**
     * 默认链接
     */
    private static final String DEFAULT_URL = FormUrlUtil.getValues("DataCopyExecLogFormPlugin_8");


    /**
     * Binding writes message_tag and adds rule_entity rows to the model, so without this the close
     * check would treat those writes as unsaved edits.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭页面时不校验数据变更
        e.setCheckDataChange(false);
    }

    /**
     * The payload editors and message are filled first, and the rule tab check runs after that.
     * This order means message_tag is read back after handlerMessageView may already have cut it
     * to its display length.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IDataModel model = this.getView().getModel();
        long logId = D.l(model.getDataEntity().getPkValue());
        Object dataCopySchema = model.getValue("data_copy_schema");
        // A missing scheme reference fails the instanceof test, so the payload editors are simply
        // left empty.
        if (dataCopySchema instanceof DynamicObject) {
            showMessage(model, logId, (DynamicObject) dataCopySchema);
        }

        String message = D.s(this.getModel().getValue("message_tag"));
        // The rule tab is shown only when the message contains the conversion-rule marker. A null
        // message hides the tab.
        boolean needShowRuleTab = message != null && message.contains("转换规则（");
        getView().setVisible(needShowRuleTab, "rule_tab");
        if (needShowRuleTab) {
            // Any exception while parsing or filling the grid hides the tab again and shows the
            // cascaded exception text. The form still opens with the other tabs.
            try {
                showErrorRuleInfo(message);
                Tab tabCtrl = getView().getControl("tabap");
                tabCtrl.activeTab("rule_tab");
            } catch (Exception exception) {
                getView().setVisible(false, "rule_tab");
                getView().showMessage(ResManager.loadKDString("无法获取值转换异常详情列表", "DataCopyExecLogFormPlugin_1", "isc-iscb-platform-formplugin"),
                        StringUtil.getCascadeMessage(exception), MessageTypes.Default);
            }
        }

    }

    private void showErrorRuleInfo(String message) {
        LinkedList<ConvertRuleExceptionItem> failed_rule = getFailedRuleList(message);
        setRuleEntity(failed_rule);
    }

    /**
     * The message is split on blank lines (CRLF CRLF), and each block that holds both target-field
     * failure markers becomes one item. For example, "A\r\n\r\nB" yields two blocks, and a block
     * with only one of the markers is dropped. Item order follows the message order.
     */
    private LinkedList<ConvertRuleExceptionItem> getFailedRuleList(String message) {
        String[] split = message.split("\r\n\r\n");
        LinkedList<ConvertRuleExceptionItem> failed_rule = new LinkedList<>();
        for (String s : split) {
            if (s.contains("到目标单字段\"") && s.contains("\"转换失败")) {
                failed_rule.add(new ConvertRuleExceptionItem(s));
            }
        }
        return failed_rule;
    }

    /**
     * Each parsed item appends one row to the rule_entity collection of the live data entity. The
     * op column gets a fixed localized label, which serves as the clickable suggestion link
     * handled in hyperLinkClick.
     */
    private void setRuleEntity(LinkedList<ConvertRuleExceptionItem> failed_rule) {
        DynamicObjectCollection ruleEntity = getModel().getDataEntity(true).getDynamicObjectCollection("rule_entity");
        for (ConvertRuleExceptionItem ruleExceptionItem : failed_rule) {
            DynamicObject item = ruleEntity.addNew();
            item.set("src_field", ruleExceptionItem.getSrcField());
            item.set("src_value", ruleExceptionItem.getSrcValue());
            item.set("tar_field", ruleExceptionItem.getTarField());
            item.set("rule_number", ruleExceptionItem.getRuleNumber());
            item.set("rule_type", ruleExceptionItem.getRuleType());
            item.set("tar_value", ruleExceptionItem.getTarValue());
            item.set("err_msg_info", ruleExceptionItem.getErrMsgInfo());
            item.set("op", ResManager.loadKDString("查看解决建议", "DataCopyExecLogFormPlugin_4", "isc-iscb-platform-formplugin"));
        }
        // Styles are computed after all rows exist, because each style addresses a row by its
        // index in the collection.
        this.setFontColor(ruleEntity);
        getView().updateView("rule_entity");


    }

    /**
     * One CellStyle is built per row, keyed to the tar_value column. A value of "failure" gets red
     * text, "empty" gets grey, and any other value gets a style with no colour set. The whole list
     * replaces the grid's cell styles in one call.
     */
    private void setFontColor(DynamicObjectCollection entryentity) {
        List<CellStyle> styles = new ArrayList<>(entryentity.size());

        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject object = entryentity.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey("tar_value");
            Object tarValue = object.get("tar_value");

            if (tarValue.equals("failure")) {
                cellStyle.setForeColor("rgb(255,0,0)");
            } else if (tarValue.equals("empty")) {
                cellStyle.setForeColor("#6d7278");
            }
            styles.add(cellStyle);
        }
        EntryGrid grid = this.getView().getControl("rule_entity");
        grid.setCellStyle(styles);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The listener has to be attached here so that clicks on rule_number and op in the grid
        // reach hyperLinkClick.
        EntryGrid entryGrid = this.getView().getControl("rule_entity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The click is dispatched on the column name: rule_number opens the rule form, op opens a
        // help URL, and clicks on other columns are ignored.
        if ("rule_number".equals(hyperLinkClickEvent.getFieldName())) {
            showViewForRule(hyperLinkClickEvent);
        } else if ("op".equals(hyperLinkClickEvent.getFieldName())) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObjectCollection ruleEntity = getModel().getDataEntity(true).getDynamicObjectCollection("rule_entity");
            // The row index refers to the same collection that setRuleEntity filled, so rule_type
            // and err_msg_info come from the parsed item of that row.
            String type = ruleEntity.get(rowIndex).getString("rule_type");
            String errMsgInfo = ruleEntity.get(rowIndex).getString("err_msg_info");
            openUrl(type, errMsgInfo);
        }
    }

    /**
     * 打开值转换规则单据.
     */
    private void showViewForRule(HyperLinkClickEvent hyperLinkClickEvent) {
        // The rule is looked up by the number parsed from the message.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection ruleEntity = getModel().getDataEntity(true).getDynamicObjectCollection("rule_entity");
        String number = ruleEntity.get(rowIndex).getString("rule_number");
        DynamicObject rule = DynamicObjectCacheProxy.getByNumber("isc_value_conver_rule", number);
        // When no rule has that number, a tip lists two possible causes and returns without
        // opening anything.
        if (rule == null) {
            getView().showTipNotification(ResManager.loadKDString("打开值转换失败，原因：", "DataCopyExecLogFormPlugin_33", "isc-iscb-platform-formplugin") +
                    "\n" + String.format(ResManager.loadKDString("1. 编码为【%s】的值转换规则在系统中不存在。", "DataCopyExecLogFormPlugin_34", "isc-iscb-platform-formplugin"), number) +
                    "\n" + ResManager.loadKDString("2. 原编码中存在特殊字符，导致解析失败，请到【日志详情】页签下复制该异常值转换编码，到对应值转换规则列表中搜索。", "DataCopyExecLogFormPlugin_8", "isc-iscb-platform-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // The row's source value goes to the opened rule form as the src_value parameter.
        params.put("src_value", ruleEntity.get(rowIndex).getString("src_value"));
        FormOpener.showView(this, "isc_value_conver_rule", rule.getPkValue(), params);

    }

    /**
     * The type string must equal a RuleType constant name exactly, since valueOf matches on names.
     * The java and unknown types take the default URL. The sql type is split further: errors
     * containing the data-query-failure text get their own URL.
     */
    private void openUrl(String type, String errMsgInfo) {
        switch (RuleType.valueOf(type)) {
            case mapping:
                getView().openUrl(MAPPING_URL);
                break;
            case sql:
                if (errMsgInfo.contains("数据查询失败")) {
                    getView().openUrl(SQL_QUERY_FAILURE_URL);
                } else {
                    getView().openUrl(SQL_URL);
                }
                break;
            case auto:
                getView().openUrl(AUTO_URL);
                break;
            case script:
                getView().openUrl(SCRIPT_URL);
                break;
            case composite:
                getView().openUrl(COMPOSITE_URL);
                break;
            case tlb:
                getView().openUrl(TLB_URL);
                break;
            default:
                getView().openUrl(DEFAULT_URL);
                break;
        }
    }


    /**
     * The constant names are the values compared against the rule_type column. Each constant
     * carries a multi-language label.
     */
    public enum RuleType {
        /**
         * 常量转换
         */
        tlb(new MultiLangEnumBridge("常量转换", "DataCopyExecLogFormPlugin_10", "isc-iscb-platform-formplugin")),
        /**
         * 候选键映射
         */
        auto(new MultiLangEnumBridge("候选键映射", "DataCopyExecLogFormPlugin_11", "isc-iscb-platform-formplugin")),
        /**
         * 组合规则
         */
        composite(new MultiLangEnumBridge("组合规则", "DataCopyExecLogFormPlugin_12", "isc-iscb-platform-formplugin")),
        /**
         * SQL
         */
        sql(new MultiLangEnumBridge("SQL", "DataCopyExecLogFormPlugin_35", "isc-iscb-platform-formplugin")),
        /**
         * 脚本
         */
        script(new MultiLangEnumBridge("脚本", "DataCopyExecLogFormPlugin_13", "isc-iscb-platform-formplugin")),
        /**
         * java
         */
        java(new MultiLangEnumBridge("Java/微服务", "DataCopyExecLogFormPlugin_14", "isc-iscb-platform-formplugin")),
        /**
         * 人工映射
         */
        mapping(new MultiLangEnumBridge("人工映射", "DataCopyExecLogFormPlugin_15", "isc-iscb-platform-formplugin")),
        /**
         * 未知
         */
        unknown(new MultiLangEnumBridge("未知", "DataCopyExecLogFormPlugin_16", "isc-iscb-platform-formplugin"));


        private final MultiLangEnumBridge name;

        RuleType(MultiLangEnumBridge name) {
            this.name = name;
        }

        /**
         * The label is loaded on every call, so it follows the current language.
         */
        public String getName() {
            return this.name.loadKDString();
        }

    }

    /**
     * The full scheme is loaded by the primary key of the referenced data_copy_schema, which
     * yields its source and target schema objects. Each stored payload tag is passed through
     * SchemaEncryptDataUtil.getData with its schema's key and then pretty-printed as JSON. The
     * message and both payloads then go through the same length cap.
     */
    private void showMessage(IDataModel model, long logId, DynamicObject copySchema) {
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(copySchema.getPkValue(), "isc_data_copy");
        DynamicObject sourceSchema = dataCopy.getDynamicObject("source_schema");
        DynamicObject targetschema = dataCopy.getDynamicObject("target_schema");
        // 校验
        if (checkSchema(dataCopy, sourceSchema, targetschema)) return;

        DynamicObject log = model.getDataEntity(true);
        String sourceDataTag = D.s(log.getString("source_data_tag"));
        String targetDataTag = D.s(log.getString("target_data_tag"));

        Object sourceData;
        Object targetData;
        try {
            sourceData = SchemaEncryptDataUtil.getData(D.l(sourceSchema.getPkValue()), sourceDataTag);
            targetData = SchemaEncryptDataUtil.getData(D.l(targetschema.getPkValue()), targetDataTag);
            sourceData = Json.toString(sourceData, true);
            targetData = Json.toString(targetData, true);
        } catch (Throwable t) {
            logger.error("脱敏源单数据和目标单数据发生异常。源单数据：" + sourceDataTag + "。目标单数据：" + targetDataTag, t);
            sourceData = sourceDataTag;
            targetData = targetDataTag;
        }


        String logContent = D.s(log.getString("message_tag"));
        // 处理日志详情
        handlerMessageView(model, logContent);
        //源单数据、目标单数据
        CodeEdit sourceEdit = getView().getControl("sourceedit");
        CodeEdit targetEditor = getView().getControl("targetedit");
        // 处理源单数据
        handleCopyDataView(D.s(sourceData), sourceEdit);
        //处理目标单数据
        handleCopyDataView(D.s(targetData), targetEditor);


    }

    /**
     * 处理日志详情超长情况
     *
     * @param model      数据模型
     * @param logContent 日志详情
     */
    private void handlerMessageView(IDataModel model, String logContent) {
        // Null or empty content leaves message_tag untouched. Otherwise it is written back, either
        // as it is or truncated.
        if (StringUtils.isNotEmpty(logContent)) {
            boolean flag = checkCharLength(logContent);
            if (flag) {
                model.setValue("message_tag", logContent);
            } else {
                //截断并加一个提示信息
                String stringAndTip = subStringAndConcatTip(logContent);
                model.setValue("message_tag", stringAndTip);
            }
        }
    }

    /**
     * 处理源单数据、目标单数据超长问题
     *
     * @param dataTag  源单数据、目标单数据
     * @param codeEdit 显示数据的控件
     */
    private void handleCopyDataView(String dataTag, CodeEdit codeEdit) {
        // Null or empty data leaves the editor blank.
        if (StringUtils.isNotEmpty(dataTag)) {
            boolean flag = checkCharLength(dataTag);
            if (flag) {
                // Both branches pass the text through getVarTag. The length test is applied to the
                // input, while truncation is applied to getVarTag's output.
                codeEdit.setText(D.s(SchemaEncryptDataUtil.getVarTag(dataTag)));
            } else {
                //截断并加一个提示信息
                String jsonString = D.s(SchemaEncryptDataUtil.getVarTag(dataTag));
                String stringAndTip = subStringAndConcatTip(jsonString);
                codeEdit.setText(stringAndTip);
            }
        }
    }

    /**
     * 检验参数长度
     *
     * @param param 需要校验的字符串
     * @return 长度不超过102400个字符时为true
     */
    private boolean checkCharLength(String param) {
        // The limit is 1024 * 100 = 102400 characters. A string of exactly 102400 characters
        // passes unchanged.
        return param.length() <= 1024 * 100;
    }

    /**
     * 取前102400个字符内容+注意事项
     *
     * @param param 超长字符串
     * @return 截断后的字符串
     */
    private String subStringAndConcatTip(String param) {
        // The caller must only pass strings longer than the limit, or substring throws. For
        // example, a 150000-character input keeps characters 0 to 102399, followed by four
        // newlines and the localized notice.
        param = param.substring(0, 1024 * 100);
        StringBuilder sb = new StringBuilder();
        sb.append(param)
                .append("\n\n\n\n")
                .append(ResManager.loadKDString("请注意：因内容太长，后续部分被自动截断，请下载日志用文本编辑器查看...", "DataCopyExecLogFormPlugin_36", "isc-iscb-platform-formplugin"));
        return sb.toString();
    }

    /**
     * 校验源对象、目标对象是否为空
     *
     * @param dataCopy     集成方案
     * @param sourceSchema 源对象
     * @param targetschema 目标对象
     * @return 有缺失时为true
     */
    private boolean checkSchema(DynamicObject dataCopy, DynamicObject sourceSchema, DynamicObject targetschema) {
        // The source schema is checked first, so at most one notification appears even when both
        // schemas are missing.
        String number = dataCopy.getString("number");
        if (null == sourceSchema) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("编码为：【%s】的集成方案源对象缺失。", "DataCopyExecLogFormPlugin_37", "isc-iscb-platform-formplugin"), number));
            return true;
        }
        if (null == targetschema) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("编码为：【%s】的集成方案目标对象缺失。", "DataCopyExecLogFormPlugin_38", "isc-iscb-platform-formplugin"), number));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("download".equals(key)) {
            // A LinkedHashMap keeps the keys in insertion order in the JSON, starting with log_id,
            // then the source and target data, and so on.
            Map<String, Object> log = new LinkedHashMap<>();
            Object id = getModel().getValue("id");
            log.put("log_id", id);
            log.put("data_src", getEncryptData(true));
            log.put("data_tar", getEncryptData(false));
            log.put("src_jf", getModel().getValue("judgefields"));
            log.put("exec_state", getModel().getValue("state"));
            log.put("trigger_number", getModel().getDataEntity().get("data_copy_trigger.number"));
            log.put("execution_number", getModel().getDataEntity().get("data_copy_execution.number"));
            log.put("log", D.s(getModel().getValue("message")));
            StringBuilder sb = new StringBuilder();
            // If JSON serialization fails, the map's toString output is written instead, so the
            // download still proceeds.
            try {
                sb.append(Json2.toString(log));
            } catch (Exception e) {
                sb.append(log);
            }
            // The form may hold a cut-down detail, so the full text is read from the stored log.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, getModel().getDataEntityType().getName(), "message_tag");
            // If no stored record is found, the form's own message_tag value is used, which may be
            // the truncated copy.
            String detail = D.s(stored == null ? getModel().getValue("message_tag") : stored.get("message_tag"));
            if (detail != null) {
                sb.append("\r\n\r\n").append(ResManager.loadKDString("=================日志详情=================", "DataCopyExecLogFormPlugin_39", "isc-iscb-platform-formplugin"))
                        .append("\r\n").append(detail);
            }
            // The timestamp pattern yyyyMMdd_HHmmss gives the file name second resolution.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String format = sdf.format(new Date());
            // The text is encoded as UTF-8, and the stream is closed by try-with-resources after
            // the cache has saved it.
            try (InputStream input = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                // 10 * 60 = 600 is passed as the temporary file's timeout argument.
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(String.format(ResManager.loadKDString("执行日志_%s.txt", "DataCopyExecLogFormPlugin_40", "isc-iscb-platform-formplugin"), format), input, 10 * 60);
                // Download permission for the log entity is granted under the form's service app
                // id before the URL is opened.
                FileUtil.addDownloadPermission("isc_data_copy_exec_log", urls, this.getView().getFormShowParameter().getServiceAppId());
                getView().openUrl(urls);
            } catch (Exception e) {
                // Any failure while saving or opening the file is rethrown as an IscBizException
                // carrying the cause's message.
                throw new IscBizException(String.format(ResManager.loadKDString("导出失败，原因：%s", "DataCopyExecLogFormPlugin_41", "isc-iscb-platform-formplugin"), e.getMessage()), e);
            }
        }

    }

    /**
     * The scheme is fetched through DataCopySchema by data_copy_schema_id. The flag selects the
     * source or target schema and the matching stored tag.
     */
    private Object getEncryptData(boolean src) {
        long pk = D.l(getModel().getValue("data_copy_schema_id"));
        DynamicObject object = DataCopySchema.get(pk);
        DynamicObject meta = src ? object.getDynamicObject("source_schema") : object.getDynamicObject("target_schema");
        // Unlike showMessage, a missing schema here throws, which aborts the download with the
        // scheme number in the message.
        if (meta == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为：【%s】的集成方案关联集成对象缺失。", "DataCopyExecLogFormPlugin_42", "isc-iscb-platform-formplugin"), object.getString("number")));
        }
        String data = D.s(src ? getModel().getValue("source_data_tag") : getModel().getValue("target_data_tag"));
        try {
            return SchemaEncryptDataUtil.getData(D.l(meta.getPkValue()), data);
        } catch (Exception e) {
            logger.warn("下载日志加密过程中失败，原因：" + e.getMessage(), e);
            return data;
        }
    }

    /**
     * A single static logger is shared by all instances and used for both payload-processing
     * fallbacks.
     */
    private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
