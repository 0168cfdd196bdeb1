package kd.isc.iscb.formplugin.dc.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3CloudWebApiFactory;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3EventUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * K3Cloud事件日志列表页面
 */
public class K3CloudEventLogListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().getPageCache().put("page_index", "0");
		// 获取自定义参数
		setFocusFilter();
		refresh();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setFocusFilter();
	}

	/**
	 * 根据 page_index 来查询数据
	 *
	 * @param link
	 * @param pageIndex
	 */
	private void queryByDatabaseLink(String link, int pageIndex) {
		Map<String, Object> apiParams = buildApiParams(link, pageIndex);
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(link))) {
			if (cn.getFactory() instanceof K3CloudWebApiFactory) {
				List<List<String>> list = K3EventUtils.queryByDatabaseLink(cn, apiParams);
				if (list.isEmpty() && pageIndex != 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已经是最后一页。", "K3CloudEventBindListPlugin_2",
									"isc-iscb-platform-formplugin", new Object[0]));
					return;
				}
				showData(list);
				this.getView().getPageCache().put("page_index", D.s(pageIndex));
			} else {
				// 未实现的方法
				throw new UnsupportedOperationException();
			}
		} catch (Throwable ex) {
			FormOpener.showErrorMessage(this.getView(), ex);
		} finally {
			ConnectionManager.popResLicense();
		}

	}

	/**
	 * 构建接口调用的查询参数
	 *
	 * @param link
	 * @param pageIndex
	 * @return
	 */
	private Map<String, Object> buildApiParams(String link, int pageIndex) {
		Map<String, Object> data = getSearchField();
		Map<String, Object> params = new HashMap<>(4);
		// 排序字段
		if (D.x(data.get("is_sorted_modifitime"))) {
			params.put("OrderString", "FModifyDate desc");
		} else {
			params.put("OrderString", "FCreateDate desc");
		}
		List<String> conditions = new ArrayList<>();

		// 当前ISC Hub ID，条件固定
		conditions.add("FISCHUB = '" + escapeSqlValue(ConnectorUtil.getIscHub(link)) + "'");

		// 单据实体条件
		if (!StringUtil.isEmpty(D.s(data.get("searchentity")))) {
			conditions.add("FFORMID = '" + escapeSqlValue(D.s(data.get("searchentity"))) + "' ");
		}

		// 单据ID条件
		if (!StringUtil.isEmpty(D.s(data.get("searchboid")))) {
			conditions.add("FBILLID = '" + escapeSqlValue(D.s(data.get("searchboid"))) + "' ");
		}
		// 状态条件
		if (!StringUtil.isEmpty(D.s(data.get("searchstate")))) {
			conditions.add("FSTATUS = '" + escapeSqlValue(D.s(data.get("searchstate"))) + "' ");
		}

		if (!StringUtil.isEmpty(D.s(data.get("daterange_starttime")))) {
			conditions.add("FCreateDate >= '" + escapeSqlValue(D.s(data.get("daterange_starttime"))) + "' ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("daterange_endtime")))) {
			conditions.add("FCreateDate <= '" + escapeSqlValue(D.s(data.get("daterange_endtime"))) + "' ");
		}

		String filterString = String.join(" AND ", conditions);

		// 第一页从第0行开始，这里模拟分页查询
		int limit = 20;
		params.put("StartRow", pageIndex * limit);
		// 每次回传20行数据
		params.put("Limit", limit);
		// 过滤条件
		params.put("FilterString", filterString);
		return params;
	}

	private String escapeSqlValue(String input) {
		if (input == null) {
			return "";
		}
		return input.replace("'", "''").replace("\\", "\\\\").replace("\u0000", "\\0").replace("\n", "\\n")
				.replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * 绑定数据
	 *
	 * @param list 接口返回的数据
	 */
	private void showData(List<List<String>> list) {
		DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		dynamicObjects.clear();
		for (List<String> row : list) {
			DynamicObject entry = dynamicObjects.addNew();
			entry.set("id", row.get(0));
			entry.set("entity", row.get(1));
			entry.set("boid", row.get(2));
			entry.set("event", row.get(3));
			entry.set("state", row.get(4));
			entry.set("created_time", D.t(row.get(5)));
			entry.set("modified_time", D.t(row.get(6)));
			entry.set("trigger_type", row.get(7));
			String triggerName = EventUtils.getTriggerName(row.get(8), D.s(row.get(7)));
			entry.set("trigger_id", triggerName);
		}
		this.getView().updateView("entryentity");
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		evt.getRowIndex();
		// 实体编码字段才可以点击
		if ("entity".equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");

			DynamicObject currentObject = entryentity.get(evt.getRowIndex());

			// 显示下一层页面，拼接参数
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Map<String, Object> params = new HashMap<>();
			params.put("database_link_id", D.l(customParams.get("dblink")));
			params.put("id", currentObject.getString("id"));
			FormOpener.showForm(this, "isc_k3_evt_que_detail", null, params, null);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String op = afterDoOperationEventArgs.getOperateKey();
		// 获取当前缓存
		int pageIndex = D.i(this.getView().getPageCache().get("page_index"));
		if ("retry".equals(op) || "delete".equals(op)) {
			EntryGrid grid = this.getControl("entryentity");
			// 多选情况下
			int[] selectRows = grid.getSelectRows();
			if (selectRows.length <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请至少选择一行。", "EventQueueTreeListPlugin_7",
								"isc-iscb-platform-formplugin", new Object[0]),
						Integer.valueOf(1000));
			} else {
				if ("delete".equals(op)) {
					ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("delete_record", this);
					this.getView().showConfirm(
							ResManager.loadKDString("确认删除？", "EventQueueTreeListPlugin_8",
									"isc-iscb-platform-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, confirmListener);
				} else {
					List<Object> eventList = getEventList(selectRows);
					// 重新推送Log
					rePush(eventList);
					// 执行完毕后刷新
					refresh();
				}
			}
		} else if ("refresh".equals(op)) {
			refresh();
		} else if ("search".equals(op)) {
			FormOpener.showForm(this, "isc_event_search_field", "", getSearchField(), "search");
		} else if ("reset".equals(op)) {
			getPageCache().put("search_field", null);
			refresh();
		} else if ("last".equals(op)) {
			pageIndex--;
			if (pageIndex < 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已经是第一页。", "K3CloudEventBindListPlugin_1",
								"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			refreshByPageIndex(pageIndex);
		} else if ("next".equals(op)) {
			pageIndex++;
			refreshByPageIndex(pageIndex);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("search".equals(action)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData == null) {
				return;
			}
			this.getPageCache().put("search_field", Json.toString(returnData));
			refresh();

		}
	}

	private void refresh() {
		setSearchField();
		refreshByPageIndex(0);
	}

	private void refreshByPageIndex(int pageIndex) {
		// 获取父表单传递的数据库连接的id
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object dblink = params.get("dblink");
		if (dblink != null) {
			// 缓存数据库连接id并加载数据
			getPageCache().put("dblink", D.s(dblink));
			queryByDatabaseLink(D.s(dblink), pageIndex);
		}
	}

	private Map<String, Object> getSearchField() {
		String jsonStr = getPageCache().get("search_field");
		if (jsonStr == null) {
			return buildDefaultParam();
		}
		return (Map<String, Object>) Json.toObject(getPageCache().get("search_field"));
	}

	private Map<String, Object> buildDefaultParam() {
		Map<String, Object> data = new HashMap<>(1);
		// 默认按触发时间逆序查询
		data.put("is_sorted_modifitime", false);
		getPageCache().put("search_field", Json.toString(data));
		return data;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();

		if (MessageBoxResult.Yes == evt.getResult()) {
			if ("delete_record".equals(callBackId)) {
				// 删除前需要先获取表单控件里面选中的数据
				EntryGrid grid = this.getControl("entryentity");
				int[] selectRows = grid.getSelectRows();
				deleteSelectedRows(getEventList(selectRows));
				refresh();
			}
		}
	}

	private void deleteSelectedRows(List<Object> eventList) {
		try (ConnectionWrapper cn = getConnection()) {
			ConnectionFactory factory = Objects.requireNonNull(cn).getFactory();
			if (!(factory instanceof K3CloudWebApiFactory)) {
				throw new UnsupportedOperationException();
			}
			K3EventUtils.deleteLogData(cn, eventList);
			this.getView()
					.showSuccessNotification(String
							.format(ResManager.loadKDString("成功删除%s条数据。", "EventQueueTreeListPlugin_32",
									"isc-iscb-platform-formplugin", new Object[0]), eventList.size()));
		} catch (Exception ex) {
			FormOpener.showErrorMessage(this.getView(), ex);
		}
	}

	private ConnectionWrapper getConnection() {
		long dblink = D.l(this.getPageCache().get("dblink"));
		ConnectionManager.pushResLicense(true);
		try {
			return ConnectionManager.getConnection(dblink);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private void rePush(List<Object> eventIds) {
		try (ConnectionWrapper cn = getConnection()) {
			ConnectionFactory factory = Objects.requireNonNull(cn).getFactory();
			// 传递参数 可能是多个事件
			factory.rePushEventData(cn, eventIds);
			this.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "EventQueueTreeListPlugin_15",
					"isc-iscb-platform-formplugin", new Object[0]));
		} catch (Exception ex) {
			FormOpener.showErrorMessage(this.getView(), ex);
		}
	}

	private void setSearchField() {
		Map<String, Object> data = getSearchField();
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(D.s(data.get("searchentity")))) {
			sb.append(ResManager.loadKDString("实体编码：", "EventQueueTreeListPlugin_16",
					"isc-iscb-platform-formplugin", new Object[0])).append(D.s(data.get("searchentity")))
					.append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("searchboid")))) {
			sb.append(ResManager.loadKDString("单据id：", "EventQueueTreeListPlugin_17",
					"isc-iscb-platform-formplugin", new Object[0])).append(D.s(data.get("searchboid")))
					.append("； ");
		}
		if (D.t(data.get("daterange_starttime")) != null) {
			sb.append(ResManager.loadKDString("触发起始时间：", "EventQueueTreeListPlugin_18",
					"isc-iscb-platform-formplugin", new Object[0])).append(D.t(data.get("daterange_starttime")))
					.append("； ");
		}
		if (D.t(data.get("daterange_endtime")) != null) {
			sb.append(ResManager.loadKDString("触发截止时间：", "EventQueueTreeListPlugin_19",
					"isc-iscb-platform-formplugin", new Object[0])).append(D.t(data.get("daterange_endtime")))
					.append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("searchstate")))) {
			sb.append(ResManager.loadKDString("状态：", "EventQueueTreeListPlugin_20", "isc-iscb-platform-formplugin",
					new Object[0])).append(getStateName(D.s(data.get("searchstate")))).append("； ");
		}
		if (D.x(data.get("is_sorted_modifitime"))) {
			sb.append(ResManager.loadKDString("按更新时间逆序", "EventQueueTreeListPlugin_21",
					"isc-iscb-platform-formplugin", new Object[0]));
		} else {
			sb.append(ResManager.loadKDString("按触发时间逆序", "EventQueueTreeListPlugin_22",
					"isc-iscb-platform-formplugin", new Object[0]));
		}
		this.getModel().setValue("search_field", sb.toString());
	}

	/**
	 * 用表单参数补全筛选条件的默认值
	 */
	private void setFocusFilter() {
		String jsonStr = getPageCache().get("search_field");
		Map<String, Object> formParams = this.getView().getFormShowParameter().getCustomParams();
		if (formParams == null) {
			return;
		}

		Map<String, Object> searchField = new HashMap<>(6);
		if (jsonStr != null) {
			searchField = (Map<String, Object>) Json.toObject(jsonStr);
		}

		String state = D.s(formParams.get("state"));
		String startTime = D.s(formParams.get("start_time"));
		String endTime = D.s(formParams.get("end_time"));

		// 如果查询条件中没有包含“状态”，使用state
		if (StringUtils.isEmpty(D.s(searchField.get("searchstate"))) && StringUtils.isNotEmpty(state)) {
			searchField.put("searchstate", state);
		}

		// 如果查询条件中没有包含起始时间，使用start_time
		if (D.t(searchField.get("daterange_starttime")) == null && StringUtils.isNotEmpty(startTime)) {
			searchField.put("daterange_starttime", startTime);
		}

		// 如果查询条件中没有包含截止时间，使用end_time
		if (D.t(searchField.get("daterange_endtime")) == null && StringUtils.isNotEmpty(endTime)) {
			searchField.put("daterange_endtime", endTime);
		}

		getPageCache().put("search_field", Json.toString(searchField));
	}

	private String getStateName(String state) {
		if ("F".equals(state)) {
			return ResManager.loadKDString("失败", "EventQueueTreeListPlugin_23", "isc-iscb-platform-formplugin",
					new Object[0]);
		}
		if ("C".equals(state)) {
			return ResManager.loadKDString("创建", "EventQueueTreeListPlugin_24", "isc-iscb-platform-formplugin",
					new Object[0]);
		}
		if ("S".equals(state)) {
			return ResManager.loadKDString("成功", "EventQueueTreeListPlugin_25", "isc-iscb-platform-formplugin",
					new Object[0]);
		}
		if ("R".equals(state)) {
			return ResManager.loadKDString("重推", "EventQueueTreeListPlugin_26", "isc-iscb-platform-formplugin",
					new Object[0]);
		}
		if ("I".equals(state)) {
			return ResManager.loadKDString("失败（空数据）", "EventQueueTreeListPlugin_27", "isc-iscb-platform-formplugin",
					new Object[0]);
		}
		if ("W".equals(state)) {
			return ResManager.loadKDString("等待中", "EventQueueTreeListPlugin_28", "isc-iscb-platform-formplugin",
					new Object[0]);
		}
		return "";
	}

	private List<Object> getEventList(int[] selectRows) {
		DynamicObjectCollection entries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		List<Object> eventIds = new ArrayList<>(selectRows.length);
		for (int selectRow : selectRows) {
			eventIds.add(D.s(entries.get(selectRow).getString("id")));
		}
		return eventIds;
	}

}
