/*
 * Builds a statistics dashboard from the counters in T_ISCB_RUNTIME_STAT: data-integration
 * read/transform/load counts, service flows, API calls, and MQ message counts and bytes. Totals go
 * into model fields and time-bucketed series go into chart controls. The overview tab shows header
 * totals, a pie of success counts and a grouped bar chart, switched between quarters, the last 12
 * months or a custom range by two checkboxes and two dates. Each detail tab shows rolling totals
 * and charts whose granularity comes from a listbox. Events arrive through click, propertyChanged,
 * tabSelected and listboxClick, which call show* methods; these style a chart, build x-axis
 * labels, then fill series from getNums* queries whose buckets must line up one-to-one with the
 * labels. Listbox choices persist in the page cache per tab until beforeClosed, and a
 * "distinct_op" cache flag mutes one checkbox handler while the overview resets.
 */
package kd.isc.iscb.formplugin.panel;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.GradientItem;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.RoseType;
import kd.bos.form.chart.Series;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

/**
 * 统计视图
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class StatisticalDataPanelFormPlugin extends AbstractFormPlugin implements TabSelectListener, ListboxClickListener {

    private static final String TOOLTIP = "tooltip";
    // Page-cache keys under which listboxClick stores each tab's chosen granularity. The
    // show*ByListBox methods read them back, and beforeClosed removes all four.
    private static final String DATA_KEY = "data_key";
    private static final String FLOW_KEY = "flow_key";
    // Listbox item keys. "day" selects the 24-hour view and "month" the 30-day view. Any other key
    // falls through to the 12-month branch of the show*Chart methods, including the default "year"
    // and an unknown value.
    private static final String TIME_UNIT_DAY = "day";
    private static final String API_KEY = "api_key";
    // Column names spliced into SUM(...) for the MQ count charts. They are the same column names
    // the hard-coded MQ queries elsewhere in this class use.
    private static final String FMQ_CONSUMED_COUNT = "fmq_consumed_count";
    private static final String FMQ_PUBISHED_COUNT = "fmq_pubished_count";
    private static final String TIME_UNIT_MONTH = "month";
    private static final String MQ_KEY = "mq_key";
    // Keys of the nested option maps sent to charts. setSeriesColor builds itemStyle -> normal ->
    // color from these keys and registers that same key path on the series.
    private static final String STYLE_NORMAL = "normal";
    private static final String ITEM_STYLE = "itemStyle";
    private static final String LABEL2 = "label";
    private static final String LINE_TYPE = "type";
    private static final String LINE_COLOR = "color";
    private static final String FORMATTER = "formatter";
    // Control keys of the four granularity listboxes. listboxClick switches on them, so they must
    // equal the literal keys used when the listeners are registered.
    private static final String LISTBOX_MQ = "listbox_mq";
    private static final String LISTBOX_API = "listbox_api";
    private static final String LISTBOX_FLOW = "listbox_flow";
    private static final String LISTBOX_DATA = "listbox_data";
    // Hex colors shared by the series color arrays below. COLOR_4 is the second entry of both the
    // flow pair and the API pair.
    private static final String COLOR_6 = "#45DADE";
    private static final String COLOR_4 = "#989D9E";
    private static final String COLOR_5 = "#6682F5";
    private static final String COLOR_3 = "#9F69E2";
    private static final String COLOR_2 = "#40A9FF";
    private static final String COLOR_1 = "#45DAD1";
    // Bucket counts. QUARTER is the number of quarters in the overview chart, MONTH the months in
    // the year view, HOUR the hours in the day view and NEARLY_30_DAYS the days in the 30-day
    // view. The axis-label builders and the getNums* loops use the same constants, which keeps
    // labels and values the same length.
    private static final int QUARTER = 4;
    private static final int MONTH = 12;
    private static final int HOUR = 24;
    private static final int NEARLY_30_DAYS = 30;
    // Index order matches setDataSeriesColor: read, transform, load.
    private static final String[] DATA_COLOR = {
            COLOR_1,
            COLOR_2,
            COLOR_3
    };
    // Index 0 colors the started-count series and index 1 the failed-count series.
    private static final String[] FLOW_COLOR = {
            COLOR_5,
            COLOR_4
    };
    // Index 0 colors the total-call series and index 1 the failed-call series.
    private static final String[] API_COLOR = {
            COLOR_6,
            COLOR_4
    };
    // Index 0 colors the publish series and index 1 the consume series of the stacked MQ bars.
    private static final String[] MQ_COLOR = {
            COLOR_2,
            COLOR_1
    };

    // Runs when the form's data is first created, so the overview is populated without waiting for
    // a tab selection.
    @Override
    public void afterCreateNewData(EventObject e) {
        showAllFlex();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The tab and all four listboxes register this plugin. listboxClick therefore tells the
        // sources apart by control key, and the clear_* buttons are routed through click.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        Listbox listbox_data = this.getView().getControl("listbox_data");
        listbox_data.addListboxClickListener(this);

        Listbox listbox_flow = this.getView().getControl("listbox_flow");
        listbox_flow.addListboxClickListener(this);

        Listbox listbox_api = this.getView().getControl("listbox_api");
        listbox_api.addListboxClickListener(this);

        Listbox listbox_mq = this.getView().getControl("listbox_mq");
        listbox_mq.addListboxClickListener(this);

        addClickListeners("clear_data", "clear_flow", "clear_api", "clear_mq", "clear_all");
    }

    @Override
    public void click(EventObject evt) {
        // Only the five clear_* keys are handled, and other control clicks fall through. The clear
        // methods themselves only set model values.
        Object src = evt.getSource();
        String key = ((Control) src).getKey();
        if (StringUtil.equals(key, "clear_data")) {
            clearData();
        } else if (StringUtil.equals(key, "clear_flow")) {
            clearFlow();
        } else if (StringUtil.equals(key, "clear_api")) {
            clearApi();
        } else if (StringUtil.equals(key, "clear_mq")) {
            clearMq();
        } else if (StringUtil.equals(key, "clear_all")) {
            clearAll();
        }
    }

    // Nulls the tab's custom date range and zeroes its custom-range total. clearMq resets one more
    // field because the MQ tab also shows a byte total.
    private void clearData() {
        this.getModel().setValue("data_start_date", null);
        this.getModel().setValue("data_end_date", null);
        this.getModel().setValue("bigint_data_c", 0);
    }

    private void clearFlow() {
        this.getModel().setValue("flow_start_date", null);
        this.getModel().setValue("flow_end_date", null);
        this.getModel().setValue("bigint_flow_c", 0);
    }

    private void clearApi() {
        this.getModel().setValue("api_start_date", null);
        this.getModel().setValue("api_end_date", null);
        this.getModel().setValue("bigint_api_c", 0);
    }

    private void clearMq() {
        this.getModel().setValue("mq_start_date", null);
        this.getModel().setValue("mq_end_date", null);
        this.getModel().setValue("bigint_mq_c", 0);
        this.getModel().setValue("bigint_mq_bytes_c", 0);
    }

    // Clears the overview date pickers, then zeroes the four header totals through clearAllData.
    // processCustomDateRange applies the same zeroing when a date is missing.
    private void clearAll() {
        this.getModel().setValue("all_start_date", null);
        this.getModel().setValue("all_end_date", null);
        clearAllData();
    }

    // The four header totals also hold MQ bytes/1024 as a BigDecimal elsewhere. Here all four are
    // reset to 0.
    private void clearAllData() {
        this.getModel().setValue("bigint_data", 0);
        this.getModel().setValue("bigint_api", 0);
        this.getModel().setValue("bigint_mq", 0);
        this.getModel().setValue("bigint_flow", 0);
    }

    // Looks up the control by key and casts it, so the key must name a PointLineChart. It sets the
    // title and tooltip and builds a value y axis with dotted split lines, a grey axis line and
    // hidden ticks. Callers then add the x axis and the series and call refresh themselves.
    private PointLineChart setPointLineChartStyle(String lineChartName, String titleName) {
        Control pointlinechartap = this.getControl(lineChartName);
        PointLineChart pointLineChart = (PointLineChart) pointlinechartap;
        pointLineChart.setName(new LocaleString(titleName));

        // y轴标题
        Axis yAxis = pointLineChart.createYAxis(ResManager.loadKDString("数量/次", "StatisticalDataPanelFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), AxisType.value);
        setToolTipStyle(pointLineChart);
        setSplitLineStyle(yAxis);
        setAxisLineStyle(yAxis);

        setAxisTickStyle(yAxis);

        Map<String, Object> map = new HashMap<>(1);

        // The label formatter prints the absolute value of each tick. Series stored as negatives,
        // such as those from getNegativeNums, therefore read as positive: a tick at -500 shows
        // 500.
        map.put(FORMATTER, "function (value, index) { if(value<0){ return -value; }else{return value}}");
        yAxis.setPropValue("axisLabel", map);

        // Registers the path yAxis[0].axisLabel.formatter on the chart's function paths, matching
        // the formatter string set just above. Index 0 is the y axis created in this method.
        List<Object> toolTipFuncPath = new ArrayList();
        toolTipFuncPath.add("yAxis");
        toolTipFuncPath.add(0);
        toolTipFuncPath.add("axisLabel");
        toolTipFuncPath.add(FORMATTER);
        pointLineChart.addFuncPath(toolTipFuncPath);
        pointLineChart.setShowLegend(true);
        pointLineChart.setLegendAlign(XAlign.right, YAlign.top);
        pointLineChart.setMargin(Position.left, "55px");

        pointLineChart.setShowTooltip(true);

        return pointLineChart;
    }

    // Turns on the axis split lines and draws them dotted and light grey. Every caller passes a y
    // axis.
    private void setSplitLineStyle(Axis axis) {
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put(LINE_TYPE, "dotted");
        lineStyle.put(LINE_COLOR, "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        splitLine.put("show", Boolean.TRUE);
        axis.setPropValue("splitLine", splitLine);
    }

    // Casts the control to HistogramChart and creates a logarithmic y axis. Its title depends on
    // the key: "histogramchart_mq_b" gets the bytes title and every other key the count title.
    // Every histogram fill in this class passes isIgnore true, so zero buckets arrive as empty
    // strings rather than as 0 on the log scale.
    private HistogramChart setHistogramChartStyle(String histogramchartName, String titleName) {
        Control histogramchart_data = this.getControl(histogramchartName);
        HistogramChart histogramChart = (HistogramChart) histogramchart_data;
        histogramChart.setName(new LocaleString(titleName));
        setToolTipStyle(histogramChart);

        Axis yAxis = histogramChart.createYAxis("histogramchart_mq_b".equals(histogramchartName) ? ResManager.loadKDString("流量/字节", "StatisticalDataPanelFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]) : ResManager.loadKDString("数量/次", "StatisticalDataPanelFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), AxisType.log);

        setSplitLineStyle(yAxis);
        setAxisLineStyle(yAxis);
        setAxisTickStyle(yAxis);

        histogramChart.setMargin(Position.left, "55px");
        histogramChart.setShowLegend(true);
        histogramChart.setShowTooltip(true);
        return histogramChart;
    }

    // Common x-axis styling applied by each setXAxisCategoryBy* builder. It places the axis at the
    // bottom, centres the axis name and offsets it with the padding array, hides ticks, draws a
    // grey axis line, and adds a translucent grey shadow pointer over the hovered category.
    private void setXAxisStyle(Axis xAxis) {
        xAxis.setPosition(Position.bottom);
        Map<String, Object> xaMap = new HashMap<>(1);

        int[] xa = {-235, 0, 0, 0};

        xaMap.put("padding", xa);
        xAxis.setPropValue("nameLocation", "middle");
        xAxis.setPropValue("nameTextStyle", xaMap);
        setAxisTickStyle(xAxis);
        setAxisLineStyle(xAxis);
        Map<String, Object> axisPointer = new HashMap<>();
        Map<String, Object> shadowStyle = new HashMap<>();
        axisPointer.put("show", Boolean.TRUE);
        axisPointer.put(LINE_TYPE, "shadow");
        shadowStyle.put(LINE_COLOR, "rgba(150,150,150,0.3)");
        axisPointer.put("shadowStyle", shadowStyle);
        xAxis.setPropValue("axisPointer", axisPointer);
    }

    // Restores the default overview: both filter checkboxes off, dates cleared, all-time header
    // totals, a pie over the current year up to now, and the bar chart by the four quarters of the
    // current year. The pie and the bars therefore cover different periods.
    private void showAllFlex() {
        this.getModel().setValue("checkbox_year", Boolean.FALSE);
        this.getModel().setValue("checkbox_custom", Boolean.FALSE);
        clearDataRange("all_start_date", "all_end_date");
        showAllTitleData();
        Control piechartap = getControl("piechartap");
        showOrUpdatePieChart(piechartap, DateRangeType.CURRENT_YEAR, null, null);
        Control histogramChartAp = getControl("histogramChartAp");
        showHomePageChart(histogramChartAp, null, null, DateRangeType.QUARTER);
        // Pushes the header totals just written to the model out to the flex panel.
        this.getView().updateView("flex_label");
    }

    // Fills three header figures for a detail tab from one aggregate expression, using open-ended
    // lower bounds (>=) and no upper bound. The starts are today's midnight, midnight 29 days back
    // (30 days counting today), and this moment one year back. type "decimal" keeps a BigDecimal
    // for fractional results such as bytes/1024; any other value converts with D.l.
    private void showData(String selectField, String flexName, String labelDay, String labelMonth, String labelYear, String type) {
        // 86400000 is one day in milliseconds. Going 29 days back from today's midnight gives a
        // window of 30 calendar days including today.
        Timestamp lastMonth = D.t(getInitTime().getTime() - (86400000L * 29));
        Calendar calendar = Calendar.getInstance();
        // This start is not moved to midnight, so the year window begins at the current time of
        // day, 12 months ago.
        calendar.add(Calendar.MONTH, -12);
        List<Object> valuesYear = Collections.singletonList(D.t(calendar.getTime()));
        List<Object> valuesMonth = Collections.singletonList(lastMonth);
        List<Object> values = Collections.singletonList(D.t(getInitTime()));
        List<Integer> types = Collections.singletonList(Types.TIMESTAMP);

        Connection cn = TX.getConnection("ISCB", true);
        try {
            if ("decimal".equals(type)) {
                BigDecimal count = D.n(DbUtil.executeScalar(cn, "select " + selectField + " from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ?", values, types));
                this.getModel().setValue(labelDay, count);

                count = D.n(DbUtil.executeScalar(cn, "select " + selectField + " from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ?", valuesMonth, types));
                this.getModel().setValue(labelMonth, count);
                count = D.n(DbUtil.executeScalar(cn, "select " + selectField + " from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ?", valuesYear, types));
                this.getModel().setValue(labelYear, count);
            } else {
                long count = D.l(DbUtil.executeScalar(cn, "select " + selectField + " from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ?", values, types));
                this.getModel().setValue(labelDay, count);
                count = D.l(DbUtil.executeScalar(cn, "select " + selectField + " from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ?", valuesMonth, types));
                this.getModel().setValue(labelMonth, count);
                count = D.l(DbUtil.executeScalar(cn, "select " + selectField + " from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ?", valuesYear, types));
                this.getModel().setValue(labelYear, count);
            }
            this.getView().updateView(flexName);

        } finally {
            // Closing in finally releases the connection even if one of the three queries throws.
            DbUtil.close(cn, false);
        }
    }

    // Builds 12 "yyyy.MM" labels, oldest first. i=12 gives offset -11 (eleven months back) and i=1
    // gives offset 0 (the current month). getNumsByMonth and getMonthParams walk the same offsets,
    // so label k describes value k.
    private void setXAxisCategoryByYear(Axis xAxis) {
        List<String> data = new ArrayList<>(MONTH);
        setXAxisStyle(xAxis);

        Date initTime = getInitTime();
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM");
        for (int i = MONTH; i > 0; i--) {
            // Each label is computed directly from initTime, not by stepping the previous label,
            // so one pass's addition does not carry into the next.
            calendar.setTime(initTime);
            calendar.add(Calendar.MONTH, 1 - i);
            String category = sdf.format(calendar.getTime());
            data.add(category);
        }
        xAxis.setCategorys(data);
    }

    // Builds 30 "MM.dd" labels ending today. i=30 is 29 days back and i=1 is today, the same days
    // as getNumsByDay's windows. Days are stepped in fixed 86400000 ms amounts from today's
    // midnight.
    private void setXAxisCategoryByMonth(Axis xAxis) {
        setXAxisStyle(xAxis);
        Date initTime = getInitTime();
        List<String> data = new ArrayList<>(NEARLY_30_DAYS);
        for (int i = NEARLY_30_DAYS; i > 0; i--) {
            Date date = new Date(initTime.getTime() - (i - 1) * 86400000L);
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
            data.add(D.s(sdf.format(date)));
        }
        xAxis.setCategorys(data);
    }

    // Labels "0:00" through "23:00", one per one-hour window that getNumsByHour counts from
    // today's midnight.
    private void setXAxisCategoryByDay(Axis xAxis) {
        List<String> data = new ArrayList<>(HOUR);
        setXAxisStyle(xAxis);
        for (int i = 0; i < HOUR; i++) {
            data.add(D.s(i) + ":00");
        }
        xAxis.setCategorys(data);
    }

    // Line view of data integration over the last 12 months, with three series for read, transform
    // and load. Each getNumsByMonth call runs 12 scalar queries. isIgnore false keeps zero months
    // as 0, so the lines stay continuous.
    private void setTabDataByYear(PointLineChart pointLineChart) {

        pointLineChart.setLegendAlign(XAlign.right, YAlign.top);
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesDcr = pointLineChart.createSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDct = pointLineChart.createSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDcw = pointLineChart.createSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByYear(xAxis);

        List<Object> numsDcr = getNumsByMonth("SUM(fdcr_total_count)", Boolean.FALSE);

        seriesDcr.setPropValue("data", numsDcr);

        List<Object> numsDct = getNumsByMonth("SUM(fdct_total_count)", Boolean.FALSE);

        seriesDct.setPropValue("data", numsDct);

        List<Object> numsDcw = getNumsByMonth("SUM(fdcw_total_count)", Boolean.FALSE);

        seriesDcw.setPropValue("data", numsDcw);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    private void setDataSeriesColor(Series seriesDcr, Series seriesDct, Series seriesDcw) {
        setSeriesColor(seriesDcr, DATA_COLOR[0]);
        setSeriesColor(seriesDct, DATA_COLOR[1]);
        setSeriesColor(seriesDcw, DATA_COLOR[2]);
    }

    // Bar version of the 12-month data view. isIgnore true turns zero months into empty strings,
    // so no bar is drawn on the logarithmic axis. The tooltip formatter reports those entries as
    // 0.
    private void setTabDataByYear(HistogramChart histogramChart) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        histogramChart.setLegendAlign(XAlign.right, YAlign.top);

        BarSeries seriesDcr = histogramChart.createBarSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDct = histogramChart.createBarSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDcw = histogramChart.createBarSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByYear(xAxis);

        List<Object> numsDcr = getNumsByMonth("SUM(fdcr_total_count)", Boolean.TRUE);

        seriesDcr.setPropValue("data", numsDcr);
        seriesDcr.setLabel(null);

        List<Object> numsDct = getNumsByMonth("SUM(fdct_total_count)", Boolean.TRUE);

        seriesDct.setPropValue("data", numsDct);
        seriesDct.setLabel(null);

        List<Object> numsDcw = getNumsByMonth("SUM(fdcw_total_count)", Boolean.TRUE);

        seriesDcw.setPropValue("data", numsDcw);
        seriesDcw.setLabel(null);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    // Line view over the last 30 days: 30 daily windows per series, 90 queries in all for the
    // three series.
    private void setTabDataByMonth(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesDcr = pointLineChart.createSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDct = pointLineChart.createSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDcw = pointLineChart.createSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByMonth(xAxis);

        List<Object> numsDcr = getNumsByDay("SUM(fdcr_total_count)", Boolean.FALSE);

        seriesDcr.setPropValue("data", numsDcr);

        List<Object> numsDct = getNumsByDay("SUM(fdct_total_count)", Boolean.FALSE);

        seriesDct.setPropValue("data", numsDct);

        List<Object> numsDcw = getNumsByDay("SUM(fdcw_total_count)", Boolean.FALSE);

        seriesDcw.setPropValue("data", numsDcw);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    // Bar version of the 30-day data view. Zero days become empty strings for the logarithmic
    // axis.
    private void setTabDataByMonth(HistogramChart histogramChart) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        BarSeries seriesDcr = histogramChart.createBarSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDct = histogramChart.createBarSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDcw = histogramChart.createBarSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByMonth(xAxis);

        List<Object> numsDcr = getNumsByDay("SUM(fdcr_total_count)", Boolean.TRUE);

        seriesDcr.setPropValue("data", numsDcr);
        seriesDcr.setLabel(null);

        List<Object> numsDct = getNumsByDay("SUM(fdct_total_count)", Boolean.TRUE);

        seriesDct.setPropValue("data", numsDct);
        seriesDct.setLabel(null);

        List<Object> numsDcw = getNumsByDay("SUM(fdcw_total_count)", Boolean.TRUE);

        seriesDcw.setPropValue("data", numsDcw);
        seriesDcw.setLabel(null);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    // Line view over today's 24 hours. Hours after the current hour come back as empty strings, so
    // the lines stop at the present hour.
    private void setTabDataByDay(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesDcr = pointLineChart.createSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDct = pointLineChart.createSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDcw = pointLineChart.createSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByDay(xAxis);

        List<Object> numsDcr = getNumsByHour("SUM(fdcr_total_count)", Boolean.FALSE);

        seriesDcr.setPropValue("data", numsDcr);

        List<Object> numsDct = getNumsByHour("SUM(fdct_total_count)", Boolean.FALSE);

        seriesDct.setPropValue("data", numsDct);

        List<Object> numsDcw = getNumsByHour("SUM(fdcw_total_count)", Boolean.FALSE);

        seriesDcw.setPropValue("data", numsDcw);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    // Bar version of the hourly data view. Every zero hour, past or future, becomes an empty
    // string.
    private void setTabDataByDay(HistogramChart histogramChart) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        BarSeries seriesDcr = histogramChart.createBarSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDct = histogramChart.createBarSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDcw = histogramChart.createBarSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByDay(xAxis);

        List<Object> numsDcr = getNumsByHour("SUM(fdcr_total_count)", Boolean.TRUE);

        seriesDcr.setPropValue("data", numsDcr);
        seriesDcr.setLabel(null);

        List<Object> numsDct = getNumsByHour("SUM(fdct_total_count)", Boolean.TRUE);

        seriesDct.setPropValue("data", numsDct);
        seriesDct.setLabel(null);

        List<Object> numsDcw = getNumsByHour("SUM(fdcw_total_count)", Boolean.TRUE);

        seriesDcw.setPropValue("data", numsDcw);
        seriesDcw.setLabel(null);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    // Flow tab, 12-month view: started and failed service-flow counts per month, both kept as
    // numbers including 0.
    private void setTabFlowByYear(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesSft = pointLineChart.createSeries(ResManager.loadKDString("服务流程发起次数", "StatisticalDataPanelFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesSff = pointLineChart.createSeries(ResManager.loadKDString("服务流程失败次数", "StatisticalDataPanelFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByYear(xAxis);

        List<Object> numsSft = getNumsByMonth("SUM(fsf_total_count)", Boolean.FALSE);
        seriesSft.setPropValue("data", numsSft);

        List<Object> numsSff = getNumsByMonth("SUM(fsf_failed_count)", Boolean.FALSE);

        seriesSff.setPropValue("data", numsSff);
        setFlowSeriesColor(seriesSft, seriesSff);
    }

    // Colors follow creation order: started first, then failed.
    private void setFlowSeriesColor(Series seriesSft, Series seriesSff) {
        setSeriesColor(seriesSft, FLOW_COLOR[0]);
        setSeriesColor(seriesSff, FLOW_COLOR[1]);
    }

    // Flow tab, 30-day view with one daily window per point.
    private void setTabFlowByMonth(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesSft = pointLineChart.createSeries(ResManager.loadKDString("服务流程发起次数", "StatisticalDataPanelFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesSff = pointLineChart.createSeries(ResManager.loadKDString("服务流程失败次数", "StatisticalDataPanelFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByMonth(xAxis);

        List<Object> numsSft = getNumsByDay("SUM(fsf_total_count)", Boolean.FALSE);

        seriesSft.setPropValue("data", numsSft);

        List<Object> numsSff = getNumsByDay("SUM(fsf_failed_count)", Boolean.FALSE);

        seriesSff.setPropValue("data", numsSff);
        setFlowSeriesColor(seriesSft, seriesSff);
    }

    // Flow tab, hourly view for today. Points after the current hour are left empty.
    private void setTabFlowByDay(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesSft = pointLineChart.createSeries(ResManager.loadKDString("服务流程发起次数", "StatisticalDataPanelFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesSff = pointLineChart.createSeries(ResManager.loadKDString("服务流程失败次数", "StatisticalDataPanelFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByDay(xAxis);

        List<Object> numsSft = getNumsByHour("SUM(fsf_total_count)", Boolean.FALSE);

        seriesSft.setPropValue("data", numsSft);

        List<Object> numsSff = getNumsByHour("SUM(fsf_failed_count)", Boolean.FALSE);

        seriesSff.setPropValue("data", numsSff);
        setFlowSeriesColor(seriesSft, seriesSff);
    }

    // API tab, 12-month view: total and failed calls per month.
    private void setTabApiByYear(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesApit = pointLineChart.createSeries(ResManager.loadKDString("API调用总次数", "StatisticalDataPanelFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesApif = pointLineChart.createSeries(ResManager.loadKDString("API调用失败次数", "StatisticalDataPanelFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByYear(xAxis);

        List<Object> numsApit = getNumsByMonth("SUM(fapi_total_count)", Boolean.FALSE);
        seriesApit.setPropValue("data", numsApit);

        List<Object> numsApif = getNumsByMonth("SUM(fapi_failed_count)", Boolean.FALSE);

        seriesApif.setPropValue("data", numsApif);
        setApiSeriesColor(seriesApit, seriesApif);
    }

    // Colors follow creation order: total first, then failed.
    private void setApiSeriesColor(Series seriesApit, Series seriesApif) {
        setSeriesColor(seriesApit, API_COLOR[0]);
        setSeriesColor(seriesApif, API_COLOR[1]);
    }

    // API tab, 30-day view with one daily window per point.
    private void setTabApiByMonth(PointLineChart pointLineChart) {
        Calendar.getInstance();
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesApit = pointLineChart.createSeries(ResManager.loadKDString("API调用总次数", "StatisticalDataPanelFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesApif = pointLineChart.createSeries(ResManager.loadKDString("API调用失败次数", "StatisticalDataPanelFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByMonth(xAxis);

        List<Object> numsApit = getNumsByDay("SUM(fapi_total_count)", Boolean.FALSE);

        seriesApit.setPropValue("data", numsApit);

        List<Object> numsApif = getNumsByDay("SUM(fapi_failed_count)", Boolean.FALSE);

        seriesApif.setPropValue("data", numsApif);
        setApiSeriesColor(seriesApit, seriesApif);
    }

    // API tab, hourly view for today. Points after the current hour are left empty.
    private void setTabApiByDay(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesApit = pointLineChart.createSeries(ResManager.loadKDString("API调用总次数", "StatisticalDataPanelFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesApif = pointLineChart.createSeries(ResManager.loadKDString("API调用失败次数", "StatisticalDataPanelFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByDay(xAxis);

        List<Object> numsApit = getNumsByHour("SUM(fapi_total_count)", Boolean.FALSE);

        seriesApit.setPropValue("data", numsApit);

        List<Object> numsApif = getNumsByHour("SUM(fapi_failed_count)", Boolean.FALSE);

        seriesApif.setPropValue("data", numsApif);
        setApiSeriesColor(seriesApit, seriesApif);
    }

    // MQ view for 12 months. The caller supplies the two legend names and the two column names
    // spliced into SUM(...), so one method serves both the count chart and the byte chart. Both
    // series share stack "1", so publish and consume pile into one 22px bar per month. Zero months
    // become empty strings for the log axis.
    private void setTabMqByYear(HistogramChart histogramChart, String mqPulish, String mqConsumed, String fieldPublish, String fieldConsumed) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        BarSeries seriesMqp = histogramChart.createBarSeries(mqPulish);

        BarSeries seriesMqc = histogramChart.createBarSeries(mqConsumed);

        setXAxisCategoryByYear(xAxis);

        List<Object> numsMqp = getNumsByMonth("SUM(" + fieldPublish + ")", Boolean.TRUE);

        seriesMqp.setPropValue("data", numsMqp);
        seriesMqp.setLabel(null);
        seriesMqp.setStack("1");
        seriesMqp.setBarWidth("22px");

        List<Object> numsMqc = getNumsByMonth("SUM(" + fieldConsumed + ")", Boolean.TRUE);

        seriesMqc.setPropValue("data", numsMqc);
        seriesMqc.setLabel(null);
        seriesMqc.setStack("1");
        seriesMqc.setBarWidth("22px");
        setMqSeriesColor(seriesMqp, seriesMqc);
    }

    // Publish takes the first MQ color and consume the second.
    private void setMqSeriesColor(Series seriesMqp, Series seriesMqc) {
        setSeriesColor(seriesMqp, MQ_COLOR[0]);
        setSeriesColor(seriesMqc, MQ_COLOR[1]);
    }

    // MQ view for 30 days: stacked publish/consume bars per day, with zero days left empty.
    private void setTabMqByMonth(HistogramChart histogramChart, String mqPulish, String mqConsumed, String fieldPublish, String fieldConsumed) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        BarSeries seriesMqp = histogramChart.createBarSeries(mqPulish);

        BarSeries seriesMqc = histogramChart.createBarSeries(mqConsumed);

        setXAxisCategoryByMonth(xAxis);

        List<Object> numsDcr = getNumsByDay("SUM(" + fieldPublish + ")", Boolean.TRUE);

        seriesMqp.setPropValue("data", numsDcr);
        seriesMqp.setLabel(null);
        seriesMqp.setStack("1");
        seriesMqp.setBarWidth("22px");

        List<Object> numsDct = getNumsByDay("SUM(" + fieldConsumed + ")", Boolean.TRUE);

        seriesMqc.setPropValue("data", numsDct);
        seriesMqc.setLabel(null);
        seriesMqc.setStack("1");
        seriesMqc.setBarWidth("22px");
        setMqSeriesColor(seriesMqp, seriesMqc);
    }

    // MQ view for today: stacked bars per hour, with zero hours left empty.
    private void setTabMqByDay(HistogramChart histogramChart, String mqPulish, String mqConsumed, String fieldPublish, String fieldConsumed) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        BarSeries seriesMqp = histogramChart.createBarSeries(mqPulish);

        BarSeries seriesMqc = histogramChart.createBarSeries(mqConsumed);

        setXAxisCategoryByDay(xAxis);

        List<Object> numsDcr = getNumsByHour("SUM(" + fieldPublish + ")", Boolean.TRUE);

        seriesMqp.setPropValue("data", numsDcr);
        seriesMqp.setLabel(null);
        seriesMqp.setStack("1");
        seriesMqp.setBarWidth("22px");

        List<Object> numsDct = getNumsByHour("SUM(" + fieldConsumed + ")", Boolean.TRUE);

        seriesMqc.setPropValue("data", numsDct);
        seriesMqc.setLabel(null);
        seriesMqc.setStack("1");
        seriesMqc.setBarWidth("22px");
        setMqSeriesColor(seriesMqp, seriesMqc);

    }

    // Draws the overview bar chart. SelfCustomChart creates the axes, categories and four series;
    // each series then receives one SUM per bucket from getQueryResults, using the same bucketing
    // as the categories. Every query uses a half-open [start, end) window on FCREATED_TIME. Data
    // sums the read, transform and load totals; MQ sums published plus consumed counts.
    private void showHomePageChart(Control histogramChartAp, Timestamp startDate, Timestamp endDate, DateRangeType queryType) {
        // getControl can yield null when the form has no control with that key, and the chart is
        // then skipped.
        if (null == histogramChartAp) {
            return;
        }
        HistogramChart chart = (HistogramChart) histogramChartAp;
        // An empty name leaves the overview x axis without a title.
        String xAxisName = "";

        SelfCustomChart selfCustomChart = createSelfCustomChart(chart, xAxisName, queryType, startDate, endDate);
        if (selfCustomChart == null) return;
        BarSeries dataSeries = selfCustomChart.getDataSeries();
        BarSeries flowSeries = selfCustomChart.getFlowSeries();
        BarSeries apiSeries = selfCustomChart.getApiSeries();
        BarSeries mqMsgSeries = selfCustomChart.getMqMsgSeries();

        String dataQuery = "select SUM(fdcr_total_count + fdct_total_count + fdcw_total_count) from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? AND FCREATED_TIME < ?";
        String flowQuery = "select SUM(fsf_total_count) from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? AND FCREATED_TIME < ?";
        String apiQuery = "select SUM(fapi_total_count) from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? AND FCREATED_TIME < ?";
        String mqMsgQuery = "select SUM(fmq_pubished_count + fmq_consumed_count) from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? AND FCREATED_TIME < ?";

        List<Object> dataNums = getQueryResults(dataQuery, queryType, startDate, endDate);
        List<Object> flowNums = getQueryResults(flowQuery, queryType, startDate, endDate);
        List<Object> apiNums = getQueryResults(apiQuery, queryType, startDate, endDate);
        List<Object> mqMsgNums = getQueryResults(mqMsgQuery, queryType, startDate, endDate);

        // A single label map that hides value labels is shared by all four series.
        Map<String, Object> label = new HashMap<>(1);
        label.put("show", Boolean.FALSE);

        configureSeries(dataSeries, dataNums, label, "#5E80EB");
        configureSeries(flowSeries, flowNums, label, "#45DAD1");
        configureSeries(apiSeries, apiNums, label, "#84A2FB");
        configureSeries(mqMsgSeries, mqMsgNums, label, "#9F69E2");

        chart.refresh();
    }

    // Maps the range type to a SelfCustomChart whose invoke builds the axes, categories and
    // series. Only CUSTOM_DATE, LAST_YEAR and QUARTER have branches here; CURRENT_YEAR reaches the
    // default branch.
    private SelfCustomChart createSelfCustomChart(HistogramChart chart, String xAxisName, DateRangeType queryType, Timestamp startDate, Timestamp endDate) {
        switch (queryType) {
            case CUSTOM_DATE:
                return new SelfCustomChart(chart, xAxisName).invoke(DateRangeType.CUSTOM_DATE, startDate, endDate);
            case LAST_YEAR:
                return new SelfCustomChart(chart, xAxisName).invoke(DateRangeType.LAST_YEAR, null, null);
            case QUARTER: {
                List<String> data = new ArrayList<>();

                data.add(ResManager.loadKDString("一季度", "StatisticalDataPanelFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]));
                data.add(ResManager.loadKDString("二季度", "StatisticalDataPanelFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]));
                data.add(ResManager.loadKDString("三季度", "StatisticalDataPanelFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]));
                data.add(ResManager.loadKDString("四季度", "StatisticalDataPanelFormPlugin_28", "isc-iscb-platform-formplugin", new Object[0]));
                return new SelfCustomChart(chart, data, xAxisName).invoke(DateRangeType.QUARTER, null, null);
            }
            default:
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的查询类型：%s。", "StatisticalDataPanelFormPlugin_54", "isc-iscb-platform-formplugin", new Object[0])) + queryType);
        }
    }

    // Picks the bucketing that matches the categories: the months of the custom range, the last 12
    // months, or the four quarters. Any other type returns an empty list, leaving the series
    // without bars.
    private List<Object> getQueryResults(String query, DateRangeType queryType, Timestamp startDate, Timestamp endDate) {
        switch (queryType) {
            case CUSTOM_DATE:
                return getNumsByCustomDate(query, startDate, endDate);
            case LAST_YEAR:
                return getNumsByLastYear(query);
            case QUARTER:
                return getNumsByQuarter(query);
            default:
                return Collections.emptyList();
        }
    }

    // Hides value labels, sets the data and applies one color to a single overview series.
    private void configureSeries(BarSeries series, List<Object> data, Map<String, Object> label, String color) {
        series.setPropValue(LABEL2, label);
        series.setPropValue("data", data);
        setSeriesColor(series, color);
    }

    // Writes {normal: {color}} under itemStyle and registers the path itemStyle.normal.color on
    // the series' function paths.
    private void setSeriesColor(Series dataSeries, String color) {
        Map<String, Object> dataStyle = setColorStyle(color);
        dataSeries.setPropValue(ITEM_STYLE, dataStyle);
        List<Object> list = new ArrayList<>(3);
        list.add(ITEM_STYLE);
        list.add(STYLE_NORMAL);
        list.add(LINE_COLOR);
        dataSeries.addFuncPath(list);
    }

    // Builds the nested map itemStyle -> normal -> color. Both maps hold one entry, hence capacity
    // 1.
    private Map<String, Object> setColorStyle(String color) {
        Map<String, Object> itemStyle = new HashMap<>(1);
        Map<String, Object> normal = new HashMap<>(1);
        normal.put(LINE_COLOR, color);
        itemStyle.put(STYLE_NORMAL, normal);
        return itemStyle;
    }

    /**
     * 构造批量查询的 SQL（均使用 UNION ALL 连接）。
     * @param originalSql 单条查询 SQL
     * @param month       批量次数
     * @return 构造后的完整 SQL
     */
    private String buildBatchSql(String originalSql, int month) {
        StringBuilder batchSql = new StringBuilder();
        // With month 3 this produces "(q) UNION ALL (q) UNION ALL (q)"; with month 0 it produces
        // an empty string. Each copy keeps its own two placeholders, so the parameter list must
        // hold 2 × month values in copy order.
        for (int i = 0; i < month; i++) {
            if (i > 0) {
                batchSql.append(" UNION ALL ");
            }
            batchSql.append("(").append(originalSql).append(")");
        }
        return batchSql.toString();
    }

    /**
     * 生成批量查询参数列表及对应类型列表。
     * 参数顺序为：第一条 SQL 的开始、结束时间，第二条 SQL 的开始、结束时间……
     * 依据 isCustom 标志调整月份偏移量（自定义时间时以 month 为基准，否则以 1 为基准）。
     *
     * @param baseTime 基准时间（自定义开始时间或 getInitFirstDayOfMonthTime() 的返回值）
     * @param monthCount 批量查询次数（每条 SQL 一个时间段）
     * @param isCustom 是否为自定义日期（影响月份偏移计算）
     * @return Pair 封装的两个列表：参数列表与参数类型列表
     */
    private Pair<List<Object>, List<Integer>> getMonthParams(Date baseTime, int monthCount, boolean isCustom) {
        List<Object> values = new ArrayList<>(monthCount * 2);
        List<Integer> types = new ArrayList<>(monthCount * 2);
        Calendar calendar = Calendar.getInstance();
        // 按时间先后生成各月的时间段，确保参数顺序与 SQL 中一致
        for (int i = monthCount; i > 0; i--) {
            calendar.setTime(baseTime);
            // 自定义日期时，offset 为 0,1,2,...；正常情况下 offset 为 1-monthCount,...,0
            int offset = isCustom ? (monthCount - i) : (1 - i);
            calendar.add(Calendar.MONTH, offset);
            // Non-custom example with monthCount 12 and baseTime on the first of the current
            // month: i=12 gives offset -11, so the first pair runs from the first of the month
            // eleven months back to the first of the month ten months back. i=1 gives the current
            // month up to the first of the next month.
            Timestamp before = D.t(calendar.getTime());
            // Each end point is its start plus one calendar month. When baseTime falls on the
            // first of a month, consecutive windows meet exactly.
            calendar.add(Calendar.MONTH, 1);
            Timestamp after = D.t(calendar.getTime());
            values.add(before);
            values.add(after);
            types.add(Types.TIMESTAMP);
            types.add(Types.TIMESTAMP);
        }
        return new Pair<>(values, types);
    }

    /**
     * 执行批量查询，并根据每个段查询结果生成结果列表。
     * 若查询结果为 0，则返回空字符串，否则返回 long 值。
     *
     * @param sql 原始单条 SQL
     * @param monthCount 批量查询次数（对应 SQL 的段数）
     * @param values 参数列表
     * @param types 参数类型列表
     * @return 查询结果列表
     */
    private List<Object> executeBatchQuery(String sql, int monthCount, List<Object> values, List<Integer> types) {
        List<Object> nums = new ArrayList<>(monthCount);
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // 构造批量查询 SQL
            String batchSql = buildBatchSql(sql, monthCount);
            // One round trip fetches every window. Rows are read in the order returned and placed
            // by position against the month categories.
            List<DataRow> results = DbUtil.executeList(cn, batchSql, values, types);
            for (DataRow result : results) {
                long count = D.l(result.getValue(0));
                // A zero becomes an empty string, so the overview's logarithmic axis draws no bar
                // for it. The tooltip formatter shows such entries as 0.
                nums.add(count != 0 ? count : "");
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return nums;
    }

    /**
     * 根据自定义日期统计数量（批量查询所有月份）
     *
     * @param sql 原始 SQL
     * @param start 开始时间
     * @param end 结束时间
     * @return 分月统计的数据列表
     */
    private List<Object> getNumsByCustomDate(String sql, Timestamp start, Timestamp end) {
        // The window count is inclusive in calendar months: a start in month 3 and an end in month
        // 5 gives 3. Windows keep the start's day and time of day. A start on the 15th therefore
        // yields a last window that ends on the 15th of the month after the end date's month.
        int month = calcMonthsBetween(start, end);
        // 自定义日期，isCustom 参数传 true
        Pair<List<Object>, List<Integer>> params = getMonthParams(start, month, true);
        List<Object> values = params.getA();
        List<Integer> types = params.getB();
        return executeBatchQuery(sql, month, values, types);
    }

    /**
     * 根据近一年统计数量（批量查询近12个月，按月统计）
     *
     * @param sql 原始 SQL
     * @return 分月统计的数据列表
     */
    private List<Object> getNumsByLastYear(String sql) {
        // Windows begin on month boundaries, so they match the 12 "yyyy.MM" labels that
        // setupChartBase draws when no range is given.
        Date initTime = getInitFirstDayOfMonthTime();
        // 默认按照月份查询，共12个月，isCustom 参数传 false
        Pair<List<Object>, List<Integer>> params = getMonthParams(initTime, MONTH, false);
        List<Object> values = params.getA();
        List<Integer> types = params.getB();
        return executeBatchQuery(sql, MONTH, values, types);
    }

    /**
     * 根据季度统计数量（逐个查询4个季度，每个季度3个月）
     *
     * @param sql 原始 SQL
     * @return 分季度统计的数据列表
     */
    private List<Object> getNumsByQuarter(String sql) {
        // Runs four scalar queries over the quarters of the current calendar year. Trace of j: the
        // windows are month 1 to 4, 4 to 7, 7 to 10, and 10 to 13. getFirstDayOfMonth(13) sets the
        // Calendar month past December, and the lenient Calendar rolls that to January 1 of the
        // next year. Quarters not yet reached usually count 0 and become empty strings.
        List<Object> values = new ArrayList<>(2);
        List<Integer> types = new ArrayList<>(2);
        types.add(Types.TIMESTAMP);
        types.add(Types.TIMESTAMP);
        List<Object> nums = new ArrayList<>(QUARTER);
        Connection cn = TX.getConnection("ISCB", true);
        try {
            int j = 1; // 从第一个月开始，每段循环增加3个月
            for (int i = 0; i < QUARTER; i++) {
                // The value list is reused and refilled each pass, while the two TIMESTAMP types
                // stay fixed.
                values.clear();
                values.add(D.t(getFirstDayOfMonth(j)));
                j += 3;
                values.add(D.t(getFirstDayOfMonth(j)));
                long count = D.l(DbUtil.executeScalar(cn, sql, values, types));
                nums.add(count != 0 ? count : "");
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return nums;
    }

    // Runs 12 scalar queries on one connection, one per calendar month from eleven months back to
    // the current month. Each window is [first of month, first of next month). isIgnore true turns
    // zero into an empty string for log-scale bars; false keeps 0 for lines.
    private List<Object> getNumsByMonth(String select, boolean isIgnore) {
        Date initTime = getInitFirstDayOfMonthTime();
        List<Object> valuesMonth = new ArrayList<>(2);
        List<Integer> typesMonth = new ArrayList<>(2);
        typesMonth.add(Types.TIMESTAMP);
        typesMonth.add(Types.TIMESTAMP);
        Calendar calendar = Calendar.getInstance();
        List<Object> nums = new ArrayList<>(MONTH);

        String sql = "select " + select + " from T_ISCB_RUNTIME_STAT where fcreated_time >= ? and fcreated_time < ?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            for (int i = MONTH; i > 0; i--) {
                calendar.setTime(initTime);
                calendar.add(Calendar.MONTH, 1 - i);
                Timestamp before = D.t(calendar.getTime());
                calendar.add(Calendar.MONTH, 1);
                Timestamp after = D.t(calendar.getTime());
                valuesMonth.clear();
                valuesMonth.add(before);
                valuesMonth.add(after);
                long count = D.l(DbUtil.executeScalar(cn, sql, valuesMonth, typesMonth));
                if (isIgnore) {
                    nums.add(count != 0 ? count : "");
                } else {
                    nums.add(count);
                }
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return nums;
    }

    // Runs 30 daily windows from today's midnight. i=30 starts 29 days back and ends 28 days back.
    // i=1 starts at today's midnight and ends at tomorrow's, because (i - 2) = -1 adds a day.
    // isIgnore works as in getNumsByMonth.
    private List<Object> getNumsByDay(String select, boolean isIgnore) {
        Date initTime = getInitTime();
        List<Object> valuesDay = new ArrayList<>(2);
        List<Integer> typesDay = new ArrayList<>(2);
        typesDay.add(Types.TIMESTAMP);
        typesDay.add(Types.TIMESTAMP);
        List<Object> nums = new ArrayList<>(NEARLY_30_DAYS);
        String sql = "select " + select + " from T_ISCB_RUNTIME_STAT where fcreated_time >= ? and fcreated_time < ?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            for (int i = NEARLY_30_DAYS; i > 0; i--) {
                valuesDay.clear();
                long initTimeTime = initTime.getTime();
                Timestamp startDate = D.t(initTimeTime - (i - 1) * 86400000L);
                Timestamp endDate = D.t(initTimeTime - (i - 2) * 86400000L);
                valuesDay.add(startDate);
                valuesDay.add(endDate);
                long count = D.l(DbUtil.executeScalar(cn, sql, valuesDay, typesDay));
                if (isIgnore) {
                    nums.add(count != 0 ? count : "");
                } else {
                    nums.add(count);
                }
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return nums;
    }

    // Runs 24 one-hour windows from today's midnight. For lines (isIgnore false), hours after the
    // current one become empty strings so the line stops at now: at 14:xx, indices 0 to 14 hold
    // counts and 15 to 23 are empty. For bars (isIgnore true), any zero hour is empty.
    private List<Object> getNumsByHour(String select, boolean isIgnore) {
        List<Object> valuesDay = new ArrayList<>(2);
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        List<Integer> typesDay = new ArrayList<>(2);
        typesDay.add(Types.TIMESTAMP);
        typesDay.add(Types.TIMESTAMP);
        List<Object> nums = new ArrayList<>(HOUR);
        String sql = "select " + select + " from T_ISCB_RUNTIME_STAT where fcreated_time >= ? and fcreated_time < ?";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            for (int i = 0; i < HOUR; i++) {
                valuesDay.clear();
                long startMillis = getInitTime().getTime() + i * 60 * 60 * 1000L;
                Timestamp before = D.t(startMillis);
                long endMillis = startMillis + 60 * 60 * 1000L;
                Timestamp after = D.t(endMillis);
                valuesDay.add(before);
                valuesDay.add(after);
                long count = D.l(DbUtil.executeScalar(cn, sql, valuesDay, typesDay));
                if (isIgnore) {
                    nums.add(count != 0 ? count : "");
                } else {
                    nums.add(i <= hour ? count : "");
                }
            }
        } finally {
            DbUtil.close(cn, false);
        }
        return nums;
    }

    // CURRENT_YEAR is handled only by determineDateRange, which the pie and title totals use, and
    // QUARTER only by the overview bar chart. The lower-case name of CUSTOM_DATE, "custom_date",
    // also serves as a chart key in the show*Chart methods.
    private enum DateRangeType {
        CURRENT_YEAR, LAST_YEAR, CUSTOM_DATE, QUARTER
    }

    // Resolves the window with determineDateRange, then adds four slices in a fixed order and with
    // fixed colors. Each slice is a total minus its failures; MQ passes no failure column, so its
    // slice is the plain total. The range is resolved before the null check, so a CUSTOM_DATE call
    // needs a non-null end even when the control is missing.
    private void showOrUpdatePieChart(Control pieChartAp, DateRangeType rangeType, Date start, Date end) {
        Date[] dateRange = determineDateRange(rangeType, start, end);
        start = dateRange[0];
        end = dateRange[1];

        if (pieChartAp != null) {
            PieChart pieChart = (PieChart) pieChartAp;
            PieSeries pieSeries = pieChart.createSeries(ResManager.loadKDString("百分比", "StatisticalDataPanelFormPlugin_30", "isc-iscb-platform-formplugin", new Object[0]));
            LocaleString localeString = new LocaleString("");
            pieChart.setName(localeString);
            // The radius rose type lets each slice's radius vary with its value as well as its
            // angle.
            pieSeries.setRoseType(RoseType.radius);
            pieSeries.addData(ResManager.loadKDString("数据集成", "StatisticalDataPanelFormPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), getSuccessCount(start, end, "fdcw_total_count + fdct_total_count + fdcr_total_count", "fdcw_failed_count + fdct_failed_count + fdcr_failed_count"), "#5C7EE8");
            pieSeries.addData(ResManager.loadKDString("服务流程", "StatisticalDataPanelFormPlugin_32", "isc-iscb-platform-formplugin", new Object[0]), getSuccessCount(start, end, "fsf_total_count", "fsf_failed_count"), "#45DAD1");
            pieSeries.addData(ResManager.loadKDString("API调用", "StatisticalDataPanelFormPlugin_33", "isc-iscb-platform-formplugin", new Object[0]), getSuccessCount(start, end, "fapi_total_count", "fapi_failed_count"), "#84A2FB");
            pieSeries.addData(ResManager.loadKDString("消息集成", "StatisticalDataPanelFormPlugin_34", "isc-iscb-platform-formplugin", new Object[0]), getSuccessCount(start, end, "fmq_pubished_count + fmq_consumed_count", null), "#9F69E2");
            pieChart.setShowTooltip(true);

            // An inner radius of 30% and an outer radius of 60% draw the pie as a ring.
            pieSeries.setRadius("30%", "60%");
            pieChart.setLegendAlign(XAlign.center, YAlign.top);
            pieChart.setShowLegend(true);
            pieChart.refresh();
        }
    }

    // Returns {start, end} for a half-open window. CUSTOM_DATE moves the end one day later so the
    // whole end day is included by the "<" bound. LAST_YEAR runs from now minus 12 months to now.
    // CURRENT_YEAR runs from January 1 at 00:00:00 to now. QUARTER and any other value leave both
    // entries null.
    private Date[] determineDateRange(DateRangeType rangeType, Date start, Date end) {
        Calendar cal = Calendar.getInstance();
        Date[] range = new Date[2];
        switch (rangeType) {
            case CUSTOM_DATE:
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(end);
                calendar.add(Calendar.DATE, 1);
                range[0] = start;
                range[1] = calendar.getTime();
                break;
            case LAST_YEAR:
                cal.add(Calendar.MONTH, -12);
                range[0] = cal.getTime();
                range[1] = new Date();
                break;
            case CURRENT_YEAR:
                cal.set(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                range[0] = cal.getTime();
                range[1] = new Date();
                break;
            default:
                break;
        }
        return range;
    }

    // All-time header totals with no time filter. The data total adds three separate SUMs. MQ
    // traffic is the published plus consumed bytes divided by 1024, kept as BigDecimal.
    private void showAllTitleData() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long selectCount = D.l(DbUtil.executeScalar(cn, "select SUM(fdcr_total_count) + SUM(fdct_total_count) + SUM(fdcw_total_count) from T_ISCB_RUNTIME_STAT"));
            this.getModel().setValue("bigint_data", selectCount);
            selectCount = D.l(DbUtil.executeScalar(cn, "select SUM(fsf_total_count) from T_ISCB_RUNTIME_STAT"));
            this.getModel().setValue("bigint_flow", selectCount);
            selectCount = D.l(DbUtil.executeScalar(cn, "select SUM(fapi_total_count) from T_ISCB_RUNTIME_STAT"));
            this.getModel().setValue("bigint_api", selectCount);
            BigDecimal mqBytes = D.n(DbUtil.executeScalar(cn, "select SUM(fmq_published_bytes + fmq_consumed_bytes)/1024 from T_ISCB_RUNTIME_STAT"));
            this.getModel().setValue("bigint_mq", mqBytes);
        } finally {
            DbUtil.close(cn, false);
        }
    }

    // Today at 00:00:00 in the default time zone. The rolling windows of showData, getNumsByDay,
    // getNumsByHour and the axis labels all count from this point.
    private Date getInitTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    // The first day of the current month at 00:00:00, which the month windows use as their base.
    private Date getInitFirstDayOfMonthTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    // month is 1-based and taken in the current year. Because Calendar is lenient, month 13
    // resolves to January of the next year, as getNumsByQuarter relies on for its last boundary.
    private Date getFirstDayOfMonth(int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long timeInMillis = cal.getTimeInMillis();
        return new Date(timeInMillis);
    }

    // Subtracts SUM(failCount) from SUM(amount) over [startDate, endDate) when failCount is given;
    // with a null failCount only the total is summed. amount and failCount are spliced into the
    // SQL as expressions.
    private long getSuccessCount(Date startDate, Date endDate, String amount, String failCount) {
        List<Object> values = Arrays.asList(D.t(startDate), D.t(endDate));
        List<Integer> types = Collections.nCopies(2, Types.TIMESTAMP);
        Connection cn = TX.getConnection("ISCB", true);
        try {
            return D.l(DbUtil.executeScalar(cn, "select SUM(" + amount + ")" + (failCount != null ? "- SUM(" + failCount + ")" : "") + "from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? and FCREATED_TIME < ?", values, types));
        } finally {
            DbUtil.close(cn, false);
        }
    }

    // The radio_* props redraw a detail tab in its rolling view. Each tab's own date pair redraws
    // that tab's custom view. The overview date pair is ignored while checkbox_custom is off, so
    // dates picked first take effect only once processCustomCheckbox reads them.
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();

        if ("radio_data".equals(prop)) {
            showDataByListBox();
        } else if ("radio_flow".equals(prop)) {
            showFlowByListBox();
        } else if ("radio_api".equals(prop)) {
            showApiByListbox();
        } else if ("radio_mq".equals(prop)) {
            showMqByListbox();
        } else if (StringUtil.equals("data_start_date", prop) || StringUtil.equals("data_end_date", prop)) {
            showCustomDataChart();
        } else if (StringUtil.equals("flow_start_date", prop) || StringUtil.equals("flow_end_date", prop)) {
            showCustomFlowChart();
        } else if (StringUtil.equals("api_start_date", prop) || StringUtil.equals("api_end_date", prop)) {
            showCustomApiChart();
        } else if (StringUtil.equals("mq_start_date", prop) || StringUtil.equals("mq_end_date", prop)) {
            showCustomMqChart();
        } else if (StringUtil.equals("checkbox_year", prop)) {
            processYearCheckbox();
        } else if (StringUtil.equals("checkbox_custom", prop)) {
            processCustomCheckbox();
        } else if (StringUtil.equals("all_start_date", prop) || StringUtil.equals("all_end_date", prop)) {
            if ("false".equals(D.s(this.getModel().getValue("checkbox_custom")))) {
                return;
            }
            processCustomDateRange();
        }
    }

    // Order matters here. First, a pending distinct_op flag is consumed, and nothing else runs.
    // Then, with both boxes off, the default overview is restored. Next, unticking year while
    // custom is still on changes nothing. Finally, ticking year clears the custom selection and
    // shows the last 12 months.
    private void processYearCheckbox() {
        if (null != this.getView().getPageCache().get("distinct_op")) {
            this.getView().getPageCache().remove("distinct_op");
            return;
        }

        if ("false".equals(D.s(this.getModel().getValue("checkbox_year"))) && "false".equals(D.s(this.getModel().getValue("checkbox_custom")))) {
            showAllFlex();
            return;
        }

        if ("false".equals(D.s(this.getModel().getValue("checkbox_year")))) {
            return;
        }

        resetCustomDateSelection();
        showLastYearAllChart();
    }

    // Mirrors processYearCheckbox. After the flag check and the both-off reset, unticking custom
    // while year is on changes nothing, and ticking custom reads the overview dates.
    private void processCustomCheckbox() {
        if (null != this.getView().getPageCache().get("distinct_op")) {
            this.getView().getPageCache().remove("distinct_op");
            return;
        }

        if ("false".equals(D.s(this.getModel().getValue("checkbox_year"))) && "false".equals(D.s(this.getModel().getValue("checkbox_custom")))) {
            showAllFlex();
            return;
        }

        if ("false".equals(D.s(this.getModel().getValue("checkbox_custom")))) {
            return;
        }
        processCustomDateRange();
    }

    // Forces the year box off first so the two filters stay exclusive. A missing date zeroes the
    // header totals and leaves the charts alone. A reversed range changes nothing. More than 12
    // inclusive months shows a tip: for example, month 1 of one year to month 1 of the next counts
    // 13 and is rejected.
    private void processCustomDateRange() {
        this.getModel().setValue("checkbox_year", Boolean.FALSE);
        Date startDate = (Date) this.getModel().getValue("all_start_date");
        Date endDate = (Date) this.getModel().getValue("all_end_date");
        if (startDate == null || endDate == null) {
            clearAllData();
            return;
        }
        if (startDate.after(endDate)) {
            return;
        }
        int month = calcMonthsBetween(D.t(startDate), D.t(endDate));
        if (month > 12) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义时间范围不可超过12个月。", "StatisticalDataPanelFormPlugin_55", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        showCustomDateAllChart(startDate, endDate);
    }

    // Turns off custom mode and empties both overview dates. processYearCheckbox calls this before
    // drawing the last-year view.
    private void resetCustomDateSelection() {
        this.getModel().setValue("checkbox_custom", Boolean.FALSE);
        this.getModel().setValue("all_start_date", null);
        this.getModel().setValue("all_end_date", null);
    }

    // Redraws the header totals, the pie and the bar chart over one custom range. The totals and
    // the pie extend the end by one day through determineDateRange; the bars use monthly windows
    // from getNumsByCustomDate.
    private void showCustomDateAllChart(Date startDate, Date endDate) {
        updateTitleData(DateRangeType.CUSTOM_DATE, startDate, endDate);
        Control pieChart = getControl("piechartap");
        showOrUpdatePieChart(pieChart, DateRangeType.CUSTOM_DATE, startDate, endDate);
        Control histogramChart = getControl("histogramChartAp");
        showHomePageChart(histogramChart, D.t(startDate), D.t(endDate), DateRangeType.CUSTOM_DATE);
        this.getView().updateView("flex_label");
    }

    // Shows the last 12 months everywhere. The totals and the pie run from now minus 12 months to
    // now; the bars use the 12 windows aligned on month starts.
    private void showLastYearAllChart() {
        updateTitleData(DateRangeType.LAST_YEAR, null, null);
        Control pieChart = getControl("piechartap");
        showOrUpdatePieChart(pieChart, DateRangeType.LAST_YEAR, null, null);
        Control histogramChart = getControl("histogramChartAp");
        showHomePageChart(histogramChart, null, null, DateRangeType.LAST_YEAR);
        this.getView().updateView("flex_label");
    }

    // Same four totals as showAllTitleData, restricted to [start, end). It is called only with
    // CUSTOM_DATE or LAST_YEAR; a QUARTER range would come back with null bounds.
    private void updateTitleData(DateRangeType rangeType, Date startDate, Date endDate) {
        Date[] dateRange = determineDateRange(rangeType, startDate, endDate);
        // 开始时间
        Timestamp start = D.t(dateRange[0]);
        Timestamp end = D.t(dateRange[1]);
        List<Object> value = Arrays.asList(D.t(start), D.t(end));
        List<Integer> type = Collections.nCopies(2, Types.TIMESTAMP);
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long selectCount1 = D.l(DbUtil.executeScalar(cn,
                    "select SUM(fdcr_total_count) + SUM(fdct_total_count) + SUM(fdcw_total_count) from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? and FCREATED_TIME < ?", value, type));
            this.getModel().setValue("bigint_data", selectCount1);
            long selectCount2 = D.l(DbUtil.executeScalar(cn,
                    "select SUM(fsf_total_count) from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? and FCREATED_TIME < ?", value, type));
            this.getModel().setValue("bigint_flow", selectCount2);
            long selectCount3 = D.l(DbUtil.executeScalar(cn,
                    "select SUM(fapi_total_count) from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? and FCREATED_TIME < ?", value, type));
            this.getModel().setValue("bigint_api", selectCount3);
            BigDecimal selectCount4 = D.n(DbUtil.executeScalar(cn,
                    "select SUM(fmq_published_bytes + fmq_consumed_bytes)/1024 from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? and FCREATED_TIME < ?", value, type));
            this.getModel().setValue("bigint_mq", selectCount4);
        } finally {
            DbUtil.close(cn, false);
        }
    }

    private void showCustomMqChart() {
        // Two figures are computed on the MQ tab: the message count as a long and bytes/1024 as a
        // BigDecimal. The chart is then redrawn and the listbox highlights "custom".
        showDataByCustom("SUM(fmq_pubished_count + fmq_consumed_count)", "flex_label_mq", "bigint_mq_c", "mq_start_date", "mq_end_date", false);
        showDataByCustom("SUM(fmq_published_bytes + fmq_consumed_bytes)/1024", "flex_label_mq", "bigint_mq_bytes_c", "mq_start_date", "mq_end_date", true);
        showMqChart(DateRangeType.CUSTOM_DATE.name().toLowerCase());
        Listbox listbox = this.getView().getControl(LISTBOX_MQ);
        listbox.activeItem("custom");
    }

    private void showCustomApiChart() {
        showDataByCustom("SUM(fapi_total_count)", "flex_label_api", "bigint_api_c", "api_start_date", "api_end_date", false);
        showApiChart(DateRangeType.CUSTOM_DATE.name().toLowerCase());
        Listbox listbox = this.getView().getControl(LISTBOX_API);
        listbox.activeItem("custom");
    }

    private void showCustomFlowChart() {
        showDataByCustom("SUM(fsf_total_count)", "flex_label_flow", "bigint_flow_c", "flow_start_date", "flow_end_date", false);
        showFlowChart(DateRangeType.CUSTOM_DATE.name().toLowerCase());
        Listbox listbox = this.getView().getControl(LISTBOX_FLOW);
        listbox.activeItem("custom");
    }

    private void showCustomDataChart() {
        showDataByCustom("SUM(fdcr_total_count) + SUM(fdct_total_count) + SUM(fdcw_total_count)", "flex_label_data", "bigint_data_c", "data_start_date", "data_end_date", false);
        showDataChart(DateRangeType.CUSTOM_DATE.name().toLowerCase());
        Listbox listbox = this.getView().getControl(LISTBOX_DATA);
        listbox.activeItem("custom");
    }

    // Writes one custom-range figure. The end date moves one day later so the end day counts: a
    // start on day 10 and an end on day 12 queries [day 10, day 13). If either date is empty it
    // returns early and leaves the previous figure in place. isTraffic keeps a BigDecimal for
    // bytes/1024; otherwise D.l converts the value.
    private void showDataByCustom(String selectField, String flexName, String labelCustom, String start, String end, boolean isTraffic) {
        // 自定义时间
        Timestamp startDate = D.t(this.getModel().getValue(start));
        Date endDate = (Date) this.getModel().getValue(end);
        if (startDate == null || endDate == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.add(Calendar.DATE, 1);
        Timestamp newEndDate = D.t(calendar.getTime());

        // Takes an ISCB connection through __getAloneConnection with the table name, unlike the
        // TX.getConnection calls elsewhere. It is still closed in the finally block below.
        Connection cn = TX.__getAloneConnection("ISCB", true, "T_ISCB_RUNTIME_STAT");
        List<Integer> types = Collections.nCopies(2, Types.TIMESTAMP);
        List<Object> values = new ArrayList<>(Arrays.asList(startDate, newEndDate));
        try {
            Object result = DbUtil.executeScalar(cn, "select " + selectField + " from T_ISCB_RUNTIME_STAT where FCREATED_TIME >= ? AND FCREATED_TIME < ?", values, types);
            Number count;
            if (isTraffic) {
                count = D.n(result);
            } else {
                count = D.l(result);
            }
            this.getModel().setValue(labelCustom, count);

        } finally {
            DbUtil.close(cn, false);
        }
        this.getView().updateView(flexName);
    }

    // Counts the calendar months touched, inclusive, ignoring the day: a start on the 31st of one
    // month and an end on the 1st of the next gives 2, and a range within one month gives 1. D.i
    // converts the long result to int.
    private int calcMonthsBetween(Timestamp startDate, Timestamp endDate) {
        YearMonth startYM = YearMonth.from(startDate.toInstant().atZone(ZoneId.systemDefault()));
        YearMonth endYM = YearMonth.from(endDate.toInstant().atZone(ZoneId.systemDefault()));
        return D.i(ChronoUnit.MONTHS.between(startYM, endYM) + 1);
    }

    // Line view of the custom range for data integration. With isMonth true the buckets are
    // monthly windows from the start; with false they are daily windows within the start's month.
    private void setTabDataByCustom(PointLineChart pointLineChart, int month, Timestamp start, Timestamp end, boolean isMonth) {

        pointLineChart.setLegendAlign(XAlign.right, YAlign.top);
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesDcr = pointLineChart.createSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDct = pointLineChart.createSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesDcw = pointLineChart.createSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByCustom(xAxis, start, end, isMonth);

        List<Object> numsDcr = getNumsByCustom("SUM(fdcr_total_count)", Boolean.FALSE, month, start, end, isMonth);

        seriesDcr.setPropValue("data", numsDcr);

        List<Object> numsDct = getNumsByCustom("SUM(fdct_total_count)", Boolean.FALSE, month, start, end, isMonth);

        seriesDct.setPropValue("data", numsDct);

        List<Object> numsDcw = getNumsByCustom("SUM(fdcw_total_count)", Boolean.FALSE, month, start, end, isMonth);

        seriesDcw.setPropValue("data", numsDcw);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    // Shares one connection across every window of the chosen branch and closes it in finally. The
    // daily branch receives neither isIgnore nor end, so zero days stay 0 even for bars.
    private List<Object> getNumsByCustom(String select, boolean isIgnore, int months, Timestamp start, Timestamp end, boolean isMonth) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            if (isMonth) {
                return getMonthlyData(select, isIgnore, months, start, end, cn);
            } else {
                return getDailyData(select, start, cn);
            }
        } finally {
            DbUtil.close(cn, false);
        }
    }

    // Builds months windows, each starting at start plus 0, 1, …, months−1 calendar months and
    // lasting one month. For example, months 3 with a start on the 15th gives three windows
    // running from the 15th to the 15th. isIgnore true turns zero into an empty string.
    private List<Object> getMonthlyData(String select, boolean isIgnore, int months, Timestamp start, Timestamp end, Connection cn) {
        List<Object> nums = new ArrayList<>(months);
        String sql = "select " + select + " from T_ISCB_RUNTIME_STAT where fcreated_time >= ? and fcreated_time < ?";
        List<Integer> types = Collections.nCopies(2, Types.TIMESTAMP);
        Calendar calendar = Calendar.getInstance();
        for (int i = months; i > 0; i--) {
            calendar.setTime(start);
            calendar.add(Calendar.MONTH, months - i);
            Timestamp before = D.t(calendar.getTime());
            calendar.add(Calendar.MONTH, 1);
            Timestamp after = D.t(calendar.getTime());
            long count = executeQuery(cn, sql, types, before, after);
            nums.add(isIgnore ? (count != 0 ? count : "") : count);
        }
        return nums;
    }

    // This covers the calendar month of start, from the start day to the last day of that month,
    // whatever the end date is. Zeros are kept as 0. Each window runs from midnight to the next
    // midnight.
    private List<Object> getDailyData(String select, Timestamp start, Connection cn) {
        String sql = "select " + select + " from T_ISCB_RUNTIME_STAT where fcreated_time >= ? and fcreated_time < ?";
        List<Integer> types = Collections.nCopies(2, Types.TIMESTAMP);
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<Object> counts = new ArrayList<>(daysInMonth);

        for (int day = cal.get(Calendar.DAY_OF_MONTH); day <= daysInMonth; day++) {
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Timestamp dayStart = new Timestamp(cal.getTimeInMillis());
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Timestamp dayEnd = new Timestamp(cal.getTimeInMillis());

            long count = executeQuery(cn, sql, types, dayStart, dayEnd);
            counts.add(count);
        }

        return counts;
    }

    // Binds the two timestamps to the statement's placeholders in order and converts the scalar
    // with D.l.
    private long executeQuery(Connection cn, String sql, List<Integer> types, Timestamp startTime, Timestamp endTime) {
        List<Object> values = Arrays.asList(startTime, endTime);
        return D.l(DbUtil.executeScalar(cn, sql, values, types));
    }

    // Bar version of the custom data view. isIgnore true applies only to the monthly branch; daily
    // bars keep zeros.
    private void setTabDataByCustom(HistogramChart histogramChart, int month, Timestamp startDate, Timestamp endDate, boolean isMonth) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        histogramChart.setLegendAlign(XAlign.right, YAlign.top);

        BarSeries seriesDcr = histogramChart.createBarSeries(ResManager.loadKDString("数据集成读取", "StatisticalDataPanelFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDct = histogramChart.createBarSeries(ResManager.loadKDString("数据集成转换", "StatisticalDataPanelFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
        BarSeries seriesDcw = histogramChart.createBarSeries(ResManager.loadKDString("数据集成加载", "StatisticalDataPanelFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByCustom(xAxis, startDate, endDate, isMonth);

        List<Object> numsDcr = getNumsByCustom("SUM(fdcr_total_count)", Boolean.TRUE, month, startDate, endDate, isMonth);

        seriesDcr.setPropValue("data", numsDcr);
        seriesDcr.setLabel(null);

        List<Object> numsDct = getNumsByCustom("SUM(fdct_total_count)", Boolean.TRUE, month, startDate, endDate, isMonth);

        seriesDct.setPropValue("data", numsDct);
        seriesDct.setLabel(null);

        List<Object> numsDcw = getNumsByCustom("SUM(fdcw_total_count)", Boolean.TRUE, month, startDate, endDate, isMonth);

        seriesDcw.setPropValue("data", numsDcw);
        seriesDcw.setLabel(null);
        setDataSeriesColor(seriesDcr, seriesDct, seriesDcw);
    }

    // Labels start at start and step forward while the label time is not after end: "yyyy.MM" by
    // month, or "MM.dd" by day. For example, a start on the 1st of one month and an end on the
    // 20th of the month two later gives three monthly labels. setupChartBase also calls this with
    // isMonth true for the overview bars.
    private void setXAxisCategoryByCustom(Axis xAxis, Timestamp start, Timestamp end, boolean isMonth) {
        List<String> data = new ArrayList<>();
        setXAxisStyle(xAxis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);

        if (isMonth) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM");
            while (!calendar.getTime().after(end)) {
                String category = sdf.format(calendar.getTime());
                data.add(category);
                calendar.add(Calendar.MONTH, 1);
            }
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
            while (!calendar.getTime().after(end)) {
                String category = sdf.format(calendar.getTime());
                data.add(category);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        xAxis.setCategorys(data);
    }

    // Reads the cached granularity; on the first visit the key is null, initListBox adds the items
    // and "year" is used. The tab's date pair is then cleared and the rolling figures and chart
    // are drawn. The else branch redraws the custom range when both dates hold values.
    private void showMqByListbox() {
        String dataKey = this.getPageCache().get(MQ_KEY);
        dataKey = initListBox(LISTBOX_MQ, dataKey);
        clearDataRange("mq_start_date", "mq_end_date");
        if (this.getModel().getValue("mq_start_date") == null || this.getModel().getValue("mq_end_date") == null) {
            showData("SUM(fmq_pubished_count + fmq_consumed_count)", "flex_label_mq", "bigint_mq_d", "bigint_mq_m", "bigint_mq_y", "long");
            showData("SUM(fmq_published_bytes + fmq_consumed_bytes)/1024", "flex_label_mq", "bigint_mq_bytes_d", "bigint_mq_bytes_m", "bigint_mq_bytes_y", "decimal");
            showMqChart(dataKey);
        } else {
            showDataByCustom("SUM(fmq_pubished_count + fmq_consumed_count)", "flex_label_mq", "bigint_mq_c", "mq_start_date", "mq_end_date", false);
            showDataByCustom("SUM(fmq_published_bytes + fmq_consumed_bytes)/1024", "flex_label_mq", "bigint_mq_bytes_c", "mq_start_date", "mq_end_date", true);
            showMqChart(DateRangeType.CUSTOM_DATE.name().toLowerCase());
        }
    }

    // Drives two histograms at once, message counts and bytes, branching on the listbox key. In
    // the custom branch, an invalid or missing range returns false, and neither chart is
    // refreshed, so the chart already on screen stays as it was.
    private void showMqChart(String dataKey) {
        HistogramChart histogramChart = setHistogramChartStyle("histogramchart_mq", ResManager.loadKDString("MQ发布/消费次数统计", "StatisticalDataPanelFormPlugin_35", "isc-iscb-platform-formplugin", new Object[0]));
        HistogramChart histogramChartB = setHistogramChartStyle("histogramchart_mq_b", ResManager.loadKDString("MQ发布/消费流量统计", "StatisticalDataPanelFormPlugin_36", "isc-iscb-platform-formplugin", new Object[0]));

        histogramChart.setLegendAlign(XAlign.right, YAlign.top);
        histogramChartB.setLegendAlign(XAlign.right, YAlign.top);
        boolean shouldRefresh = true;
        if (TIME_UNIT_MONTH.equals(dataKey)) {
            setTabMqByMonth(histogramChart, ResManager.loadKDString("MQ发布次数", "StatisticalDataPanelFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费次数", "StatisticalDataPanelFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]), FMQ_PUBISHED_COUNT, FMQ_CONSUMED_COUNT);
            setTabMqByMonth(histogramChartB, ResManager.loadKDString("MQ发布流量（字节）", "StatisticalDataPanelFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费流量（字节）", "StatisticalDataPanelFormPlugin_40", "isc-iscb-platform-formplugin", new Object[0]), "fmq_published_bytes", "fmq_consumed_bytes");
        } else if (TIME_UNIT_DAY.equals(dataKey)) {
            setTabMqByDay(histogramChart, ResManager.loadKDString("MQ发布次数", "StatisticalDataPanelFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费次数", "StatisticalDataPanelFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]), FMQ_PUBISHED_COUNT, FMQ_CONSUMED_COUNT);
            setTabMqByDay(histogramChartB, ResManager.loadKDString("MQ发布流量（字节）", "StatisticalDataPanelFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费流量（字节）", "StatisticalDataPanelFormPlugin_40", "isc-iscb-platform-formplugin", new Object[0]), "fmq_published_bytes", "fmq_consumed_bytes");
        } else if (DateRangeType.CUSTOM_DATE.name().toLowerCase().equals(dataKey)) {
            shouldRefresh = processCustomMqChartData(histogramChart, histogramChartB);
        } else {
            setTabMqByYear(histogramChart, ResManager.loadKDString("MQ发布次数", "StatisticalDataPanelFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费次数", "StatisticalDataPanelFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]), FMQ_PUBISHED_COUNT, FMQ_CONSUMED_COUNT);
            setTabMqByYear(histogramChartB, ResManager.loadKDString("MQ发布流量（字节）", "StatisticalDataPanelFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费流量（字节）", "StatisticalDataPanelFormPlugin_40", "isc-iscb-platform-formplugin", new Object[0]), "fmq_published_bytes", "fmq_consumed_bytes");
        }
        if (shouldRefresh) {
            histogramChart.refresh();
            histogramChartB.refresh();
        }
    }

    // Custom-range MQ bars: stacked publish/consume bars on stack "1" over the month or day
    // buckets chosen by isMonth.
    private void setTabMqByCustom(HistogramChart histogramChart, String mqPulish, String mqConsumed, String fieldPublish, String fieldConsumed, int month, Timestamp startDate, Timestamp endDate, boolean isMonth) {
        Axis xAxis = histogramChart.createXAxis(getXAxisName(), AxisType.category);

        BarSeries seriesMqp = histogramChart.createBarSeries(mqPulish);

        BarSeries seriesMqc = histogramChart.createBarSeries(mqConsumed);

        setXAxisCategoryByCustom(xAxis, startDate, endDate, isMonth);

        List<Object> numsMqp = getNumsByCustom("SUM(" + fieldPublish + ")", Boolean.TRUE, month, startDate, endDate, isMonth);

        seriesMqp.setPropValue("data", numsMqp);
        seriesMqp.setLabel(null);
        seriesMqp.setStack("1");
        seriesMqp.setBarWidth("22px");

        List<Object> numsMqc = getNumsByCustom("SUM(" + fieldConsumed + ")", Boolean.TRUE, month, startDate, endDate, isMonth);

        seriesMqc.setPropValue("data", numsMqc);
        seriesMqc.setLabel(null);
        seriesMqc.setStack("1");
        seriesMqc.setBarWidth("22px");
        setMqSeriesColor(seriesMqp, seriesMqc);
    }

    // API counterpart of showMqByListbox, with one header figure and a single line chart.
    private void showApiByListbox() {
        String dataKey = this.getPageCache().get(API_KEY);
        dataKey = initListBox(LISTBOX_API, dataKey);
        clearDataRange("api_start_date", "api_end_date");
        if (this.getModel().getValue("api_start_date") == null || this.getModel().getValue("api_end_date") == null) {
            showData("SUM(fapi_total_count)", "flex_label_api", "bigint_api_d", "bigint_api_m", "bigint_api_y", "long");
            showApiChart(dataKey);
        } else {
            showDataByCustom("SUM(fapi_total_count)", "flex_label_api", "bigint_api_c", "api_start_date", "api_end_date", false);
            showApiChart(DateRangeType.CUSTOM_DATE.name().toLowerCase());
        }
    }

    // Line chart for the API tab. The custom key draws only when getValidCustomDateInfo accepts
    // the dates, and refresh is skipped otherwise.
    private void showApiChart(String dataKey) {
        PointLineChart pointLineChart = setPointLineChartStyle("linechart_api", ResManager.loadKDString("API调用统计趋势", "StatisticalDataPanelFormPlugin_41", "isc-iscb-platform-formplugin", new Object[0]));
        boolean shouldRefresh = true;
        if (TIME_UNIT_MONTH.equals(dataKey)) {
            setTabApiByMonth(pointLineChart);
        } else if (TIME_UNIT_DAY.equals(dataKey)) {
            setTabApiByDay(pointLineChart);
        } else if (DateRangeType.CUSTOM_DATE.name().toLowerCase().equals(dataKey)) {
            shouldRefresh = processCustomApiChartData(pointLineChart);
        } else {
            setTabApiByYear(pointLineChart);
        }
        if (shouldRefresh) {
            pointLineChart.refresh();
        }
    }


    // A range within a single calendar month (month 1) gives daily buckets; longer ranges give
    // monthly ones. Both histograms are filled from the same validated range.
    private boolean processCustomMqChartData(HistogramChart histogramChart, HistogramChart histogramChartB) {
        Triple<Integer, Timestamp, Timestamp> customDateInfo = getValidCustomDateInfo("mq_start_date", "mq_end_date");
        if (customDateInfo == null) {
            return false;
        }
        int month = customDateInfo.getA();
        boolean isMonth = month > 1;
        setTabMqByCustom(histogramChart, ResManager.loadKDString("MQ发布次数", "StatisticalDataPanelFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费次数", "StatisticalDataPanelFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]), FMQ_PUBISHED_COUNT, FMQ_CONSUMED_COUNT, month, customDateInfo.getB(), customDateInfo.getC(), isMonth);
        setTabMqByCustom(histogramChartB, ResManager.loadKDString("MQ发布流量（字节）", "StatisticalDataPanelFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0]), ResManager.loadKDString("MQ消费流量（字节）", "StatisticalDataPanelFormPlugin_40", "isc-iscb-platform-formplugin", new Object[0]), "fmq_published_bytes", "fmq_consumed_bytes", month, customDateInfo.getB(), customDateInfo.getC(), isMonth);
        return true;
    }

    // Returns false when the range is rejected, which tells showApiChart to skip refresh.
    private boolean processCustomApiChartData(PointLineChart pointLineChart) {
        Triple<Integer, Timestamp, Timestamp> customDateInfo = getValidCustomDateInfo("api_start_date", "api_end_date");
        if (customDateInfo == null) {
            return false;
        }
        int month = customDateInfo.getA();
        boolean isMonth = month > 1;
        setTabApiByCustom(pointLineChart, month, customDateInfo.getB(), customDateInfo.getC(), isMonth);
        return true;
    }

    // Total and failed API calls over the custom range. isIgnore false keeps zero months as 0 on
    // the line.
    private void setTabApiByCustom(PointLineChart pointLineChart, int month, Timestamp startDate, Timestamp endDate, boolean isMonth) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesApit = pointLineChart.createSeries(ResManager.loadKDString("API调用总次数", "StatisticalDataPanelFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesApif = pointLineChart.createSeries(ResManager.loadKDString("API调用失败次数", "StatisticalDataPanelFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByCustom(xAxis, startDate, endDate, isMonth);

        List<Object> numsApit = getNumsByCustom("SUM(fapi_total_count)", Boolean.FALSE, month, startDate, endDate, isMonth);

        seriesApit.setPropValue("data", numsApit);

        List<Object> numsApif = getNumsByCustom("SUM(fapi_failed_count)", Boolean.FALSE, month, startDate, endDate, isMonth);

        seriesApif.setPropValue("data", numsApif);
        setApiSeriesColor(seriesApit, seriesApif);

    }

    // Flow counterpart of showMqByListbox, with one header figure and one line chart.
    private void showFlowByListBox() {
        String dataKey = this.getPageCache().get(FLOW_KEY);
        dataKey = initListBox(LISTBOX_FLOW, dataKey);
        clearDataRange("flow_start_date", "flow_end_date");
        if (this.getModel().getValue("flow_start_date") == null || this.getModel().getValue("flow_end_date") == null) {
            showData("SUM(fsf_total_count)", "flex_label_flow", "bigint_flow_d", "bigint_flow_m", "bigint_flow_y", "long");
            showFlowChart(dataKey);
        } else {
            showDataByCustom("SUM(fsf_total_count)", "flex_label_flow", "bigint_flow_c", "flow_start_date", "flow_end_date", false);
            showFlowChart(DateRangeType.CUSTOM_DATE.name().toLowerCase());
        }
    }

    // Line chart for the flow tab, built from the same four branches as showApiChart.
    private void showFlowChart(String dataKey) {
        PointLineChart pointLineChart = setPointLineChartStyle("linechart_flow", ResManager.loadKDString("服务流程统计趋势", "StatisticalDataPanelFormPlugin_42", "isc-iscb-platform-formplugin", new Object[0]));
        boolean shouldRefresh = true;
        if (TIME_UNIT_MONTH.equals(dataKey)) {
            setTabFlowByMonth(pointLineChart);
        } else if (TIME_UNIT_DAY.equals(dataKey)) {
            setTabFlowByDay(pointLineChart);
        } else if (DateRangeType.CUSTOM_DATE.name().toLowerCase().equals(dataKey)) {
            shouldRefresh = processCustomFlowChartData(pointLineChart);
        } else {
            setTabFlowByYear(pointLineChart);
        }
        if (shouldRefresh) {
            pointLineChart.refresh();
        }
    }

    // Started and failed flow counts over the custom range, keeping zeros as 0.
    private void setTabFlowByCustom(PointLineChart pointLineChart, int month, Timestamp start, Timestamp end, boolean isMonth) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesSft = pointLineChart.createSeries(ResManager.loadKDString("服务流程发起次数", "StatisticalDataPanelFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesSff = pointLineChart.createSeries(ResManager.loadKDString("服务流程失败次数", "StatisticalDataPanelFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));

        setXAxisCategoryByCustom(xAxis, start, end, isMonth);

        List<Object> numsSft = getNumsByCustom("SUM(fsf_total_count)", Boolean.FALSE, month, start, end, isMonth);

        seriesSft.setPropValue("data", numsSft);

        List<Object> numsSff = getNumsByCustom("SUM(fsf_failed_count)", Boolean.FALSE, month, start, end, isMonth);

        seriesSff.setPropValue("data", numsSff);
        setFlowSeriesColor(seriesSft, seriesSff);

    }

    // Unlike the other tabs there is no custom branch here: after clearing the dates it always
    // shows the rolling figures and the chart for the cached key.
    private void showDataByListBox() {
        String dataKey = this.getPageCache().get(DATA_KEY);
        dataKey = initListBox(LISTBOX_DATA, dataKey);
        clearDataRange("data_start_date", "data_end_date");
        showData("SUM(fdcr_total_count) + SUM(fdct_total_count) + SUM(fdcw_total_count)", "flex_label_data", "bigint_data_d", "bigint_data_m", "bigint_data_y", "long");
        showDataChart(dataKey);
    }

    // Nulls the start and end date fields of one range.
    private void clearDataRange(String start, String end) {
        this.getModel().setValue(start, null);
        this.getModel().setValue(end, null);
    }

    // The items are added only while no key is cached, meaning until a listbox click stores one.
    // Keys name the range and labels name the step: "year" is labelled month, "month" is labelled
    // day, and "day" is labelled hour. The cached or default key is then highlighted and returned.
    private String initListBox(String listBoxName, String dataKey) {
        Listbox listbox = this.getView().getControl(listBoxName);
        if (dataKey == null) {
            ListboxItem month = new ListboxItem("year", ResManager.loadKDString("月", "StatisticalDataPanelFormPlugin_29", "isc-iscb-platform-formplugin", new Object[0]));
            ListboxItem day = new ListboxItem(TIME_UNIT_MONTH, ResManager.loadKDString("日", "StatisticalDataPanelFormPlugin_43", "isc-iscb-platform-formplugin", new Object[0]));
            ListboxItem hour = new ListboxItem(TIME_UNIT_DAY, ResManager.loadKDString("时", "StatisticalDataPanelFormPlugin_44", "isc-iscb-platform-formplugin", new Object[0]));
            List<ListboxItem> itemlist = new ArrayList<>();
            itemlist.add(month);
            itemlist.add(day);
            itemlist.add(hour);
            listbox.addItems(itemlist);
            dataKey = "year";
        }
        listbox.activeItem(dataKey);
        return dataKey;
    }

    // Redraws both data charts, the line and the histogram, for one key. The custom branch
    // refreshes only when the range is accepted.
    private void showDataChart(String listboxData) {
        PointLineChart pointLineChart = setPointLineChartStyle("linechart_data", ResManager.loadKDString("数据集成统计信息", "StatisticalDataPanelFormPlugin_45", "isc-iscb-platform-formplugin", new Object[0]));
        HistogramChart histogramChart = setHistogramChartStyle("histogramchart_data", ResManager.loadKDString("读取/转化/加载统计", "StatisticalDataPanelFormPlugin_46", "isc-iscb-platform-formplugin", new Object[0]));

        boolean shouldRefresh = true;
        if (TIME_UNIT_MONTH.equals(listboxData)) {
            setTabDataByMonth(pointLineChart);
            setTabDataByMonth(histogramChart);
        } else if (TIME_UNIT_DAY.equals(listboxData)) {
            setTabDataByDay(pointLineChart);
            setTabDataByDay(histogramChart);
        } else if (DateRangeType.CUSTOM_DATE.name().toLowerCase().equals(listboxData)) {
            shouldRefresh = processCustomDateChartData(pointLineChart, histogramChart);
        } else {
            setTabDataByYear(pointLineChart);
            setTabDataByYear(histogramChart);
        }
        if (shouldRefresh) {
            pointLineChart.refresh();
            histogramChart.refresh();
        }
    }

    // Shares one validated range between the line chart and the histogram so both use the same
    // buckets.
    private boolean processCustomDateChartData(PointLineChart pointLineChart, HistogramChart histogramChart) {
        Triple<Integer, Timestamp, Timestamp> customDateInfo = getValidCustomDateInfo("data_start_date", "data_end_date");
        if (customDateInfo == null) {
            return false;
        }
        int month = customDateInfo.getA();
        boolean isMonth = month > 1;
        setTabDataByCustom(pointLineChart, month, customDateInfo.getB(), customDateInfo.getC(), isMonth);
        setTabDataByCustom(histogramChart, month, customDateInfo.getB(), customDateInfo.getC(), isMonth);
        return true;
    }

    // Returns false on a rejected range so showFlowChart skips refresh.
    private boolean processCustomFlowChartData(PointLineChart pointLineChart) {
        Triple<Integer, Timestamp, Timestamp> customDateInfo = getValidCustomDateInfo("flow_start_date", "flow_end_date");
        if (customDateInfo == null) {
            return false;
        }
        int month = customDateInfo.getA();
        boolean isMonth = month > 1;
        setTabFlowByCustom(pointLineChart, month, customDateInfo.getB(), customDateInfo.getC(), isMonth);
        return true;
    }

    // Returns (inclusive month count, start, end). It returns null for a missing date, silently
    // for a start after the end, and with a tip for more than 12 months. A range inside one
    // calendar month returns 1, which callers turn into the daily view.
    private Triple<Integer, Timestamp, Timestamp> getValidCustomDateInfo(String start, String end) {
        Timestamp startDate = D.t(this.getModel().getValue(start));
        Timestamp endDate = D.t(this.getModel().getValue(end));
        if (startDate == null || endDate == null) {
            return null;
        } else if (startDate.after(endDate)) {
            return null;
        }
        int month = calcMonthsBetween(startDate, endDate);
        if (month > 12) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义时间范围不可超过12个月。", "StatisticalDataPanelFormPlugin_55", "isc-iscb-platform-formplugin", new Object[0]));
            return null;
        }
        return new Triple<>(month, startDate, endDate);
    }

    // Registers tooltip.formatter as a function path and installs a formatter that prints the
    // hovered axis label, then one "marker name : value" line per series. Falsy values such as 0
    // or an empty string print "0", so empty-string buckets still read as zero.
    private void setToolTipStyle(Chart chart) {
        List<Object> toolTipFuncPath = new ArrayList();
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        chart.addFuncPath(toolTipFuncPath);

        chart.addTooltip("formatter", "function(params){\n" + "	let res = \"\";\n" + "\n" + "	res += params[0].axisValue + '<br/>';\n" + "	for (var i = 0, l = params.length; i < l; i++) {\n" + "		res += params[i].marker + params[i].seriesName + ' : ';\n" + "		if(params[i].value) {\n" + "			res += params[i].value;\n" + "		}else{\n" + "			res += '0';\n" + "		}\n" + "		res += '<br/>';\n" + "	}\n" + "	return res;\n" + "}");

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {


        // Header totals are refreshed to all-time values on every tab switch before the
        // tab-specific redraw.
        String subTabKey = tabSelectEvent.getTabKey();
        showAllTitleData();
        switch (subTabKey) {
            case "tab_data":
                showDataByListBox();
                break;
            case "tab_flow":
                showFlowByListBox();
                break;
            case "tab_api":
                showApiByListbox();
                break;
            case "tab_mq":
                showMqByListbox();
                break;
            default:
                // The flag is set before showAllFlex resets both checkboxes. The first checkbox
                // change handler that fires removes it and returns, so the overview is not drawn a
                // second time from inside the change event. A flag left unconsumed is removed
                // afterwards.
                this.getView().getPageCache().put("distinct_op", "true");
                showAllFlex();
                this.getView().getPageCache().remove("distinct_op");
                break;
        }
    }

    // Byte line chart over 30 days. Publish bytes stay positive, while consume bytes are negated
    // so their area mirrors below zero; the absolute-value axis formatter applies if the chart was
    // styled by setPointLineChartStyle. The method refreshes the chart itself.
    private void setMqBytesByMonth(PointLineChart pointLineChart) {
        Calendar.getInstance();
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        setXAxisCategoryByMonth(xAxis);

        LineSeries seriesApit = pointLineChart.createSeries(ResManager.loadKDString("MQ发布流量", "StatisticalDataPanelFormPlugin_47", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesApif = pointLineChart.createSeries(ResManager.loadKDString("MQ消费流量", "StatisticalDataPanelFormPlugin_48", "isc-iscb-platform-formplugin", new Object[0]));

        List<Object> toolTipFuncPath = new ArrayList();
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        pointLineChart.addFuncPath(toolTipFuncPath);

        List<Object> numsMqp = getNumsByDay("SUM(fmq_published_bytes)", Boolean.FALSE);
        setMqPublishPointChartColor(seriesApit, numsMqp);

        List<Object> numsMqc = getNumsByDay("SUM(fmq_consumed_bytes)", Boolean.FALSE);

        setMqConsumedPointChartColor(seriesApif, numsMqc);

        pointLineChart.refresh();
    }

    // Negates the consume series and fills the area under it with a two-stop gradient.
    private void setMqConsumedPointChartColor(LineSeries seriesApif, List<Object> numsMqc) {
        seriesApif.setPropValue("data", getNegativeNums(numsMqc));
        setSeriesColor(seriesApif, "#0066ff");

        List<GradientItem> itemsApif = setGradientItems("#0066ff", "#00cccc");
        seriesApif.setAreaColor(0, 0, 0, 1, itemsApif);
    }

    // Keeps the publish series positive and fills its area with its own two-stop gradient.
    private void setMqPublishPointChartColor(LineSeries seriesApit, List<Object> numsMqp) {
        seriesApit.setPropValue("data", numsMqp);
        setSeriesColor(seriesApit, "#cc00ff");
        List<GradientItem> itemsApit = setGradientItems("#cc00ff", "#ff66ff");
        seriesApit.setAreaColor(0, 0, 0, 1, itemsApit);
    }

    // Hourly version of the byte chart. Hours after the current one arrive as empty strings, and
    // getNegativeNums drops them from the consume series.
    private void setMqBytesByDay(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesApit = pointLineChart.createSeries(ResManager.loadKDString("MQ发布流量", "StatisticalDataPanelFormPlugin_47", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesApif = pointLineChart.createSeries(ResManager.loadKDString("MQ消费流量", "StatisticalDataPanelFormPlugin_48", "isc-iscb-platform-formplugin", new Object[0]));

        List<Object> toolTipFuncPath = new ArrayList();
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        pointLineChart.addFuncPath(toolTipFuncPath);

        setXAxisCategoryByDay(xAxis);

        List<Object> numsMqp = getNumsByHour("SUM(fmq_published_bytes)", Boolean.FALSE);
        setMqPublishPointChartColor(seriesApit, numsMqp);

        List<Object> numsMqc = getNumsByHour("SUM(fmq_consumed_bytes)", Boolean.FALSE);
        setMqConsumedPointChartColor(seriesApif, numsMqc);
        pointLineChart.refresh();
    }

    // 12-month version of the byte chart, using month-start windows.
    private void setMqBytesByYear(PointLineChart pointLineChart) {
        Axis xAxis = pointLineChart.createXAxis(getXAxisName(), AxisType.category);

        LineSeries seriesApit = pointLineChart.createSeries(ResManager.loadKDString("MQ发布流量", "StatisticalDataPanelFormPlugin_47", "isc-iscb-platform-formplugin", new Object[0]));
        LineSeries seriesApif = pointLineChart.createSeries(ResManager.loadKDString("MQ消费流量", "StatisticalDataPanelFormPlugin_48", "isc-iscb-platform-formplugin", new Object[0]));

        List<Object> toolTipFuncPath = new ArrayList();
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        pointLineChart.addFuncPath(toolTipFuncPath);

        setXAxisCategoryByYear(xAxis);

        List<Object> numsMqp = getNumsByMonth("SUM(fmq_published_bytes)", Boolean.FALSE);
        setMqPublishPointChartColor(seriesApit, numsMqp);

        List<Object> numsMqc = getNumsByMonth("SUM(fmq_consumed_bytes)", Boolean.FALSE);
        setMqConsumedPointChartColor(seriesApif, numsMqc);
        pointLineChart.refresh();
    }

    // Two gradient stops: the first color at offset 0 and the second at offset 1.
    private List<GradientItem> setGradientItems(String Fcolor, String Scolor) {
        List<GradientItem> items = new ArrayList<>();
        GradientItem startItem = new GradientItem();
        startItem.setOffset(0);
        startItem.setColor(Fcolor);
        items.add(startItem);

        GradientItem endItem = new GradientItem();
        endItem.setOffset(1);
        endItem.setColor(Scolor);
        items.add(endItem);
        return items;
    }

    // Returns a new list with each Long negated. Entries of other types, such as empty strings,
    // are left out, so the result can be shorter than the input.
    private List<Object> getNegativeNums(List<Object> numsApit) {
        List<Object> list = new ArrayList<>();
        for (Object o : numsApit) {
            if (o instanceof Long) {
                Long num = (Long) o;
                list.add(-num);
            }
        }
        return list;
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // Stores the clicked item per listbox, then redraws only that tab's chart; header figures
        // are not recomputed. The stored key is read back by show*ByListBox on the next tab visit.
        String itemId = listboxEvent.getItemId();
        Listbox source = (Listbox) listboxEvent.getSource();
        String box_key = source.getKey();
        switch (box_key) {
            case LISTBOX_DATA:
                this.getPageCache().put(DATA_KEY, itemId);
                showDataChart(itemId);
                break;
            case LISTBOX_FLOW:
                this.getPageCache().put(FLOW_KEY, itemId);
                showFlowChart(itemId);
                break;
            case LISTBOX_API:
                this.getPageCache().put(API_KEY, itemId);
                showApiChart(itemId);
                break;
            case LISTBOX_MQ:
                this.getPageCache().put(MQ_KEY, itemId);
                showMqChart(itemId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the four cached granularities so the choices do not outlive the form.
        this.getPageCache().remove(DATA_KEY);
        this.getPageCache().remove(FLOW_KEY);
        this.getPageCache().remove(API_KEY);
        this.getPageCache().remove(MQ_KEY);
    }

    // 首页自定义图表封装类
    private class SelfCustomChart {
        /**
         * The four series stay null until invoke runs setupChartBase, and the getters return them
         * as they are.
         */
        private HistogramChart chart;
        private String xAxisName;
        private BarSeries dataSeries;
        private BarSeries flowSeries;
        private BarSeries apiSeries;
        private BarSeries mqMsgSeries;

        public SelfCustomChart(HistogramChart chart, List<String> data, String xAxisName) {
            this.chart = chart;

            this.xAxisName = xAxisName;
        }

        public SelfCustomChart(HistogramChart chart, String xAxisName) {
            this.chart = chart;
            this.xAxisName = xAxisName;
        }

        public BarSeries getDataSeries() {
            return dataSeries;
        }

        public BarSeries getFlowSeries() {
            return flowSeries;
        }

        public BarSeries getApiSeries() {
            return apiSeries;
        }

        public BarSeries getMqMsgSeries() {
            return mqMsgSeries;
        }

        /**
         * Dispatches on the range type: a custom range gives monthly labels from start to end,
         * LAST_YEAR gives the 12-month labels, and QUARTER builds its four labels here. Any other
         * type reaches the default branch. Returns this so calls can be chained.
         */
        public SelfCustomChart invoke(DateRangeType queryType, Timestamp start, Timestamp end) {
            switch (queryType) {
                case CUSTOM_DATE:
                    return setupChartBase(null, start, end);
                case LAST_YEAR:
                    return setupChartBase(null, null, null);
                case QUARTER: {
                    List<String> quarterCategories = new ArrayList<>();
                    quarterCategories.add(ResManager.loadKDString("一季度","StatisticalDataPanelFormPlugin_25","isc-iscb-platform-formplugin"));
                    quarterCategories.add(ResManager.loadKDString("二季度","StatisticalDataPanelFormPlugin_26","isc-iscb-platform-formplugin"));
                    quarterCategories.add(ResManager.loadKDString("三季度","StatisticalDataPanelFormPlugin_27","isc-iscb-platform-formplugin"));
                    quarterCategories.add(ResManager.loadKDString("四季度","StatisticalDataPanelFormPlugin_28","isc-iscb-platform-formplugin"));
                    return setupChartBase(quarterCategories, null, null);
                }
                default:
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的查询类型：%s。","StatisticalDataPanelFormPlugin_54","isc-iscb-platform-formplugin"))+ queryType);
            }
        }

        /**
         * Label choice: a non-empty custom list wins, then a start/end pair (monthly labels), then
         * the last 12 months. Series are created in the order data, flow, API, MQ, matching what
         * showHomePageChart fills.
         */
        private SelfCustomChart setupChartBase(List<String> customCategories, Timestamp start, Timestamp end) {
            Axis yAxis = chart.createYAxis(ResManager.loadKDString("数量","StatisticalDataPanelFormPlugin_49","isc-iscb-platform-formplugin"), AxisType.log);
            Axis xAxis = chart.createXAxis(xAxisName, AxisType.category);
            setToolTipStyle(chart);
            if (customCategories != null && !customCategories.isEmpty()) {
                xAxis.setCategorys(customCategories);
            } else if (start != null && end != null) {
                setXAxisCategoryByCustom(xAxis, start, end, true);
            } else {
                setXAxisCategoryByYear(xAxis);
            }
            xAxis.setPosition(Position.bottom);
            Map<String, Object> xaMap = new HashMap<>(1);
            int[] xa = {0, 0, -25, -35};
            xaMap.put("padding", xa);
            xAxis.setPropValue("nameGap", "5");
            xAxis.setPropValue("nameTextStyle", xaMap);
            setAxisTickStyle(xAxis);
            setAxisTickStyle(yAxis);
            setSplitLineStyle(yAxis);
            setAxisLineStyle(xAxis);
            setAxisLineStyle(yAxis);
            setToolTipStyle(chart);
            Map<String, Object> axisPointer = new HashMap<>();
            Map<String, Object> shadowStyle = new HashMap<>();
            axisPointer.put("show", Boolean.TRUE);
            axisPointer.put(LINE_TYPE, "shadow");
            shadowStyle.put(LINE_COLOR, "rgba(150,150,150,0.3)");
            axisPointer.put("shadowStyle", shadowStyle);
            xAxis.setPropValue("axisPointer", axisPointer);
            // The logarithmic y axis starts at 1. Zero buckets arrive as empty strings and draw no
            // bar.
            yAxis.setMin(1);
            dataSeries = chart.createBarSeries(ResManager.loadKDString("数据集成","StatisticalDataPanelFormPlugin_31","isc-iscb-platform-formplugin"));
            flowSeries = chart.createBarSeries(ResManager.loadKDString("服务流程","StatisticalDataPanelFormPlugin_32","isc-iscb-platform-formplugin"));
            apiSeries = chart.createBarSeries(ResManager.loadKDString("API调用","StatisticalDataPanelFormPlugin_33","isc-iscb-platform-formplugin"));
            mqMsgSeries = chart.createBarSeries(ResManager.loadKDString("消息集成","StatisticalDataPanelFormPlugin_34","isc-iscb-platform-formplugin"));
            chart.setLegendAlign(XAlign.right, YAlign.top);
            LocaleString localeString = new LocaleString("");
            chart.setShowLegend(true);
            chart.setShowTooltip(true);
            chart.setName(localeString);
            chart.setMargin(Position.right, "30px");
            chart.setMargin(Position.left, "50px");
            chart.setMargin(Position.top, "30px");
            chart.setLegendPropValue("itemWidth", 25);
            chart.setLegendPropValue("itemHeight", 15);
            return this;
        }
    }

    // Draws the axis line in grey.
    private void setAxisLineStyle(Axis axis) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>(1);
        lineStyleMap.put(LINE_COLOR, "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    // Hides the axis ticks; interval 0 sets a tick for every category.
    private void setAxisTickStyle(Axis axis) {
        Map<String, Object> xaxisTick = new HashMap<>();
        xaxisTick.put("interval", 0);
        xaxisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", xaxisTick);
    }
    // The one localized axis title shared by every chart x axis except the overview bars, which
    // pass an empty name.
    private String getXAxisName() {
        return ResManager.loadKDString("统计维度：当前系统时间","StatisticalDataPanelFormPlugin_53","isc-iscb-platform-formplugin");
    }
}
