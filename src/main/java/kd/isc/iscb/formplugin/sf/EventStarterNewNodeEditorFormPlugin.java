/*
 * Extends an event-starter node editor form with a log-level field and a filter-condition grid.
 * initOthers fills the level and the grid from incoming parameters, and addOtherParams writes both
 * back under the same keys. getValidators adds row checks on top of the parent's, but only when
 * the level is not DEFAULT. Double-clicking a filter column cell opens a field picker tied to that
 * row, and closedCallBack writes the picked column and its label back into the row.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.EntryFilterUtil;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class EventStarterNewNodeEditorFormPlugin extends EventStarterNodeEditorFormPlugin {

	@Override
	protected void initOthers(Map<String, Object> params) {
		// When the key is absent the level falls back to LoggerLevelEnum.DEFAULT, and that value
		// turns off the row checks in getValidators.
		getModel().setValue("client_filter_log_level", params.getOrDefault("client_filter_log_level", LoggerLevelEnum.DEFAULT));
		initFilterEntry(params);
	}

	/**
	 * 初始化条件单据体
	 * 
	 * @param params
	 */
	@SuppressWarnings("unchecked")
	private void initFilterEntry(Map<String, Object> params) {
		List<Map<String, Object>> array = (List<Map<String, Object>>) params.get("filter_entries");
		// A null or empty list returns here, so the grid keeps whatever rows the model already
		// holds.
		if (CollectionUtils.isEmpty(array)) {
			return;
		}

		DynamicObjectCollection collection = getModel().getEntryEntity("filter_entries");
		// Clearing before adding makes the grid hold exactly the passed rows, with seq numbered
		// from 1 in list order.
		collection.clear();
		int i = 1;
		for (Map<String, Object> map : array) {
			DynamicObject entry = collection.addNew();
			entry.set("seq", i);
			entry.set("filter_left_bracket", map.get("filter_left_bracket"));
			entry.set("filter_column", map.get("filter_column"));
			entry.set("filter_label", map.get("filter_label"));
			entry.set("filter_compare", map.get("filter_compare"));
			entry.set("filter_value", map.get("filter_value"));
			entry.set("filter_value_fixed", map.get("filter_value_fixed"));
			entry.set("filter_right_bracket", map.get("filter_right_bracket"));
			entry.set("filter_link", map.get("filter_link"));
			i++;
		}

		// The view is refreshed so the rebuilt rows are shown.
		getView().updateView("filter_entries");
	}

	@Override
	protected void addOtherParams(Map<String, Object> params) {
		params.put("client_filter_log_level", getModel().getValue("client_filter_log_level"));

		DynamicObjectCollection filterEntries = getFilterEntry();
		// Rows are stored as a list of maps under the key that initFilterEntry reads, so saved
		// conditions load back into the grid.
		params.put("filter_entries", DynamicObjectUtil.objectCollection2List(filterEntries));
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult validators = super.getValidators(evt);

		DynamicObjectCollection filterEntries = getModel().getEntryEntity("filter_entries");

		String level = getModel().getDataEntity(true).getString("client_filter_log_level");
		// valueOf needs the stored string to match an enum constant name exactly, otherwise it
		// throws.
		boolean isDefault = LoggerLevelEnum.valueOf(level).equals(LoggerLevelEnum.DEFAULT);

		for (DynamicObject entry : filterEntries) {
			String filterField = entry.getString("filter_column");
			if (!isDefault && StringUtil.isEmpty(filterField)) {
				// 条件字段存在空值
				validators.addErrorInfo("filter_column", ResManager.loadKDString("条件字段存在空值。", "DataRetrieverEditorFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]));
			}
			// IS_NULL and IS_NOT_NULL need no operand. Any other comparison needs an expression or
			// a constant. For example, a row with another comparison and both fields empty, under
			// a non-default level, adds one error naming its column.
			if (!isDefault && !Arrays.asList("IS_NULL", "IS_NOT_NULL").contains(entry.getString("filter_compare")) && StringUtil.isEmpty(entry.getString("filter_value"))
					&& StringUtil.isEmpty(entry.getString("filter_value_fixed"))) {
				// 条件字段 %s 表达式和常量不能都为空。
				validators.addErrorInfo("filter_compare", String.format(ResManager.loadKDString("条件字段 %s 表达式和常量不能都为空。", "DataRetrieverEditorFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]), filterField));
			}
		}
		return validators;
	}

	/**
	 * 获取筛选条件
	 *
	 * @return
	 */
	private DynamicObjectCollection getFilterEntry() {
		return getModel().getEntryEntity("filter_entries");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		EntryGrid filterEntries = getView().getControl("filter_entries");
		filterEntries.addCellClickListener(this);
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		super.cellDoubleClick(cellClickEvent);

		// The schema id tells the picker which fields to offer.
		long metaSchemaId = getModel().getDataEntity().getLong("data_schema");

		String fieldKey = cellClickEvent.getFieldKey();
		if ("filter_column".equals(fieldKey)) {
			Map<String, Object> param = new HashMap<>(2);
			param.put("id", metaSchemaId);
			// The clicked row index travels through the picker under $row so that closedCallBack
			// can find the row to update.
			param.put("$row", cellClickEvent.getRow());
			param.put("notExpandMultiLangNode", true);
			EntryFilterUtil.showFormByConnType(this, metaSchemaId, param, "filter_column");
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String action = closedCallBackEvent.getActionId();
		try {
			Object returnData = closedCallBackEvent.getReturnData();
			// Results from the "field" action are handed to the parent's setSelectors.
			if (action.equals("field")) {
				setSelectors(returnData); // 依赖父类
			} else if ("filter_column".equals(action) && (returnData instanceof Map)) {
				Map<String, Object> map = (Map) returnData;
				// The index is the $row value that cellDoubleClick sent out and the picker
				// returned.
				int index = D.i(map.get("$row"));
				String field = D.s(EntryFilterUtil.getFilterColumn(map));
				DynamicObject entry = getModel().getEntryRowEntity("filter_entries", index);
				entry.set("filter_column", field);
				entry.set("filter_label", map.get("name"));
				getView().updateView("filter_entries");
			}
		} catch (Throwable e) {
			// Any failure in handling the result is shown to the user as a tip instead of being
			// thrown out of the callback.
			getView().showTipNotification(e.getMessage());
		}
	}
}
