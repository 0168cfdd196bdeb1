/*
 * Edits one event-starter node of a service flow: a source schema, the events of that schema the
 * node listens to, an optional variable, and a grid of selected fields with their type and
 * description. beforeBindData reads the custom params the form was opened with. When they are
 * editable, it builds the schema and variable lists from the saved flow given by "flow".
 * Otherwise, when "released_id" is present, it builds them from a released define JSON, and the
 * form opens read-only. The "editable" flag goes into the page cache, so afterDoOperation can tell
 * the two modes apart on later requests. Fields are added to the grid by the auto_fill operation
 * or by double-clicking a "field" cell, which opens a picker whose result comes back in
 * closedCallBack; on returndata the model values are packed into the returned params.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.hub.HubTriggerEventChecker;
import kd.isc.iscb.formplugin.util.BatchSelectorsUtil;
import kd.isc.iscb.formplugin.util.DataSchemaUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class EventStarterNodeEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements CellClickListener, Const {
	protected static final String BATCH_ADD = "batch_add";
	protected static final String OPERATOR = "operation";//操作入口
	protected static final String SELECTOR_ENTRY = "selector_entry";
	/**
	 * Key under which the grid row index travels to the field picker;
	 * updateSelectorEntryByDataList reads it back from the first returned item.
	 */
	protected static final String PROPROW = "$row";
	protected static final String PROPTYPE = "$type";
	/**
	 * Display time passed to showTipNotification in cellDoubleClick.
	 */
	private static final int TIMEOUT = 5000;

	private static final String VIEW_META = "view_meta";
	private static final String AUTO_FILL = "auto_fill";
	private static final String NAME = "name";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this plugin on the grid is what makes the grid call cellDoubleClick, which
		// opens the field picker.
		EntryGrid selectors = getView().getControl(SELECTOR_ENTRY);
		selectors.addCellClickListener(this);
		addClickListeners(VIEW_META);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		// Kept as a string in the page cache because afterDoOperation runs on a later request and
		// cannot rely on fields of this plugin.
		this.getPageCache().put("editable", D.s(editable));
		if (editable) {
			this.getView().setStatus(OperationStatus.EDIT);
			long flowId = D.l(params.get("flow"));
			DynamicObject flowDefine = getFlowPropertyData(flowId);
			initFormByFlowDef(params, getResComboItems(flowDefine), getVarComboItems(flowDefine));
			initOthers(params);
		} else if (params.get("released_id") != null) {
			this.getView().setStatus(OperationStatus.VIEW);
			DynamicObject releaseDefine = BusinessDataServiceHelper.loadSingle(params.get("released_id"),
					"isc_service_flow_r");
			String defineJson = releaseDefine.getString("define_json_tag");
			Map<String, Object> map = (Map<String, Object>) Json.toObject(defineJson);
			initFormByFlowDef(params, getResComboItems(params, map), getVarComboItems(params, map));
			initOthers(params);
		}
		// The setValue calls above mark the model as changed; clearing the flag keeps loaded
		// values from counting as user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * Subclass hook, called after initFormByFlowDef in both the edit and the released branch.
	 */
	protected void initOthers(Map<String, Object> params) {
	}

	/**
	 * Subclass hook, called last in addParams, so it can add keys or overwrite the ones already
	 * set there.
	 */
	protected void addOtherParams(Map<String, Object> params) {
	}

	/**
	 * Looks in the released "variables" list for the entry whose name equals the node's saved
	 * "variables_value" and returns it as the only combo item. It returns null when no variable is
	 * saved or none matches.
	 */
	private List<ComboItem> getVarComboItems(Map<String, Object> params, Map<String, Object> map) {
		List<Map<String, Object>> varList = (List<Map<String, Object>>) map.get("variables");
		String varName = D.s(params.get("variables_value"));
		if (varName != null) {
			for (Map<String, Object> var : varList) {
				if (varName.equals(var.get(NAME))) {
					ComboItem item = new ComboItem();
					String varTitle = D.s(var.get("title"));
					item.setCaption(new LocaleString(Util.getVarOrResName(varTitle, varName)));
					item.setValue(varName);
					return Collections.singletonList(item);
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as the variable version, but over "resources": it matches the resource "id"
	 * against the saved "data_schema" and returns that resource as the only item, or null.
	 */
	private List<ComboItem> getResComboItems(Map<String, Object> params, Map<String, Object> map) {
		List<Map<String, Object>> resList = (List<Map<String, Object>>) map.get("resources");
		String metaId = D.s(params.get("data_schema"));
		if (metaId != null) {
			for (Map<String, Object> res : resList) {
				if (metaId.equals(res.get("id"))) {
					String resName = D.s(res.get(NAME));
					String resTitle = D.s(res.get("title"));
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(Util.getVarOrResName(resTitle, resName)));
					item.setValue(metaId);
					return Collections.singletonList(item);
				}
			}
		}
		return null;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operationKey = operate.getOperateKey();
		// Before returndata runs, the schema id and chosen events go to HubTriggerEventChecker
		// together with the operation args.
		if ("returndata".equals(operationKey)){
			HubTriggerEventChecker.checkActions(getView(), evt, D.l(getModel().getValue("data_schema")), getModel().getValue("bill_events"));
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		
		super.afterDoOperation(evt);
		// A read-only form just closes after any completed operation, so neither auto_fill nor
		// returndata handling below is reached.
		if(!D.x(getPageCache().get("editable"))) {
			getView().close();
			return;
		}
		if (AUTO_FILL.equals(evt.getOperateKey())) {
			// The callback id "auto_fill" is matched again in confirmCallBack; the rows are only
			// replaced after the user answers Yes.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("auto_fill", this);
			getView().showConfirm(ResManager.loadKDString("自动填充会清除已有字段，是否确认执行？",
					"EventStarterNodeEditorFormPlugin_0",  "isc-iscb-platform-formplugin",
					new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if (evt.getOperateKey().equals("returndata")) {
			checkOpResultAndShowTipsMsg(evt);
		}
	}
	
	@Override
	public Map<String, Object> getReturnData() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		return addParams(params);
	}
	
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		HubTriggerEventChecker.checkActions(checkResult, D.l(getModel().getValue("data_schema")), getModel().getValue("bill_events"), "bill_events");
		OperationResult operationResult = evt.getOperationResult();
		if(!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();
		if (result == MessageBoxResult.Yes && AUTO_FILL.equals(event.getCallBackId())) {
			// Any Throwable from loading the schema fields is shown as an error message instead of
			// leaving the callback.
			try {
				autofill();
			} catch (Throwable e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	private void autofill() {
		// A schema id read as 0 means no source schema is chosen, so a tip is shown instead.
		long metaId = D.l(getModel().getValue("data_schema"));
		if (metaId != 0) {
    		DynamicObjectCollection selectors = getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
    		// The old rows are cleared first because resetEntry only appends.
    		selectors.clear();
    		List<Map<String, Object>> fields = DataSchemaUtil.getAllFields(metaId);
    		resetEntry(fields, selectors);
    		// The rows were changed on the data entity directly rather than through setValue, so
    		// the grid has to be refreshed explicitly.
    		getView().updateView(SELECTOR_ENTRY);
    	} else {
    		getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。",
					"EventStarterNodeEditorFormPlugin_1",  "isc-iscb-platform-formplugin",
					new Object[0]));
    	}
	}



	/**
	 * Combo items are set before the values so each saved value has a matching entry. data_schema
	 * is set before initEventCombo loads that schema's events, and bill_events is set only after
	 * those items exist.
	 */
	private void initFormByFlowDef(Map<String, Object> params, List<ComboItem> resComboItems, List<ComboItem> varComboItems) {
		ComboEdit resCombo = getView().getControl("data_schema");
		ComboEdit varCombo = getView().getControl("variables_value");
		resCombo.setComboItems(resComboItems);
		varCombo.setComboItems(varComboItems);
		getModel().setValue("title", params.get("title"));
		getModel().setValue("data_schema", params.get("data_schema"));
		initEventCombo(D.l(params.get("data_schema")));
		getModel().setValue("bill_events", params.get("bill_events"));
		getModel().setValue("variables_value", params.get("variables_value"));
		initSelectorEntry(params);
	}

	private void initSelectorEntry(Map<String, Object> params) {
		// Only a list under "selector_entry" replaces the rows; without one the grid is left as it
		// is.
		List<Map<String, Object>> flatData = (List<Map<String, Object>>) params.get(SELECTOR_ENTRY);
		if (flatData != null) {
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
			entries.clear();
			resetEntry(flatData, entries);
		}
	}

	/**
	 * Appends one row per map and numbers "seq" from 1 in list order, so three maps get seq 1, 2
	 * and 3. It copies only the "field", "data_type" and "description" keys.
	 */
	private void resetEntry(List<Map<String, Object>> flatData, DynamicObjectCollection entries) {
		int i = 1;
		for (Map<String, Object> data : flatData) {
			DynamicObject object = entries.addNew();
			object.set("seq", i);
			object.set("field", data.get("field"));
			object.set("data_type", data.get("data_type"));
			object.set("description", data.get("description"));
			i++;
		}
	}

	private void initEventCombo(long metaSchemaId) {
		// The existence check keeps loadSingle from running for a schema id that is gone. When the
		// id is 0 or missing, the event combo keeps its current items.
		if (metaSchemaId != 0 && QueryServiceHelper.exists("isc_metadata_schema", metaSchemaId)) {
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, "isc_metadata_schema");
			ComboEdit eventCombo = getView().getControl("bill_events");
			eventCombo.setComboItems(getEventComboItems(meta));
		}
	}

	private List<ComboItem> getEventComboItems(DynamicObject meta) {
		DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");
		List<ComboItem> items = new ArrayList<ComboItem>(events.size());
		for (DynamicObject event : events) {
			ComboItem item = new ComboItem();
			// The caption shows the label with the event number in brackets, for example label
			// "Save" and number "save" give "Save(save)", while the stored value is the number
			// alone.
			item.setCaption(new LocaleString(event.getString("event_label") + '(' + event.getString("event_number") + ')'));
			item.setValue(event.getString("event_number"));
			items.add(item);
		}
		return items;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (name.equals("data_schema")) {
			resetEventCombo(e);
		} else if (name.equals("field")) {
			resetSelectorEntries(e);
		}
	}

	private void resetSelectorEntries(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// Only a single-row change is handled. When the new field value is empty, the row's
		// description and data type are cleared so they do not describe a field that is gone.
		if (changeSet.length == 1) {
			DynamicObject row = getModel().getEntryRowEntity(SELECTOR_ENTRY, changeSet[0].getRowIndex());
			if (D.s(changeSet[0].getNewValue()) == null) {
				row.set("description", null);
				row.set("data_type", null);
				getView().updateView(SELECTOR_ENTRY);
			}
		}
	}

	/**
	 * Only the first change is read. Chosen events are cleared only when a previous positive id is
	 * replaced by a different one. Going from 12 to 15 clears them, while a first choice from 0 to
	 * 15 keeps events restored from params. The event list is then rebuilt for the new id.
	 */
	private void resetEventCombo(PropertyChangedArgs e) {
		if (e.getChangeSet().length != 0) {
			long oldId = D.l(e.getChangeSet()[0].getOldValue());
			long newId= D.l(e.getChangeSet()[0].getNewValue());
			if (oldId > 0 && oldId != newId) {
				getModel().setValue("bill_events", null);
			}
			initEventCombo(newId);
		}
	}

	private List<ComboItem> getResComboItems(DynamicObject flowDefine) {
		DynamicObjectCollection resources = flowDefine.getDynamicObjectCollection("resources");
		List<ComboItem> resourcesRef = new ArrayList<>(resources.size());
		Set<String> existResIds = new HashSet<>();
		for (DynamicObject resource : resources) {
			// Only resources of category isc_metadata_schema are offered. The set drops a second
			// resource that points at the same schema id, so the first one seen supplies the
			// caption.
			if ("isc_metadata_schema".equals(resource.get("res_category"))) {
				String id = D.s(resource.get("res_ref.id"));
				if (existResIds.add(id)) {
					ComboItem item = new ComboItem();
					String resAlias = D.s(resource.get("res_alias"));
					String resName = D.s(resource.get("res_ref.name"));
					item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
					item.setValue(id);
					resourcesRef.add(item);
				}
			}
		}
		return resourcesRef;
	}

	private List<ComboItem> getVarComboItems(DynamicObject flowDefine) {
		DynamicObjectCollection variables = flowDefine.getDynamicObjectCollection("variables");
		List<ComboItem> variablesRef = new ArrayList<>(variables.size());
		// Unlike resources, variables are not deduplicated; every variable of category
		// isc_metadata_schema becomes an item.
		for (DynamicObject variable : variables) {
			if ("isc_metadata_schema".equals(variable.get("var_category"))) {
				ComboItem item = new ComboItem();
				String varName = D.s(variable.get("var_name"));
				item.setValue(varName);
				String varDesc = D.s(variable.get("var_desc"));
				item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
				variablesRef.add(item);
			}
		}
		return variablesRef;
	}
	
	private Map<String, Object> addParams(Map<String, Object> params) {
		params.put("title", getModel().getValue("title"));
		params.put("data_schema", getModel().getValue("data_schema"));
		params.put("bill_events", getModel().getValue("bill_events"));
		params.put("variables_value", getModel().getValue("variables_value"));
		DynamicObjectCollection selectors = getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
		// Each grid row becomes a map with field, description and data_type. seq is not written
		// out, because resetEntry numbers rows again from 1 when they are loaded.
		List<Map<String, Object>> flatData = new ArrayList<>(selectors.size());
		for (DynamicObject selector : selectors) {
			Map<String, Object> data = new HashMap<>();
			data.put("field", selector.get("field"));
			data.put("description", selector.get("description"));
			data.put("data_type", selector.get("data_type"));
			flatData.add(data);
		}
		params.put(SELECTOR_ENTRY, flatData);
		addOtherParams(params);
		return params;
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		// The view_meta button opens the chosen schema for viewing when its id is positive, and
		// otherwise asks the user to choose one.
		if (VIEW_META.equals(key)) {
			long value = D.l(getModel().getValue("data_schema"));
			if (value > 0) {
				FormOpener.showView(this, "isc_metadata_schema", value);
			} else {
				getView().showMessage(ResManager.loadKDString("请选择源集成对象。",
						"EventStarterNodeEditorFormPlugin_2",  "isc-iscb-platform-formplugin",
						new Object[0]));
			}
		}
	}
	
	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		long metaSchemaId = getModel().getDataEntity().getLong("data_schema");
		if (metaSchemaId == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择集成对象。",
					"EventStarterNodeEditorFormPlugin_3",  "isc-iscb-platform-formplugin",
					new Object[0]), TIMEOUT);
			return;
		}
		String fieldKey = cellClickEvent.getFieldKey();
		// Only the "field" column opens the picker. It passes the schema id, the column key and
		// the clicked row, and names the callback action "field" for closedCallBack.
		if ("field".equals(fieldKey)) {

			Map<String, Object> param = new HashMap<>(3);
			param.put("id", metaSchemaId);
			param.put(PROPTYPE, fieldKey);
            param.put(PROPROW, cellClickEvent.getRow());
			FormOpener.showForm(this, "isc_sf_field_slected",
					ResManager.loadKDString("选择元数据属性",
						"DataRetrieverEditorFormPlugin_23",  "isc-iscb-platform-formplugin",
						new Object[0]), param, "field");
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
		// A null result means the picker was closed without a selection, so nothing changes.
		if (returnData == null) {
			return;
		}
		try {
			if ("field".equals(action)) {
				BatchSelectorsUtil.setReturnListValues(this.getView(),
						(Map<String, Object>) returnData,
						SELECTOR_ENTRY, "field", "description",
						"data_type");
			}
		} catch (Throwable e) {
			// A failure while writing the picked values shows only its message as a tip.
			getView().showTipNotification(e.getMessage());
		}
	}

	protected void setSelectors(Object returnData) {
		// Only a list result is handled, and an empty list leaves the grid and the view as they
		// are.
		if (returnData instanceof List) {
			DynamicObjectCollection selectors = getModel().getDataEntity(true).getDynamicObjectCollection(SELECTOR_ENTRY);
			
			//单字段多选
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
				if (dataList.size() > 0) {
					updateSelectorEntryByDataList(selectors, dataList);
					//更新界面
					getView().updateView(SELECTOR_ENTRY);
				}
			}
		}

    /**
     * The row index comes from "$row" of the first item; without it nothing happens. One item
     * overwrites that row. Several items first remove the clicked row if its field is empty, then
     * append the new ones at the end. For example, picking a, b and c from a blank row 2 removes
     * row 2 and appends three rows.
     */
    private void updateSelectorEntryByDataList(DynamicObjectCollection selectors,
			List<Map<String, Object>> dataList) {
		Object rowValue = dataList.get(0).get(PROPROW);
		if (rowValue != null) {
			int index = D.i(rowValue);
			// The existing fields are gathered before the blank row is removed; a removed row had
			// no field, so the set is the same either way.
			Set<String> fieldSet = getExistedFieldSet(selectors);
			if(dataList.size() == 1) {
            	updateOneRecord(dataList, index, fieldSet);
            } else {
		    	DynamicObject entry = getModel().getEntryRowEntity(SELECTOR_ENTRY, index);
		    	if (StringUtil.isEmpty(entry.getString("field"))) {
		    		selectors.remove(index);
		    	}
	            updateSelectors(selectors, dataList, fieldSet);
            }
		}

	}

	/**
	 * The picked "full_number" becomes the field and "name" becomes the description. A field
	 * already in the grid, including the clicked row's own current one, is rejected with a "%s:
	 * already exists" tip.
	 */
	private void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet) {
		Map<String, Object> dataMap = dataList.get(0);
		Object field = dataMap.get("full_number");
		if(!fieldSet.contains(field)) {
			DynamicObject entry = getModel().getEntryRowEntity(SELECTOR_ENTRY, index);
            entry.set("field", field);
            entry.set("data_type", dataMap.get("data_type"));
            entry.set("description", dataMap.get(NAME));
		} else {
			getView().showTipNotification(String.format(ResManager.loadKDString("%s：已存在。",
					"EventStarterNodeEditorFormPlugin_6",  "isc-iscb-platform-formplugin",
					new Object[0]), field));
		}
		
	}

	/**
	 * Appends one row per picked item whose "full_number" is not already in the grid; existing
	 * rows are kept.
	 */
	private void updateSelectors(DynamicObjectCollection selectors, List<Map<String, Object>> dataList,
			Set<String> fieldSet) {
		for (Map<String, Object> dataMap : dataList) {
				Object field = dataMap.get("full_number");
				if (!fieldSet.contains(field)) {
					DynamicObject entry = selectors.addNew();
					entry.set("field", field);
					entry.set("data_type", dataMap.get("data_type"));
					entry.set("description", dataMap.get(NAME));
				}
		}
	}

	/**
	 * Rows whose field value read through D.s comes back null are left out, so blank rows never
	 * block a pick.
	 */
	private Set<String> getExistedFieldSet(DynamicObjectCollection selectors) {
		Set<String> fieldSet = new HashSet<>();
		for (DynamicObject selector : selectors) {
			String field = D.s(selector.get("field"));
			if (field != null) {
				fieldSet.add(field);
			}
		}
		return fieldSet;
	}
	
}
