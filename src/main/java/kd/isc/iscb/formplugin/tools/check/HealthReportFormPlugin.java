/*
 * Builds the health-check report page from stored check results. On first bind and on the
 * "refresh" operation it reads the check time and clears every group grid. It then walks each
 * group, its entities, their selected check items and each risk item, asking a risk handler for a
 * RiskInfo built from resource and risk counts. Normal results become per-group summary text;
 * other ranks become grid rows. All ranks are tallied in a HealthReportData that then drives
 * section visibility, anchors, the pie chart and the top counters. Grid rows are sorted and
 * coloured by rank, and a row's link opens a detail view chosen by its handler.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.platform.core.rc.GroupEnum;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskHandlers;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Description: 健康度检测报告
 */
public class HealthReportFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

	/**
	 * Suffix of the link field in each group's grid; hyperLinkClick finds the clicked group by
	 * matching group + this value.
	 */
	private static final String OPENVIEW = "openview";
	/**
	 * Suffix joined to a group name to form that group's entry grid key, and the prefix of its row
	 * field keys.
	 */
	private static final String ENTITY = "entity";
	private static final String HIGH_RISK_TITLE = "high_risk_title";
	private static final String MEDIUM_RISK_TITLE = "medium_risk_title";
	private static final String LOW_RISK_TITLE = "low_risk_title";
	private static final String NO_RISK_TITLE = "no_risk_title";
	/**
	 * Rank colours are shared by the pie slices and the grid cell foreground, so one change
	 * affects both.
	 */
	private static final String CRITICALCOLOR = "#ff0000";
	private static final String WARNCOLOR = "#ff991c";
	private static final String RECOMMENDCOLOR = "#999999";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		for (GroupEnum group : GroupEnum.values()) {
			EntryGrid entryGrid = this.getView().getControl(group.name().toLowerCase() + ENTITY);
			entryGrid.addHyperClickListener(this);
			entryGrid.addDataBindListener(this);
		}
	}
	/**
	 * 绘制饼图
	 *
	 * @param reportData 报告数据
	 */
	private void drawChart(HealthReportData reportData) {
		PieChart pieChart = this.getControl("piechartap");
		PieSeries series = pieChart.createSeries("");
		// All five slices are built, but only those with a non-zero count are added, so empty
		// ranks leave no zero-width slice. For example high 0 and medium 2 makes medium the first
		// slice.
		ItemValue itemValues[] = new ItemValue[5];
		itemValues[0] = new ItemValue(ResManager.loadKDString("高风险","HealthReportFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), reportData.higNum, CRITICALCOLOR);
		itemValues[1] = new ItemValue(ResManager.loadKDString("中风险","HealthReportFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), reportData.medNum, WARNCOLOR);
		itemValues[2] = new ItemValue(ResManager.loadKDString("低风险","HealthReportFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), reportData.lowNum, RECOMMENDCOLOR);
		itemValues[3] = new ItemValue(ResManager.loadKDString("健康","HealthReportFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), reportData.normalNum, "#73D13D");
		itemValues[4] = new ItemValue(ResManager.loadKDString("关注","HealthReportFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), reportData.careNum, "#46B9ff");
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
		// Slice labels are hidden, so counts appear only through the tooltip and the hover
		// emphasis set in setChartStyle.
		Label label = new Label();
		label.setShow(false);
		label.setPosition(Position.inside);
		series.setLabel(label);
		setChartStyle(pieChart, series, reportData);
		pieChart.refresh();
	}
	/**
	 * 设置样式
	 *
	 * @param pieChart 自定义饼图组件
	 * @param series   series
	 * @param reportData 报告数据
	 */
	private void setChartStyle(PieChart pieChart, PieSeries series, HealthReportData reportData) {
		pieChart.setShowTitle(true);
		// The centred title spans two lines, with the total from reportData.getSum() on the
		// second.
		pieChart.setName(new LocaleString(ResManager.loadKDString("共检测","HealthReportFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + String.format(ResManager.loadKDString("%s项","HealthReportFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), reportData.getSum())));
		pieChart.setTitleAlign(XAlign.center, YAlign.center);
		// The emphasis map shows a large bold label only when a slice is hovered, since the normal
		// label is off.
		Map<String, Object> label = new HashMap<String, Object>();
		label.put("show", true);
		label.put("fontSize", 40);
		label.put("fontWeight", "bold");
		series.setPropValue("emphasis", label);
		series.setPropValue("borderRadius", 10);
		Map<String, Object> normal = new HashMap<String, Object>();
		normal.put("borderRadius", 20);
		normal.put("borderColor", "#fff");
		// 第二个就是跟第一个之间的间隙
		normal.put("borderWidth", 2);
		Map<String, Object> itemStyle = new HashMap<String, Object>();
		itemStyle.put("normal", normal);
		itemStyle.put("borderRadius", 10);
		series.setPropValue("itemStyle", itemStyle);
		// A non-zero inner radius (40%) and a 70% outer radius draw a ring, leaving room for the
		// centred title.
		series.setRadius("40%", "70%");
		pieChart.setShowTooltip(true);
		pieChart.setLegendAlign(XAlign.center, YAlign.top);
		pieChart.setShowLegend(false);
	}
	/**
	 * 设置标题排序
	 *
	 * @param reportData 报告数据
	 */
	private void setRankTitle(HealthReportData reportData) {
		// All four titles are hidden first, so exactly one stays visible afterwards. The highest
		// rank with a non-zero count wins: high 0, medium 3, low 5 shows the medium title. careNum
		// plays no part, so a report with only "care" items shows the no-risk title.
		getView().setVisible(Boolean.FALSE, new String[]{HIGH_RISK_TITLE});
		this.getView().setVisible(Boolean.FALSE, new String[]{MEDIUM_RISK_TITLE});
		this.getView().setVisible(Boolean.FALSE, new String[]{LOW_RISK_TITLE});
		this.getView().setVisible(Boolean.FALSE, new String[]{NO_RISK_TITLE});
		if (reportData.higNum > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[]{HIGH_RISK_TITLE});
		} else if (reportData.medNum > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[]{MEDIUM_RISK_TITLE});
		} else if (reportData.lowNum > 0) {
			this.getView().setVisible(Boolean.TRUE, new String[]{LOW_RISK_TITLE});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{NO_RISK_TITLE});
		}
	}
	/**
	 * 设置顶部风险数值
	 *
	 * @param reportData 报告数据
	 */
	private void setRankNumbers(HealthReportData reportData) {
		// Must run after loadReportData, because these counters are only filled while the results
		// are walked.
		this.getModel().setValue("high_risk_num", reportData.higNum);
		this.getModel().setValue("medium_risk_num", reportData.medNum);
		this.getModel().setValue("low_risk_num", reportData.lowNum);
		this.getModel().setValue("no_risk_num", reportData.normalNum);
		this.getModel().setValue("point_num", reportData.careNum);
		setRankTitle(reportData);
	}
	/**
	 * 加载报表时间
	 */
	private void loadCheckTime() {
		// The check time comes from a stored record, not from the current run.
		Timestamp time = D.t(Util.getRecordValue("checktime"));
		this.getModel().setValue("checktime", time);
		// The threshold is 3,600,000 ms. A report made 90 minutes ago shows the tip, while one
		// made 30 minutes ago does not.
		if (System.currentTimeMillis() - D.l(time) > 60 * 60 * 1000) {
			this.getView().showTipNotification(ResManager.loadKDString("当前报告不是最近一小时生成的,请考虑是否重新生成。","HealthReportFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}
	/**
	 * 清理数据
	 *
	 * @param reportData 报告数据
	 */
	private void clearReportData(HealthReportData reportData) {
		// Resets each group's normal count and text and empties its grid, so a refresh does not
		// append to earlier rows. The empty text is also required by recordNormalContent, which
		// calls contains on it.
		for (GroupEnum value : GroupEnum.values()) {
			reportData.setGroupNormalNum(value.name(), 0);
			reportData.setGroupNormalTxt(value.name(), "");
			DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(value + ENTITY);
			entry_dc.clear();
		}
	}
	/**
	 * 加载检测数据
	 *
	 * @param reportData 报告数据
	 */
	private void loadReportData(HealthReportData reportData) {
		//1. 查询出所有记录
		Map<String, Integer> metaDataCountMap = HealthReportUtil.queryResourceTotalCount();
		// The three queries run once and are shared across every group, entity and risk item
		// below.
		Map<String, Integer> riskCountMap = HealthReportUtil.queryRiskCount();
		List<String> selectedCheckItems = HealthReportUtil.queryCheckItemNumBer();
		for (GroupEnum group : GroupEnum.values()) {
			handleGroup(group, metaDataCountMap, riskCountMap, selectedCheckItems, reportData);
			// Refreshes the grid after this group's rows were added, before its normal section is
			// decided.
			getView().updateView(group + ENTITY);
			// The normal summary block shows only when at least one distinct normal result was
			// recorded for the group.
			if (reportData.getGroupNormalNum(group.name()) != 0) {
				this.getView().setVisible(Boolean.TRUE, new String[]{group + "normal"});
				this.getModel().setValue(group + "num", String.format(ResManager.loadKDString("%s项检测状态正常","HealthReportFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]), reportData.getGroupNormalNum(group.name())));
				this.getModel().setValue(group + "txt", reportData.getGroupNormalTxt(group.name()));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[]{group + "normal"});
			}
		}
	}
	private void handleGroup(GroupEnum group, Map<String, Integer> metaDataCountMap, Map<String, Integer> riskCountMap, List<String> selectedCheckItems, HealthReportData reportData) {
		// Each group's entities come from Util, and every entity is handled in list order.
		List<EntityEnum> entityEnums = Util.getEntityEnums(group.name());
		for (EntityEnum entityEnum : entityEnums) {
			handleEntity(entityEnum, metaDataCountMap, riskCountMap, selectedCheckItems, reportData);
		}
	}
	private void handleEntity(EntityEnum entity, Map<String, Integer> metaDataCountMap, Map<String, Integer> riskCountMap, List<String> selectedCheckItems, HealthReportData reportData) {
		// Only check items whose number is in the selected list are evaluated; the others add no
		// rows and no counts.
		List<CheckItem> checkItemList = Util.getCheckItems(entity.name());
		for (CheckItem checkItem : checkItemList) {
			if (selectedCheckItems.contains(checkItem.getNumber())) {
				handleCheckItem(metaDataCountMap, riskCountMap, checkItem, reportData);
			}
		}
	}
	private void handleCheckItem(Map<String, Integer> metaDataCountMap, Map<String, Integer> riskCountMap, CheckItem checkItem, HealthReportData reportData) {
		// Each risk item under a check item is evaluated on its own, so one check item can add
		// several rows or normal lines.
		for (RiskItem riskItem : checkItem.getRiskItemList()) {
			// 执行每个风险项
			RiskHandler riskHandler = Util.getRiskHandler(riskItem.getNumber());
			// The handler receives the total resource count for the check item's entity and the
			// stored count for this risk number.
			RiskInfo riskInfo = riskHandler.calcRiskInfo(D.i(metaDataCountMap.get(checkItem.getEntityName().name())), D.i(riskCountMap.get(riskItem.getNumber())));
			// A null rank means the handler has no verdict; the item is neither counted nor shown.
			if (riskInfo.getRiskRank() == null) {
				continue;
			}
			// Every non-null rank is tallied first. Normal results then go into the group's
			// summary text, and every other rank, NoSuggestion included, becomes a grid row.
			recordRiskRankNum(riskInfo, reportData);
			if (RiskRank.Normal == riskInfo.getRiskRank()) {
				recordNormalContent(riskInfo, checkItem.getGroupName().name(), reportData);
			} else {
				setEntityData(checkItem.getGroupName().name(), riskItem, riskInfo);
			}
		}
	}
	/**
	 * 设置每个实体
	 *
	 * @param group
	 * @param riskItem
	 * @param riskInfo
	 */
	private void setEntityData(String group, RiskItem riskItem, RiskInfo riskInfo) {
		// Appends one row to the group's grid; field keys are the group name followed by a fixed
		// suffix.
		DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(group + ENTITY);
		DynamicObject obj = entry_dc.addNew();
		obj.set(group + "resultdesc", riskInfo.getResultDesc());
		// The rank is stored as its ordinal, which sortAndSetColor and setCellColor later read
		// back as text to sort and colour rows.
		obj.set(group + "type", riskInfo.getRiskRank().ordinal());
		// The grid shows the StringUtil.trim(…, 100) form of the suggestion, while the full text
		// is kept in the sug field set below for the detail form.
		obj.set(group + "suggestions", StringUtil.trim(riskInfo.getSuggestion(), 100));
		obj.set(group + OPENVIEW, ResManager.loadKDString("查看详情","HealthReportFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
		// The risk number lets openCheckDetailForm find this row's handler and risk item later.
		obj.set(group + "risknumber", riskItem.getNumber());
		obj.set(group + "sug", riskInfo.getSuggestion());

	}
	/**
	 * 记录正常项描述
	 *
	 * @param riskInfo 风险数据
	 * @param group    分组
	 */
	private void recordNormalContent(RiskInfo riskInfo, String group, HealthReportData reportData) {
		// A description that already appears anywhere in the group's text is not counted again.
		// With text "-A\n" a second "A" is skipped, so normalNum and the group count track
		// distinct descriptions.
		String txt = reportData.getGroupNormalTxt(group);
		if (!txt.contains(riskInfo.getResultDesc())) {
			reportData.normalNum++;
			int num = reportData.getGroupNormalNum(group);
			num++;
			reportData.setGroupNormalNum(group, num);
			// Each entry is written as "-" + description + newline, giving a dashed list in the
			// group's txt field.
			txt = txt.concat("-");
			txt = txt.concat(riskInfo.getResultDesc());
			txt = txt.concat("\n");
			reportData.setGroupNormalTxt(group, txt);
		}
	}
	/**
	 * 记录每个风险等级的数量
	 *
	 * @param riskInfo 风险数据
	 */
	private void recordRiskRankNum(RiskInfo riskInfo, HealthReportData reportData) {
		// Critical, Warn, Recommend and NoSuggestion map to high, medium, low and care. Normal
		// falls to default because recordNormalContent counts it after de-duplication.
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
			default:
				break;
		}
	}
	/**
	 * 设置每个Grid可见性，排序Grid并设置行颜色
	 *
	 * @param reportData 报告数据
	 */
	private void setTableVisible(HealthReportData reportData) {
		// The anchor bar always begins with the "return" item. Group anchors follow in GroupEnum
		// order, and only for groups that end up visible.
		List<AnchorItems> list = new ArrayList<AnchorItems>();
		AnchorItems anchorItems1 = new AnchorItems("return", ResManager.loadKDString("返回","HealthReportFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), null);
		list.add(anchorItems1);
		Map<String, String> anchorItemMap = HealthReportData.getAnchorItemMap();
		for (GroupEnum group : GroupEnum.values()) {
			DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(group + ENTITY);
			// A group with rows shows both its section and its grid, sorted and coloured, and gets
			// an anchor.
			if (!entry_dc.isEmpty()) {
				this.getView().setVisible(Boolean.TRUE, new String[]{group.name()});
				this.getView().setVisible(Boolean.TRUE, new String[]{group + ENTITY});
				sortAndSetColor(group.name(), entry_dc);
				this.getView().updateView(group + ENTITY);
				list.add(new AnchorItems(group.name(), anchorItemMap.get(group.name()), null));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[]{group + ENTITY});
				// A group with no rows keeps its section only when it has normal results to list;
				// otherwise the whole section and its anchor are left out.
				if (reportData.getGroupNormalNum(group.name()) == 0) {
					this.getView().setVisible(Boolean.FALSE, new String[]{group.name()});
				} else {
					this.getView().setVisible(Boolean.TRUE, new String[]{group.name()});
					list.add(new AnchorItems(group.name(), anchorItemMap.get(group.name()), null));
				}
			}
		}
		// The collected anchor list is added to the anchor control in one call, after every group
		// has been decided.
		AnchorControl anchorCtl1 = this.getView().getControl("anchorcontrolap");
		anchorCtl1.addItems(list);
	}
	/**
	 * 排序并且设置颜色
	 *
	 * @param group    分组
	 * @param entry_dc 检测项集合
	 */
	private void sortAndSetColor(String group, DynamicObjectCollection entry_dc) {
		// Rows are ordered by the text form of the stored rank ordinal, compared as strings, so
		// "1" sorts before "2".
		entry_dc.sort(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return D.s(o1.get(group + "type")).compareTo(D.s(o2.get(group + "type")));
			}
		});
		// One style is built per row after sorting, so each colour lands on the rank shown in that
		// row. The list is then applied to the whole grid at once.
		List<CellStyle> cellStyleList = new ArrayList<>();
		for (int i = 0; i < entry_dc.getRowCount(); i++) {
			setCellColor(i, entry_dc.get(i).getString(group + "type"), cellStyleList, group + "type");
		}
		EntryGrid entryGrid = this.getView().getControl(group + ENTITY);
		entryGrid.setCellStyle(cellStyleList);
	}
	/**
	 * 设置行颜色
	 *
	 * @param index        行序号
	 * @param riskStr      风险等级
	 * @param cellStyleList
	 * @param field 表单元素key
	 */
	private void setCellColor(int index, String riskStr, List<CellStyle> cellStyleList, String field) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(index);
		cellStyle.setFieldKey(field);
		// The stored rank is compared as text with each ordinal. Ranks other than Critical, Warn
		// and Recommend get no colour, yet a style entry is still added for the row.
		if (D.s(RiskRank.Critical.ordinal()).equals(riskStr)) {
			cellStyle.setForeColor(CRITICALCOLOR);
		} else if (D.s(RiskRank.Warn.ordinal()).equals(riskStr)) {
			cellStyle.setForeColor(WARNCOLOR);
		} else if (D.s(RiskRank.Recommend.ordinal()).equals(riskStr)) {
			cellStyle.setForeColor(RECOMMENDCOLOR);
		}
		cellStyleList.add(cellStyle);
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
	}
	@Override
	public void beforeBindData(EventObject e) {
		// Defaults are written first, so groups with no normal results still show "0" items.
		// Clearing must precede loading, and loading must precede visibility, chart and counters,
		// since those read the rows and tallies it fills.
		setDefaultValue();
		this.getModel().setValue("textfield1", ResManager.loadKDString("特别声明：健康度检测服务由集成服务云提供，该报告仅针对集成管理模块所涵盖的功能进行健康度检测。所有检测内容均来自本账套静态系统数据，未对敏感数据进行读取、埋点、记录。","HealthReportFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
		// A fresh HealthReportData is made on each build, so counts never carry over between runs.
		HealthReportData reportData = new HealthReportData();
		loadCheckTime();
		clearReportData(reportData);
		loadReportData(reportData);
		setTableVisible(reportData);
		drawChart(reportData);
		setRankNumbers(reportData);
	}
	private void setDefaultValue() {
		// Eight group counter fields are listed by hand; their keys are the group name plus "num",
		// as loadReportData writes them.
		String defaultValue = ResManager.loadKDString("0项检测状态正常","HealthReportFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]);
		this.getModel().setValue("connectionnum", defaultValue);
		this.getModel().setValue("metanum", defaultValue);
		this.getModel().setValue("datacopynum", defaultValue);
		this.getModel().setValue("apicnum", defaultValue);
		this.getModel().setValue("messagenum", defaultValue);
		this.getModel().setValue("serviceflownum", defaultValue);
		this.getModel().setValue("datacompnum", defaultValue);
		this.getModel().setValue("othernum", defaultValue);
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		// Reruns the same build sequence as beforeBindData, without the defaults or the notice
		// text, and then confirms success.
		if ("refresh".equals(eventArgs.getOperateKey())) {
			HealthReportData reportData = new HealthReportData();
			loadCheckTime();
			clearReportData(reportData);
			loadReportData(reportData);
			setTableVisible(reportData);
			drawChart(reportData);
			setRankNumbers(reportData);
			this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。","HealthReportFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * 超链接点击事件
	 *
	 * @param evt 点击事件
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// A negative row index, as from a click outside any data row, is ignored.
		if (evt.getRowIndex() < 0) {
			return;
		}
		for (GroupEnum group : GroupEnum.values()) {
			// The clicked field name identifies the group, and from it the grid and field keys for
			// the row.
			if ((group + OPENVIEW).equals(evt.getFieldName())) {
				openCheckDetailForm(evt.getRowIndex(), group + ENTITY, group + "risknumber", group + "sug", group + "resultdesc");
			}
		}
	}

	private void openCheckDetailForm(int rowIndex, String entityName, String riskNumber, String sug, String resultdesc) {
		// The parameters arrive as field keys and are overwritten with that row's values.
		DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
		String number = collection.get(rowIndex).getString(riskNumber);
		resultdesc = collection.get(rowIndex).getString(resultdesc);
		sug = collection.get(rowIndex).getString(sug);
		RiskItem riskItem = Util.getRiskItem(number);
		RiskHandler riskHandler = RiskHandlers.getHandler(number);
		// The handler's detail type picks the view. "showDetail" opens isc_check_detail with the
		// number, description and full suggestion. "showList" and "showForm" open the risk item's
		// entity. Any other type opens nothing.
		switch (riskHandler.getDetailType()) {
			case "showDetail":
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("risknumber", number);
				params.put("resultdesc", resultdesc);
				params.put("sug", sug);
				FormOpener.showForm(this, "isc_check_detail", params);
				break;
			case "showList":
				FormOpener.showList(this, riskItem.getEntity(), null);
				break;
			case "showForm":
				FormOpener.showForm(this, riskItem.getEntity(), null);
				break;
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// The group is recovered by removing "entity" from the grid's entry key. Rows are
		// re-sorted and re-styled on every bind, so the colours stay on the rows they belong to.
		EntryGridBindDataListener.super.entryGridBindData(e);
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		String entryKey = entryGrid.getEntryKey();
		String group = entryKey.replace(ENTITY, "");
		DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(entryKey);
		sortAndSetColor(group, entry_dc);
	}

}
