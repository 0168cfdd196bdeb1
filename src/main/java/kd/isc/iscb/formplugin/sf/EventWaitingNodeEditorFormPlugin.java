/*
 * Edits an event-waiting service-flow node by adding an editable list of filter conditions to what
 * the parent editor already handles. On init, the condition list from the parameter map is copied
 * into the "filter_entry" grid. On save, the grid is flattened back into that map, and an empty
 * grid fails validation. Clicking "filter_value" opens a variable picker. Double-clicking a
 * "field" or "filter_column" cell opens a metadata-property picker, but only once "data_schema"
 * has a value. closedCallBack routes each picker's result to the grid by action id.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class EventWaitingNodeEditorFormPlugin extends EventStarterNodeEditorFormPlugin {

	@Override
	protected void initOthers(Map<String, Object> params) {
		super.initOthers(params);
		// Runs after the parent's init, so the parameter map has already been applied to the
		// inherited fields when the grid is filled.
		setFilterEntry(params);
	}

	/**
	 * When the key is absent, the grid keeps its current rows. Every row's comparison is forced to
	 * "=", and "seq" is numbered from 1 in list order.
	 */
	private void setFilterEntry(Map<String, Object> params) {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> flatData = (List<Map<String, Object>>) params.get("filter_entry");
		if (flatData != null){
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("filter_entry");
			// Clearing first means a repeated init replaces the rows instead of appending
			// duplicates.
			entries.clear();
			int i = 1;
			for (Map<String, Object> data : flatData){
				DynamicObject object = entries.addNew();
				object.set("seq", i);
				object.set("filter_column", data.get("filter_column"));
				object.set("filter_compare", "=");
				object.set("filter_value", data.get("filter_value"));
				i++;
			}
		}
	}

	/**
	 * Does the reverse of setFilterEntry, but only column and value are written back, because seq
	 * and the "=" comparison are rebuilt on load.
	 */
	protected void addOtherParams(Map<String, Object> params) {
		super.addOtherParams(params);
		addFilterEntry(params);
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult validators = super.getValidators(evt);
		DynamicObjectCollection selectors = getModel().getDataEntity(true).getDynamicObjectCollection("filter_entry");
		// A node with no conditions gets an error attached to the "filter_entry" field, so the
		// parent's error handling shows it next to the grid.
		if (selectors.isEmpty()) {
			validators.addErrorInfo("filter_entry", ResManager.loadKDString("过滤条件不能为空", "EventWaitingNodeEditorFormPlugin_0",
					"isc-iscb-platform-formplugin"));
		}
		return validators;
	}

	private void addFilterEntry(Map<String, Object> params) {
		DynamicObjectCollection selectors = getModel().getDataEntity(true).getDynamicObjectCollection("filter_entry");
		List<Map<String, Object>> flatData = new ArrayList<Map<String, Object>>(selectors.size());
		for (DynamicObject selector : selectors) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("filter_column", selector.get("filter_column"));
			data.put("filter_value", selector.get("filter_value"));
			flatData.add(data);
		}
		// A list is always stored, even an empty one, so reloading clears the grid instead of
		// keeping stale rows.
		params.put("filter_entry", flatData);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid filterEntries = ((EntryGrid) this.getView().getControl("filter_entry"));
		// Without this registration, cellDoubleClick would never fire for the grid.
		filterEntries.addCellClickListener(this);
		addClickListeners("filter_value");
	}

	public void click(EventObject evt){
		super.click(evt);
		Object src = evt.getSource();
		// The cast assumes every click source registered here is a Control.
		String key = ((Control) src).getKey();
		if ("filter_value".equals(key)){
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("flow_id", this.getView().getFormShowParameter().getCustomParam("flow"));
			param.put("key", "filter_value");
			EditorUtil.variableSelectorAddNewFlowProp(this, param);
			// The action id "filter_value" is the key that closedCallBack matches to write the
			// chosen variable back.
			FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择变量", "EventWaitingNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin"), param, "filter_value");
		}
	}


	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		long metaId = getModel().getDataEntity().getLong("data_schema");
		// A schema id of 0 means no integration object has been chosen, so a short tip is shown
		// instead of a picker with nothing to list.
		if (metaId == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择集成对象。", "EventWaitingNodeEditorFormPlugin_2", "isc-iscb-platform-formplugin"), 1500);
			return;
		}

		String fieldKey = evt.getFieldKey();
		if ("field".equals(fieldKey)){
			Map<String, Object> param = new HashMap<String, Object>(3);
			param.put("id", metaId);
			param.put("$type", fieldKey);
			// "$row" is sent so the picker can echo it back and the result lands in the row that
			// was clicked.
			param.put("$row", evt.getRow());
			FormOpener.showForm(this, "isc_sf_field_slected", ResManager.loadKDString("选择元数据属性", "DataRetrieverEditorFormPlugin_23", "isc-iscb-platform-formplugin"), param, "field");
		}
		else if ("filter_column".equals(fieldKey)){
			Map<String, Object> param = new HashMap<String, Object>(2);
			param.put("id", metaId);
			param.put("$row", evt.getRow());
			FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "EventWaitingNodeEditorFormPlugin_3", "isc-iscb-platform-formplugin"), param, fieldKey);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The parent is called first so it can handle its own action ids; this class only handles
		// the two filter actions.
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("filter_value".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
		}
		else if ("filter_column".equals(action)) {
			Map<String, Object> map = (Map<String, Object>) evt.getReturnData();
			// A null result means the picker was closed without a selection, so the row is left
			// unchanged.
			if (map == null) {
				return;
			}

			// For example, a double-click on row 2 sends "$row"=2, and the returned property
			// "number" becomes row 2's filter column.
			int index = D.i(map.get("$row"));
			String field = D.s(map.get("number"));
			DynamicObject entry = this.getModel().getEntryRowEntity("filter_entry", index);
			entry.set("filter_column", field);
			this.getView().updateView("filter_entry");
		}
	}
}
