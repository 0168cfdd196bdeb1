/*
 * Fills a health-report card on a home page from the results of the last risk check. On data
 * binding and on the refresh button, showReportViews looks for a recorded check time. When there
 * is one, calculate, handleCheckItem and recordRiskRankNum count risk results by rank into one
 * HealthReportData. Those counts then feed the number fields, the pie chart and the headline
 * title. Without a check time the panels are hidden, the counts are zeroed and only the title is
 * chosen. The other button opens the check-item form in a new tab.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.tools.check.HealthReportData;
import kd.isc.iscb.formplugin.tools.check.HealthReportUtil;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.dt.D;

public class HealthReportCardFormPlugin extends AbstractFormPlugin {

    /**
     * Control keys of the four rank headlines; setRankTitle hides all of them, plus the no-report
     * marker, before showing exactly one of the five.
     */
    private static final String HIGH_RISK_TITLE = "high_risk_title";
    private static final String MEDIUM_RISK_TITLE = "medium_risk_title";
    private static final String LOW_RISK_TITLE = "low_risk_title";
    private static final String NO_RISK_TITLE = "no_risk_title";

    @Override
    public void registerListener(EventObject e) {
        // Both keys are handled in click: one opens the detailed check-item form, the other reruns
        // showReportViews.
        addClickListeners(new String[]{"view_report", "refreshview"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Builds the whole card each time the form binds data, by the same path the refresh button
        // uses.
        showReportViews();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("view_report".equals(key)) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("isc_check_item");
            p.setAppId("iscb");
            // Opens as a new tab in the main page rather than a dialog, so the card stays in
            // place.
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(p);
        } else if ("refreshview".equals(key)) {
            showReportViews();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

    }

    private void showReportViews() {
        // A non-null check time selects the full report; otherwise the card falls back to its
        // empty state.
        String time = D.s(Util.getRecordValue("checktime"));
        if(time != null){
            this.getView().setVisible(true, "flexpanelap11","flexpanelap2");
            HealthReportData reportData = new HealthReportData();
            // Order matters: calculate fills reportData, and the label, chart and title steps only
            // read it.
            calculate(reportData);
            setCountLabel(reportData);
            drawChart(reportData);
            setRankTitle(reportData);
        }else{
            this.getView().setVisible(false, "flexpanelap11","flexpanelap2");
            // Zeroes the five count fields and leaves the chart untouched.
            initCountLabel();
            HealthReportData data = new HealthReportData();
            setRankTitle(data);
        }

        // The tip shows the recorded check time, not the moment of refresh, so pressing refresh
        // shows the same time until a new check time is recorded.
        Vector label = (Vector) this.getView().getControl("refreshtimelabel");
        Tips tips = new Tips();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tips.setContent(new LocaleString(TimeUtil.getInteTime(D.t(time),sdf)));
        tips.setType("text");
        tips.setShowIcon(false);
        label.addTips(tips);
    }

    private void setRankTitle(HealthReportData reportData) {
        // Hiding all five markers first stops an earlier refresh from leaving two visible. The
        // first non-zero rank is then shown, in the order high, medium, low, healthy. careNum is
        // not checked, so counts that sit only in the attention bucket still show the no-report
        // marker. Example: high 0, medium 2, low 5 shows the medium title.
        this.getView().setVisible(false, HIGH_RISK_TITLE);
        this.getView().setVisible(false, MEDIUM_RISK_TITLE);
        this.getView().setVisible(false, LOW_RISK_TITLE);
        this.getView().setVisible(false, NO_RISK_TITLE);
        this.getView().setVisible(false, "no_report");
        if (reportData.higNum > 0) {
            this.getView().setVisible(true, HIGH_RISK_TITLE);
        } else if (reportData.medNum > 0) {
            this.getView().setVisible(true, MEDIUM_RISK_TITLE);
        } else if (reportData.lowNum > 0) {
            this.getView().setVisible(true, LOW_RISK_TITLE);
        } else if (reportData.normalNum > 0) {
            this.getView().setVisible(true, NO_RISK_TITLE);
        } else {
            this.getView().setVisible(true, "no_report");
        }
    }

    /**
     * Builds a new series on each call; slices keep the fixed order high, medium, low, healthy,
     * attention, each with its own colour.
     */
    private void drawChart(HealthReportData reportData) {
        PieChart pieChart = (PieChart) getControl("piechartap");
        //存储项
        PieSeries series = pieChart.createSeries(ResManager.loadKDString("百分比", "HealthReportCardFormPlugin_8", "isc-iscb-platform-formplugin"));
        //样式
        ItemValue[] itemValues = new ItemValue[6];
        itemValues[0] = new ItemValue(ResManager.loadKDString("高风险", "HealthReportCardFormPlugin_2", "isc-iscb-platform-formplugin"), reportData.higNum, "#F57582");
        itemValues[1] = new ItemValue(ResManager.loadKDString("中风险", "HealthReportCardFormPlugin_3", "isc-iscb-platform-formplugin"), reportData.medNum, "#FFC53D");
        itemValues[2] = new ItemValue(ResManager.loadKDString("低风险", "HealthReportCardFormPlugin_4", "isc-iscb-platform-formplugin"), reportData.lowNum, "#999999");
        itemValues[3] = new ItemValue(ResManager.loadKDString("健康", "HealthReportCardFormPlugin_5", "isc-iscb-platform-formplugin"), reportData.normalNum, "#26C9C3");
        itemValues[4] = new ItemValue(ResManager.loadKDString("关注", "HealthReportCardFormPlugin_6", "isc-iscb-platform-formplugin"), reportData.careNum, "#40A9FF");

        //只添加数量不为0的扇区
        if (reportData.higNum != 0) {
            series.addData(itemValues[0]);
        }
        if (reportData.medNum != 0) {
            series.addData(itemValues[1]);
        }
        if (reportData.lowNum != 0) {
            series.addData(itemValues[2]);
        }
        if (reportData.normalNum != 0) {
            series.addData(itemValues[3]);
        }
        if (reportData.careNum != 0) {
            series.addData(itemValues[4]);
        }
        // When getSum() reports zero, a zero-valued placeholder labelled as no data is added so
        // the series is not empty; index 5 is filled only here.
        if (reportData.getSum() == 0) {
            itemValues[5] = new ItemValue(ResManager.loadKDString("无数据", "HealthReportCardFormPlugin_1", "isc-iscb-platform-formplugin"), 0, "#999999");
            series.addData(itemValues[5]);
        }

        //百分比文字标签
        Label label = new Label();
        // Slice labels stay hidden in the normal state; the emphasis map in setChartStyle sets
        // show to true with font size 40 for a highlighted slice.
        label.setShow(false);
        label.setPosition(Position.inside);
        series.setLabel(label);
        setChartStyle(pieChart, series, reportData);
        pieChart.refresh();
    }

    private void setChartStyle(PieChart pieChart, PieSeries series, HealthReportData reportData) {
        //设置饼图标题是否展示
        pieChart.setShowTitle(true);
        //设置饼图标题样式
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        //设置饼图标题文本
        if (reportData.getSum() != 0) {
            // The centred title is the total, e.g. a sum of 12 formats the resource pattern to
            // "12项"; with no data the title is empty and the placeholder slice stands alone.
            String s = String.format(ResManager.loadKDString("%s项", "HealthReportCardFormPlugin_9", "isc-iscb-platform-formplugin"), reportData.getSum());
            pieChart.setName(new LocaleString(s));
        } else {
            pieChart.setName(new LocaleString(""));
        }
        //高亮标签样式 emphasis
        Map<String, Object> label = new HashMap<>();
        label.put("show", Boolean.TRUE);
        label.put("fontSize", 40);
        label.put("fontWeight", "bold");
        // The maps are passed through as raw series properties: emphasis styles the label of a
        // highlighted slice, and itemStyle gives slices rounded corners and a white 2-pixel
        // border.
        series.setPropValue("emphasis", label);
        //series样式
        series.setPropValue("borderRadius", 10);
        Map<String, Object> normal = new HashMap<>();
        normal.put("borderRadius", 20);
        normal.put("borderColor", "#fff");
        normal.put("borderWidth", 2);
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("normal", normal);
        itemStyle.put("borderRadius", 10);
        series.setPropValue("itemStyle", itemStyle);
        //设置饼图半径
        series.setRadius("40%", "70%");

        //设置是否显示鼠标悬浮提示
        pieChart.setShowTooltip(true);

        //设置图例位置
        pieChart.setLegendAlign(XAlign.center, YAlign.top);
        //设置是否显示图例
        pieChart.setShowLegend(false);
    }

    private void setCountLabel(HealthReportData reportData) {
        // Resets all five fields first, then writes each count from reportData.
        initCountLabel();
        this.getModel().setValue("high_risk_num", reportData.higNum);
        this.getModel().setValue("medium_risk_num", reportData.medNum);
        this.getModel().setValue("low_risk_num", reportData.lowNum);
        this.getModel().setValue("no_risk_num", reportData.normalNum);
        this.getModel().setValue("point_num", reportData.careNum);
    }

    private void initCountLabel() {
        this.getModel().setValue("high_risk_num", 0);
        this.getModel().setValue("medium_risk_num", 0);
        this.getModel().setValue("low_risk_num", 0);
        this.getModel().setValue("no_risk_num", 0);
        this.getModel().setValue("point_num", 0);
    }

    /**
     * 计算风险数目
     *
     * @param reportData
     */
    private void calculate(HealthReportData reportData) {

        //所有元素类型当前数量
        Map<String, Integer> metaDataCountMap = HealthReportUtil.queryResourceTotalCount();
        //所有风险点问题数量
        Map<String, Integer> riskCountMap = HealthReportUtil.queryRiskCount();
        //获取已设置的风险检查项编码
        List<String> selectedCheckItems = HealthReportUtil.queryCheckItemNumBer();
        //所有风险检查项
        List<CheckItem> checkItemList = Util.getAllCheckItems();
        // The two count maps are fetched once and shared by all items. Every known check item is
        // walked, but only those whose number is among the configured items are counted.
        for (CheckItem checkItem : checkItemList) {
            if(selectedCheckItems.contains(checkItem.getNumber())){//已设置风险规则
                handleCheckItem(metaDataCountMap, riskCountMap, checkItem, reportData);
            }
        }
    }

    /**
     * Each risk item of a check item is scored by the handler registered for its number. An item
     * with no resulting rank is skipped, so each risk item adds at most one to the report.
     */
    private void handleCheckItem(Map<String, Integer> metaDataCountMap, Map<String, Integer> riskCountMap
            , CheckItem checkItem, HealthReportData reportData) {
        for (RiskItem riskItem : checkItem.getRiskItemList()) {
            RiskHandler riskHandler = Util.getRiskHandler(riskItem.number);
            // The two lookups use different keys: the check item's entity type name for the total
            // count, and the risk item number for its problem count.
            RiskInfo riskInfo = riskHandler.calcRiskInfo(D.i(metaDataCountMap.get(checkItem.getEntityName().name())),
                    D.i(riskCountMap.get(riskItem.getNumber())));
            if (riskInfo.getRiskRank() != null) {
                recordRiskRankNum(riskInfo, reportData);
            }
        }
    }

    /**
     * 记录风险指数对应风险数量
     *
     * @param riskInfo   单项测评风险信息
     * @param reportData
     */
    private void recordRiskRankNum(RiskInfo riskInfo, HealthReportData reportData) {
        // Ranks map to buckets as follows: Critical to high, Warn to medium, Recommend to low,
        // NoSuggestion to attention, Normal to healthy; any other rank is ignored.
        switch (riskInfo.getRiskRank()) {
            case Critical:
                reportData.higNum++;
                break;
            case Warn:
                reportData.medNum++;
                break;
            case Recommend:
                reportData.lowNum++;
                break;
            case NoSuggestion:
                reportData.careNum++;
                break;
            case Normal:
                reportData.normalNum++;
                break;
            default:
                break;
        }
    }
}
