/*
 * Loads one data-copy execution record, named by the "id" custom parameter, after data binding. It
 * renders that record's time breakdown across three phases: read, convert and load. setMaxTimeDesc
 * works out the slowest phase, writes the labels and returns a phase code ("E", "T" or "L"), which
 * setTime uses to colour that phase and switch to its tab. Four suggestion grids are refilled with
 * fixed localized tips, and initResourceDesc builds HTML sentences describing the source system,
 * the mapping step and the target system. The "convert_time" operation opens the
 * resource-consumption list, filtered to this schema and the value conversion rules it uses.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyExecutionTimeAnalysisPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject event) {
        // The execution id comes only from the show parameter's custom params; loadSingle fetches
        // the full execution so the three phase times and the schema and system references are all
        // available below.
        Map<String, Object> objectMap = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(objectMap.get("id"), "isc_data_copy_execution");

        // This call must come before setTime, because the phase code it returns is what setTime
        // uses to pick the highlighted control and the active tab.
        String desc = this.setMaxTimeDesc(execution);
        this.setTime(execution, desc);

        // Each init method clears its entry collection before adding rows, so running the bind
        // again does not duplicate the suggestion rows.
        this.initTriggerEntry();
        this.initReadEntry();
        this.initConvertEntry();
        this.initLoadEntry();
        this.initResourceDesc(execution);
    }

    /**
     * 操作后事件，目前该插件的功能包括：刷新、打开资源消耗情况
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // "refresh" only redraws the view; "convert_time" opens the consumption statistics list,
        // and any other key does nothing here.
        if ("refresh".equals(operateKey)) {
            this.getView().updateView();
        } else if (StringUtil.equals(operateKey, "convert_time")) {
            this.openScripConsume();
        }
    }

    private void openScripConsume() {
        // The same "id" custom parameter used in afterBindData identifies the execution whose
        // schema is inspected.
        Object selectedId = this.getView().getFormShowParameter().getCustomParams().get("id");
        // Only the data_copy_schama field is queried, since the schema id is all that is needed to
        // reach the cached schema through DataCopySchema.get.
        DynamicObject obj = QueryServiceHelper.queryOne("isc_data_copy_execution", "data_copy_schama",
            QFilterUtil.builder().put("id", "=", selectedId).build());
        Object id = obj.get("data_copy_schama");

        DynamicObject dataCopy = DataCopySchema.get(D.l(id));
        // The base filter matches consumption rows for the data copy resource itself, keyed by the
        // schema's number.
        QFilter dataCopyFilter = new QFilter("res_type", "=", "isc_data_copy").and(new QFilter("res_number", "=", dataCopy.get("number")));

        DynamicObjectCollection mappingEntries = dataCopy.getDynamicObjectCollection("mapping_entries");
        // A set is used so that several mapping entries sharing the same value conversion rule add
        // its number once; entries with no rule, or a rule with a null number, are skipped.
        Set<String> vcRuleNumbers = new HashSet<>();
        for (DynamicObject entry : mappingEntries) {
            DynamicObject vcRule = entry.getDynamicObject("value_conver_rule");
            if (vcRule != null) {
                String ruleNumber = D.s(vcRule.get("number"));
                if (ruleNumber != null) {
                    vcRuleNumbers.add(ruleNumber);
                }
            }
        }
        List<QFilter> qFilters = new ArrayList<>();
        // Example: schema number X with entries using rules R1, R1 and R2 gives (type
        // isc_data_copy and number X) or (type isc_value_conver_rule and number in {R1, R2}); when
        // there are no rules, no "in" clause is built and only the data copy filter is used.
        if (!vcRuleNumbers.isEmpty()) {
            QFilter vcFilter = new QFilter("res_type", "=", "isc_value_conver_rule").and(new QFilter("res_number", "in", vcRuleNumbers));
            qFilters.add(dataCopyFilter.or(vcFilter));
        } else {
            qFilters.add(dataCopyFilter);
        }
        // In both branches the list holds exactly one filter, which the opened
        // isc_res_consume_stat list applies.
        FormOpener.openBillList(this, "isc_res_consume_stat", qFilters);
    }

    private void initResourceDesc(DynamicObject execution) {
        // The schema reference on the execution is reloaded by primary key as a full isc_data_copy
        // record, so the schema, script, handler and action fields read by serResDesc and
        // getTarActionDesc come from that record.
        DynamicObject dataCopySchama = execution.getDynamicObject("data_copy_schama");
        dataCopySchama = BusinessDataServiceHelper.loadSingle(dataCopySchama.getPkValue(), "isc_data_copy");
        // The system argument "srcsystem" sends the first call down the source branch
        // (readhtmlap); any other value, here "tarsystem", takes the target branch (loadhtmlap).
        this.serResDesc(execution, dataCopySchama, "real_source_system", "source_schema", "readdesc5", "srcsystem");
        this.serResDesc(execution, dataCopySchama, "real_target_system", "target_schema", "tardesc", "tarsystem");

        String s1 = ResManager.loadKDString("通过","DataCopyExecutionTimeAnalysisPlugin_57",
                "isc-iscb-platform-formplugin");
        String s2 = ResManager.loadKDString("字段映射及转换","DataCopyExecutionTimeAnalysisPlugin_58",
                "isc-iscb-platform-formplugin");
        String s3 = ResManager.loadKDString("将原始数据加工成目标数据","DataCopyExecutionTimeAnalysisPlugin_59",
                "isc-iscb-platform-formplugin");

        Html mappinghtmlap = this.getView().getControl("mappinghtmlap");
        // The mapping sentence is fixed localized text; only the middle phrase is wrapped in the
        // blue span, matching the style used for the read and load sentences.
        mappinghtmlap.setConent("<p>" + s1 + "<span style=\"color: #276ff5;\"> " + s2 + " </span>" + s3+ "</p>");
    }



    /**
     * Precedence is: a non-null target_script_tag wins even if a handler or actions are set, then
     * a non-null target_handler, then an empty target_actions list (save operation interface), and
     * otherwise the joined action numbers.
     */
    private String getTarActionDesc(DynamicObject dataCopySchama) {
        DynamicObjectCollection collection = dataCopySchama.getDynamicObjectCollection("target_actions");
        if (D.s(dataCopySchama.get("target_script_tag")) != null) {
            return ResManager.loadKDString("目标处理脚本","DataCopyExecutionTimeAnalysisPlugin_0",
                    "isc-iscb-platform-formplugin");
        } else if (D.s(dataCopySchama.get("target_handler")) != null) {
            return ResManager.loadKDString("目标处理类", "DataCopyExecutionTimeAnalysisPlugin_1",
                    "isc-iscb-platform-formplugin");
        } else if (collection.isEmpty()) {
            return ResManager.loadKDString("保存操作接口", "DataCopyExecutionTimeAnalysisPlugin_2",
                    "isc-iscb-platform-formplugin");
        } else {
            StringBuilder sb = new StringBuilder();
            // The separator is appended after every action except the last, so actions A, B and C
            // give "A+B+C", which is inserted at the %s of the localized template.
            for (int i = 0; i < collection.size(); i++) {
                sb.append(collection.get(i).get("tar_action_number"));
                if (i != collection.size() - 1) {
                    sb.append('+');
                }
            }
            return String.format(ResManager.loadKDString("目标操作%s", "DataCopyExecutionTimeAnalysisPlugin_51",
                    "isc-iscb-platform-formplugin"), sb);
        }
    }

    /**
     * realSourceSystem names the execution field holding the actual system, schemaField the schema
     * reference on the data copy, label the control refreshed at the end, and system both the
     * Label key and the branch selector.
     */
    private void serResDesc(DynamicObject execution, DynamicObject dataCopySchama, String realSourceSystem, String schemaField, String label, String system) {
        DynamicObject object = dataCopySchama.getDynamicObject(schemaField);
        // Only type, name and group are loaded, which are the fields this method reads from the
        // metadata schema.
        object = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "isc_metadata_schema", "type,name,group");
        DynamicObject sourceSystem = execution.getDynamicObject(realSourceSystem);
        // When the execution carries no actual system, the metadata schema's group is used as the
        // system instead.
        if (sourceSystem == null) {
            sourceSystem = object.getDynamicObject("group");
        }
        // The system's zh_CN name goes through StringUtil.trim with 25, and that result is used
        // both in the HTML sentence and in the system label.
        String srcDatasourceDesc = StringUtil.trim(D.s(sourceSystem.get("name.zh_CN")), 25);



        // Example: system "Sys1", schema "Orders" and type "ENTITY" give "Sys1【Orders】" followed
        // by the localized entity name; the type text must equal one of the MetaDataType constant
        // names exactly, as Enum.valueOf throws otherwise.
        String tempdesc = srcDatasourceDesc +
                "【" + object.get("name.zh_CN") + "】" +
                MetaDataType.valueOf(D.s(object.get("type"))).getName();
        String actionDesc;
        //设置原/目标控件值
        if ("srcsystem".equals(system)) {

            String s1 = ResManager.loadKDString("从源系统","DataCopyExecutionTimeAnalysisPlugin_38",
                    "isc-iscb-platform-formplugin");
            String s2 = ResManager.loadKDString("获取原始数据","DataCopyExecutionTimeAnalysisPlugin_39",
                    "isc-iscb-platform-formplugin");
            Html readhtmlap = this.getView().getControl("readhtmlap");
            readhtmlap.setConent("<p>" + s1 + "<span style=\"color: #276ff5;\"> " + tempdesc + " </span>" + s2 +"</p>");
        } else {

            // The target action description is needed only in the target sentence, so it is
            // computed in this branch alone.
            actionDesc = this.getTarActionDesc(dataCopySchama);

            String s1 = ResManager.loadKDString("调用目标系统","DataCopyExecutionTimeAnalysisPlugin_40",
                    "isc-iscb-platform-formplugin");
            String s2 = ResManager.loadKDString("的","DataCopyExecutionTimeAnalysisPlugin_41",
                    "isc-iscb-platform-formplugin");
            String s3 = ResManager.loadKDString("写入目标数据","DataCopyExecutionTimeAnalysisPlugin_56",
                    "isc-iscb-platform-formplugin");
            Html loadhtmlap = this.getView().getControl("loadhtmlap");
            loadhtmlap.setConent("<p>" + s1 + "<span style=\"color: #276ff5;\"> " + tempdesc + " </span>" + s2 +"<span style=\"color: #276ff5;\"> " + actionDesc + " </span>"+s3+"</p>");
        }
        // The label key is the system argument itself, so "srcsystem" and "tarsystem" must exist
        // as Label controls on the form.
        Label systemLabel = this.getView().getControl(system);
        systemLabel.setText(srcDatasourceDesc);
        // Only the control named by label is refreshed, not the whole view.
        this.getView().updateView(label);
    }

    private void setTime(DynamicObject dynamicObject, String desc) {

        Label read_time = this.getView().getControl("readtime");
        // Read and load times are set as plain label text, while convert time is set through
        // control metadata below.
        read_time.setText(D.s(dynamicObject.get("read_time")));

        Map<String, Object> map = new HashMap<>();
        // The shared map holds only the highlight colour and is applied to readtime or loadtime
        // when that phase is the slowest.
        map.put("fc", "#ff991c");
        Map<String, Object> convertMap = new HashMap<>();
        Map<String, Object> innerTextMap = new HashMap<>();
        // If the convert time reads as 0 through D.l, the string "0" is shown; otherwise the raw
        // field value is put into the zh_CN text.
        innerTextMap.put("zh_CN", D.l(dynamicObject.get("convert_time")) == 0 ? "0" : dynamicObject.get("convert_time"));
        convertMap.put("text", innerTextMap);
        Tab tab = this.getView().getControl("tabap");
        // The convert text is always sent; the highlight colour and tabpageap2 are added only when
        // the phase code is "T".
        if ("T".equals(desc)) {
            convertMap.put("fc", "#ff991c");
            tab.activeTab("tabpageap2");
        }
        this.getView().updateControlMetadata("convert_time", convertMap);
        Label load_time = this.getView().getControl("loadtime");
        load_time.setText(D.s(dynamicObject.get("load_time")));

        // "E" colours readtime and opens tabpageap1; "L" colours loadtime and opens tabpageap3.
        // With "T" neither branch runs, so the tab chosen above stays active.
        if ("E".equals(desc)) {
            this.getView().updateControlMetadata("readtime", map);
            tab.activeTab("tabpageap1");
        } else if ("L".equals(desc)) {
            this.getView().updateControlMetadata("loadtime", map);
            tab.activeTab("tabpageap3");
        }

    }

    private void initLoadEntry() {
        // Four fixed rows of load-phase advice are written: business operation cost, business
        // optimization, target batching and indexing; the batching row joins two localized texts
        // with a newline.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("loadentity");
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("业务操作","DataCopyExecutionTimeAnalysisPlugin_4",
                "isc-iscb-platform-formplugin"));
        object.set("loadentrysug", ResManager.loadKDString("写数快慢一般取决于业务操作本身的耗时。建议先通过测试代码确定目标操作逻辑耗时，或借助jprofiler工具分析业务操作是否为性能耗时点",
                "DataCopyExecutionTimeAnalysisPlugin_5",
                "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("业务优化","DataCopyExecutionTimeAnalysisPlugin_6",
                "isc-iscb-platform-formplugin"));
        object.set("loadentrysug", ResManager.loadKDString("目标对象是苍穹实体时，利用 monitor分析是否是调用业务操作时的耗时长，提单反馈给对应业务老师看是否有优化空间",
                "DataCopyExecutionTimeAnalysisPlugin_7",	"isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("目标单分批","DataCopyExecutionTimeAnalysisPlugin_8",	"isc-iscb-platform-formplugin"));
        object.set("loadentrysug", ResManager.loadKDString("初始化操作在目标系统推送数据时尽可能采用批处理模式以提高性能。方法：在启动方案中将「目标单批量大小」设置为>1，则推送数据时使用指定批量大小；",
                "DataCopyExecutionTimeAnalysisPlugin_52",
                "isc-iscb-platform-formplugin")+ "\n" +ResManager.loadKDString("建议：批量大小的设置根据实际情况逐步增大调优，但不建议超过1000",
                "DataCopyExecutionTimeAnalysisPlugin_10", "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("loadentrydesc", ResManager.loadKDString("建立索引","DataCopyExecutionTimeAnalysisPlugin_11",
                "isc-iscb-platform-formplugin"));
        object.set("loadentrysug", ResManager.loadKDString("建议为目标对象候选键添加必要的索引。在执行数据集成时，可根据候选键快速找到目标对象的那条数据",
                "DataCopyExecutionTimeAnalysisPlugin_12", "isc-iscb-platform-formplugin"));

        this.getView().updateView("loadentity");
    }

    private void initConvertEntry() {
        // Four fixed rows of conversion advice are written: script loops, whether value rules are
        // needed, relative cost of rule types, and result caching.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("convertentity");
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("优化脚本","DataCopyExecutionTimeAnalysisPlugin_13",
                "isc-iscb-platform-formplugin"));
        object.set("convertentrysug", ResManager.loadKDString("检查转换脚本中是否循环对某条数据的分录做大量的转换逻辑处理；",
                "DataCopyExecutionTimeAnalysisPlugin_14", "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("值转换规则必要性","DataCopyExecutionTimeAnalysisPlugin_15",
                "isc-iscb-platform-formplugin"));
        object.set("convertentrysug", ResManager.loadKDString("值转换规则是否必须，如源/目标基础资料映射，如两边编码等一致，直接可用【.属性】配置即可完成映射，如目标字段 creator.number <— 源字段 creator.number",
                "DataCopyExecutionTimeAnalysisPlugin_16", "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("值转换类型","DataCopyExecutionTimeAnalysisPlugin_17", "isc-iscb-platform-formplugin"));
        object.set("convertentrysug", ResManager.loadKDString("合理选择恰当的值转换类型，转换效率：常量转换 > 人工映射 > SQL 规则 = 脚本规则 > 候选键映射 > 组合映射",
                "DataCopyExecutionTimeAnalysisPlugin_18", "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("convertentrydesc", ResManager.loadKDString("值转换规则缓存","DataCopyExecutionTimeAnalysisPlugin_19",
                "isc-iscb-platform-formplugin"));
        object.set("convertentrysug", ResManager.loadKDString("对于数据重复度高的值转换，在值转换规则中打开“缓存转换结果”开关，可以将已转换的数据缓存起来，减少转换耗时",
                "DataCopyExecutionTimeAnalysisPlugin_20",	"isc-iscb-platform-formplugin"));

        this.getView().updateView("convertentity");
    }

    private void initReadEntry() {
        // Four fixed rows of read-phase advice are written; the indexing row reuses resource key
        // DataCopyExecutionTimeAnalysisPlugin_11 shared with the load grid.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("readentity");
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set("readentrydesc", ResManager.loadKDString("基础设施", "DataCopyExecutionTimeAnalysisPlugin_21",
                "isc-iscb-platform-formplugin"));
        object.set("readentrysug", ResManager.loadKDString("读数快慢一般取决于源系统提供的基础设施",
                "DataCopyExecutionTimeAnalysisPlugin_22", "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("readentrydesc", ResManager.loadKDString("流量控制","DataCopyExecutionTimeAnalysisPlugin_23",
                "isc-iscb-platform-formplugin"));
        object.set("readentrysug", ResManager.loadKDString("1、检查对应源系统本身是否有流量控制；" +
                        "2、检查对应集成云登记的连接配置上是否设置了流量控制；",
                "DataCopyExecutionTimeAnalysisPlugin_24",	"isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("readentrydesc", ResManager.loadKDString("候选键选择","DataCopyExecutionTimeAnalysisPlugin_25",
                "isc-iscb-platform-formplugin"));
        object.set("readentrysug", ResManager.loadKDString("候选键将作为源对象取数的过滤条件，因此，候选键在保证过滤唯一一条数据的同时，应尽可能选择区分度较高的字段",
                "DataCopyExecutionTimeAnalysisPlugin_26",	"isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("readentrydesc", ResManager.loadKDString("建立索引","DataCopyExecutionTimeAnalysisPlugin_11",
                "isc-iscb-platform-formplugin"));
        object.set("readentrysug", ResManager.loadKDString("确保源对象候选键、过滤条件添加了必要的索引。",
                "DataCopyExecutionTimeAnalysisPlugin_27",	"isc-iscb-platform-formplugin"));

        this.getView().updateView("readentity");
    }

    private void initTriggerEntry() {
        // Three fixed rows of general advice are written: logging switches, thread count and
        // script or value-rule timing statistics.
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection("triggerentity");
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set("triggerdesc", ResManager.loadKDString("关闭日志开关","DataCopyExecutionTimeAnalysisPlugin_28",
                "isc-iscb-platform-formplugin"));
        object.set("triggersug", ResManager.loadKDString("建议数据集成方案中关闭「记录源单/目标单ID关联关系」和「记录单据集成日志」开关，启动方案中关闭「保存全部日志」开关，以提高集成效率",
                "DataCopyExecutionTimeAnalysisPlugin_29", "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("triggerdesc", ResManager.loadKDString("多线程","DataCopyExecutionTimeAnalysisPlugin_30",
                "isc-iscb-platform-formplugin"));
        object.set("triggersug", ResManager.loadKDString("建议在启动方案中「最大线程数」设置不大于 5 的线程数目，启用该指定数目的线程执行集成方案以减少总时长",
                "DataCopyExecutionTimeAnalysisPlugin_31", "isc-iscb-platform-formplugin"));

        object = collection.addNew();
        object.set("triggerdesc", ResManager.loadKDString("检查脚本/值转换耗时","DataCopyExecutionTimeAnalysisPlugin_32",
                "isc-iscb-platform-formplugin"));
        object.set("triggersug", ResManager.loadKDString("若存在来源数据处理脚本、转换脚本、值转换规则等，可通过菜单：监控统计-脚本及值转换耗时统计，查看对应脚本/值转换规则的平均耗时",
                "DataCopyExecutionTimeAnalysisPlugin_33", "isc-iscb-platform-formplugin"));

        this.getView().updateView("triggerentity");
    }

    private String setMaxTimeDesc(DynamicObject dynamicObject) {
        long time = 0;
        String desc = "";
        String s = "";
        // The comparison is strict, so a tie between read and convert goes to convert ("T").
        if (D.l(dynamicObject.get("read_time")) > D.l(dynamicObject.get("convert_time"))) {
            desc = ResManager.loadKDString("【读取】", "DataCopyExecutionTimeAnalysisPlugin_34",
                    "isc-iscb-platform-formplugin");
            time = D.l(dynamicObject.get("read_time"));
            s = "E";
        } else {
            desc = ResManager.loadKDString("【转换】", "DataCopyExecutionTimeAnalysisPlugin_35",
                    "isc-iscb-platform-formplugin");
            time = D.l(dynamicObject.get("convert_time"));
            s = "T";
        }
        // Load replaces the winner only when strictly greater. Example: read 300, convert 200,
        // load 300 keeps "E"; read 100, convert 100, load 50 gives "T".
        if (D.l(dynamicObject.get("load_time")) > time) {
            desc = ResManager.loadKDString("【加载】", "DataCopyExecutionTimeAnalysisPlugin_36",
                    "isc-iscb-platform-formplugin");
            s = "L";
        }
        Label label = this.getView().getControl("maxtimedesc");
        label.setText(desc);
        Label total_time = this.getView().getControl("total_time");

        // Total is the sum of the three phase times; for example 120 + 30 + 850 gives "1000",
        // passed as the format argument to the localized "%s毫秒" text.
        String desc1 = D.s(D.l(dynamicObject.get("read_time")) + D.l(dynamicObject.get("convert_time")) + D.l(dynamicObject.get("load_time")));
        total_time.setText(ResManager.loadKDString("%s毫秒","DataCopyExecutionTimeAnalysisPlugin_55", "isc-iscb-platform-formplugin",desc1));
        return s;
    }

    private void setChartStyle(PieChart pieChart, PieSeries series, DynamicObject dynamicObject) {
        pieChart.setShowTitle(true);
        // The chart title shows the same three-phase sum as total_time, split over three lines
        // ("总计", the number, "毫秒") and centred.
        long sum = D.l(dynamicObject.get("read_time")) + D.l(dynamicObject.get("convert_time")) + D.l(dynamicObject.get("load_time"));
        String s1 = ResManager.loadKDString("总计","DataCopyExecutionTimeAnalysisPlugin_53",
                "isc-iscb-platform-formplugin");
        String s2 = ResManager.loadKDString("毫秒","DataCopyExecutionTimeAnalysisPlugin_54",
                "isc-iscb-platform-formplugin");
        pieChart.setName(new LocaleString(s1+"\n"+sum+"\n"+s2));
        pieChart.setTitleAlign(XAlign.center, YAlign.center);

        Map<String, Object> label = new HashMap<>();
        label.put("show", true);
        label.put("fontSize", 40);
        label.put("fontWeight", "bold");
        // The emphasis settings enlarge and bold the slice label while a slice is highlighted.
        series.setPropValue("emphasis", label);

        series.setPropValue("borderRadius", 10);
        Map<String, Object> normal = new HashMap<>();
        normal.put("borderRadius", 20);
        normal.put("borderColor", "#fff");
        normal.put("borderWidth", 2);
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("normal", normal);
        itemStyle.put("borderRadius", 10);
        // itemStyle carries the border settings both under "normal" and at the top level,
        // alongside the series-level borderRadius.
        series.setPropValue("itemStyle", itemStyle);

        // An inner radius of 40% and an outer radius of 70% draw the pie as a ring around the
        // centred title.
        series.setRadius("40%", "70%");
        pieChart.setShowTooltip(true);
        pieChart.setLegendAlign(XAlign.center, YAlign.top);
        pieChart.setShowLegend(false);
    }

    /**
     * Maps the metadata schema's type text to a localized display name used in the system
     * descriptions; the constant names must match the stored type values exactly.
     */
    private enum MetaDataType {
        TABLE(new MultiLangEnumBridge("数据表", "DataCopyExecutionTimeAnalysisPlugin_42",
                "isc-iscb-platform-formplugin")),
        ENTITY(new MultiLangEnumBridge("实体", "DataCopyExecutionTimeAnalysisPlugin_43",
                "isc-iscb-platform-formplugin")),
        ENUM(new MultiLangEnumBridge("枚举", "DataCopyExecutionTimeAnalysisPlugin_44",
                "isc-iscb-platform-formplugin")),
        VIEW(new MultiLangEnumBridge("视图", "DataCopyExecutionTimeAnalysisPlugin_45",
                "isc-iscb-platform-formplugin")),
        SERVICE(new MultiLangEnumBridge("加载服务", "DataCopyExecutionTimeAnalysisPlugin_46",
                "isc-iscb-platform-formplugin")),
        QUERY(new MultiLangEnumBridge("查询服务", "DataCopyExecutionTimeAnalysisPlugin_47",
                "isc-iscb-platform-formplugin")),
        STRUCT(new MultiLangEnumBridge("结构", "DataCopyExecutionTimeAnalysisPlugin_48",
                "isc-iscb-platform-formplugin")),
        ELEMENT(new MultiLangEnumBridge("元素", "DataCopyExecutionTimeAnalysisPlugin_49",
                "isc-iscb-platform-formplugin")),
        EVT_RSC(new MultiLangEnumBridge("事件源", "DataCopyExecutionTimeAnalysisPlugin_50",
                "isc-iscb-platform-formplugin"));

        private MultiLangEnumBridge name;

        MetaDataType(MultiLangEnumBridge name) {
            this.name = name;
        }

        /**
         * The localized text is loaded from the bridge on each call rather than cached.
         */
        public String getName() {
            return name.loadKDString();
        }
    }

}
