/*
 * Edits the settings of one data-retrieval step in a service flow. The step has a source
 * integration object, which is a flow resource of category isc_metadata_schema, a target variable,
 * and four grids: read fields, filters, sort fields and query parameters. beforeBindData seeds the
 * form from the custom show parameters: editable combos are built from the flow's resources and
 * variables, or a single read-only item is shown in view mode, and the saved grid rows are then
 * copied in. The chosen object's metadata type decides, through visibleTab, which tabs appear.
 * Pickers open child forms whose results return through closedCallBack under the action id given
 * at opening. getValidators checks the model, and getReturnData writes everything back into the
 * custom-params map.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.BatchSelectorsUtil;
import kd.isc.iscb.formplugin.util.EntryFilterUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据取数组件-表单
 *
 */
public class DataRetrieverEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener {
    private static final String PROP_LABEL = "prop_label";
    /**
     * Data type that marks a property as a nested entry collection. Autofill recurses into such
     * properties instead of adding them as rows, and batch results whose type contains it are
     * skipped.
     */
    private static final String TYPE_ENTRIES = "ENTRIES";
    private static final String DATA_TYPE = "data_type";
    private static final String PROP_NAME = "prop_name";
    /**
     * 固定参数值
     */
    private static final String PARAM_VALUE_FIXED = "param_value_fixed";
    private static final String PARAM_TYPE = "param_type";
    /**
     * 参数标题
     */
    private static final String PARAM_TITLE = "param_title";
    private static final String SORT_MODE = "sort_mode";
    private static final String SORT_FIELD_LABEL = "sort_field_label";
    /**
     * 字段类型
     */
    private static final String READER_FIELD_TYPE = "reader_field_type";
    private static final String READER_FIELD_LABEL = "reader_field_label";
    private static final String VIEW_META = "view_meta";
    private static final String PARAM_VALUE = "param_value";
    private static final String ASSIGNMENT_VAR = "assignment_var";
    private static final String RETRIEVER_ENTRIES = "retriever_entries";
    private static final String SORT_ENTRIES = "sort_entries";
    private static final String PARAM_ENTRIES = "param_entries";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    /**
     * Serves both as the operation key and as the confirm callback id, so confirmCallBack can
     * recognise the answer to the autofill prompt.
     */
    private static final String AUTOFIL_RETRIEVER_ENTRIES = "autofil_retriever_entries";
    /**
     * Serves both as the operation key and as the action id of the property-tree form it opens,
     * which routes the result to setReturnListValues.
     */
    private static final String BATCH_RETRIEVER_ENTRIES = "batch_retriever_entries";
    /**
     * Serves as a grid column, as the double-clicked cell key and as the action id of the
     * read-field selector.
     */
    private static final String READER_FIELD = "reader_field";
    private static final String SORT_FIELD = "sort_field";
    private static final String PARAM_NAME = "param_name";
    /**
     * Key in child-form results that holds the dotted property path written into the grids.
     */
    private static final String FULL_NUMBER = "full_number";
    /**
     * The four tab keys below are toggled as a group by visibleTab.
     */
    private static final String RETRIEVER_TAB = "retrievertab";
	private static final String FILTER_TAB = "filtertab";
	private static final String SORT_TAB = "sorttab";
    private static final String PARAM_TAB = "paramtab";
    
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 取数字段:EntryGrid
		EntryGrid retrieverEntries = (EntryGrid) this.getView().getControl(RETRIEVER_ENTRIES);
		// Double clicks on these three grids reach cellDoubleClick. Single clicks go to cellClick,
		// which does nothing.
		retrieverEntries.addCellClickListener(this);
		// 筛选条件：EntryGrid
		EntryGrid filterEntries = (EntryGrid) this.getView().getControl("filter_entries");
		filterEntries.addCellClickListener(this);
		// 排序字段：EntryGrid
		EntryGrid sortEntries = (EntryGrid) this.getView().getControl(SORT_ENTRIES);
		sortEntries.addCellClickListener(this);
		// Clicks on these keys arrive in click. btnok is also seen as an operation in
		// afterDoOperation.
		this.addClickListeners("filter_value", "param_value", "wait_for_premise", "wait_for_on_failed", "btnok","view_meta");
	}

	/**
	 * 数据绑定事件
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// This flag, read from the opening parameters, selects editing mode or the read-only view
		// for the whole form.
		boolean editable = D.x(params.get("editable"));
		if(editable){
			long flowId = D.l(params.get("flow"));
			// If the flow id no longer exists, both combos stay without items and only the saved
			// grid rows below are loaded.
			if(QueryServiceHelper.exists("isc_service_flow", flowId)){
				DynamicObject flow = this.getFlowPropertyData(flowId);
				// loadDataSchema may also switch tabs for a previously chosen object.
				// loadAssignmentVar then fills the variable combo from the same flow data.
				this.loadDataSchema(flow, (Map<String, Object>) params.get("data_schema"));
				this.loadAssignmentVar(flow, (Map<String, Object>) params.get("assignment_var"));
			}
		}else {
			//查看状态，不可编辑
			this.getView().setStatus(OperationStatus.VIEW);
			// The toolbars and the OK button are hidden, so grids cannot be edited and nothing is
			// saved in view mode.
			this.getView().setVisible(Boolean.FALSE,
					"advcontoolbarap2",
					"advcontoolbarap",
					"advcontoolbarap1",
					"advcontoolbarap3",
					"btnok");
			this.viewDataRetriever(params);
		}
		// Runs in both modes after the combos have their values, so the saved rows come from
		// params whatever the flow's current state.
		this.loadParams(params);
		this.getModel().setValue("title", params.get("title"));
		this.getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		this.getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		this.getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
		this.getModel().setValue("resultismap", D.x(params.get("resultismap")));
		// Marks the loaded values as unchanged so that the form starts without pending edits.
		this.getModel().setDataChanged(false);
	}
	
	/**
	 * 查看状态,取数组件的加载方式
	 * @param params
	 */
	private void viewDataRetriever(Map<String, Object> params) {
		//取数对象
		this.viewCombo(params, "data_schema");
		//查看状态取数组件,取数对象的展示tab页处理
		Map<String, Object> dataSchema = (Map<String, Object>)params.get("data_schema");
		if(dataSchema != null){
			// A type stored by getReturnData is used directly. Without one, it is looked up from
			// the metadata record by id, and a missing record gives null and leaves the tabs as
			// they are.
			String metaTypeStr = D.s(dataSchema.get("type"));
			if(metaTypeStr == null) {
				metaTypeStr = getMetaType((dataSchema.get("id")));
			}
			this.visibleTab(metaTypeStr);
		}
		//赋值变量
		this.viewCombo(params, ASSIGNMENT_VAR);
	}
	
	/**
	 * 按所选资源的元数据类型控制tab页展示
	 * @param dataSchema
	 * @param flow
	 * @param var
	 */
	private void getMetaSchema(Map<String, Object> dataSchema, DynamicObject flow, String var){
		// Only the first resource whose alias equals dataSchema.get(var) is used. With no match,
		// tab visibility stays unchanged.
		DynamicObjectCollection resouces = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resouce : resouces) {
			if(dataSchema.get(var).equals(resouce.get("res_alias"))) {
				// The type comes from the metadata record referenced by the resource, not from the
				// map passed in.
				String metaTypeStr = getMetaType((resouce.getDynamicObject("res_ref").get("id")));
				this.visibleTab(metaTypeStr);
				break;
			}
		}
	}
	
	/**
	 * combo下拉框数据展示
	 * @param params
	 * @param control
	 */
	private void viewCombo(Map<String, Object> params, String control) {
		//通过名称vars赋值combo下拉框
    	Map<String, Object> res = (Map<String, Object>)params.get(control);
    	// var is the alias used as the combo value. name is the display title used for the
    	// caption.
    	String name = D.s(res.get("var"));
    	String title = D.s(res.get("name"));
		//展示赋值变量数据
    	ComboEdit comboRes = (ComboEdit)this.getView().getControl(control);
		ComboItem itemRes = new ComboItem();
		itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
		itemRes.setValue(name);
		// Only this one item is offered, so in view mode the combo can show but not change the
		// saved choice.
		comboRes.setComboItems(Collections.singletonList(itemRes));
		this.getModel().setValue(control, name);
	}
	
	/**
	 * 页面数据加载 
	 * @param params
	 */
	private void loadParams(Map<String, Object> params) {
		// Each of the four blocks below rebuilds one grid from a list of row maps kept under the
		// grid's own key. A missing or empty list leaves that grid untouched.
		List<Map<String, Object>> array = (List<Map<String, Object>>)params.get(RETRIEVER_ENTRIES);
		if(!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity(RETRIEVER_ENTRIES);
			// The rows are cleared before adding, so saved rows replace the model's rows instead
			// of being appended.
			collection.clear();
			// seq is renumbered from 1 in list order. For example, three maps get seq 1, 2 and 3
			// whatever seq they carried.
			int i = 1;
			for (Map<String, Object> map : array) {
				DynamicObject entry = collection.addNew();
				entry.set("seq", i);
				entry.set(READER_FIELD, map.get(READER_FIELD));
				entry.set(READER_FIELD_LABEL, map.get(READER_FIELD_LABEL));
				entry.set(READER_FIELD_TYPE, map.get(READER_FIELD_TYPE));
				i++;
			}
			// Without this refresh the client would not show rows added directly to the entity
			// collection.
			this.getView().updateView(RETRIEVER_ENTRIES);
		}
		
		// Filter rows carry brackets, column, comparison, expression or constant value, and link,
		// copied field by field.
		array = (List<Map<String, Object>>)params.get("filter_entries");
		if(!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity("filter_entries");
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
			this.getView().updateView("filter_entries");
		}
		
		array = (List<Map<String, Object>>)params.get(SORT_ENTRIES);
		if(!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity(SORT_ENTRIES);
			collection.clear();
			int i = 1;
			for (Map<String, Object> map : array) {
				DynamicObject entry = collection.addNew();
				entry.set("seq", i);
				entry.set(SORT_FIELD, map.get(SORT_FIELD));
				entry.set(SORT_FIELD_LABEL, map.get(SORT_FIELD_LABEL));
				entry.set(SORT_MODE, map.get(SORT_MODE));
				i++;
			}
			this.getView().updateView(SORT_ENTRIES);
		}
		
		// Parameter rows hold a variable value and a fixed value. getValidators later requires at
		// least one of them.
		array = (List<Map<String, Object>>)params.get(PARAM_ENTRIES);
		if(!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity(PARAM_ENTRIES);
			collection.clear();
			int i = 1;
			for (Map<String, Object> map : array) {
				DynamicObject entry = collection.addNew();
				entry.set("seq", i);
				entry.set(PARAM_NAME, map.get(PARAM_NAME));
				entry.set(PARAM_TITLE, map.get(PARAM_TITLE));
				entry.set(PARAM_TYPE, map.get(PARAM_TYPE));
				entry.set(PARAM_VALUE, map.get(PARAM_VALUE));
				entry.set(PARAM_VALUE_FIXED, map.get(PARAM_VALUE_FIXED));
				i++;
			}
			this.getView().updateView(PARAM_ENTRIES);
		}
	}
	
	/**
	 * 加载元数据数据对象
	 * @param flow
	 * @param select
	 */
	private void loadDataSchema(DynamicObject flow, Map<String, Object> select){
		//获取服务流中的资源
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		// Keeps the earlier selection only if its var still matches one of the listed aliases.
		Map<String, Object> existed = null;
		List<ComboItem> items = new ArrayList<ComboItem>(resources.size());
		for (DynamicObject resource : resources){
			// Only resources of the metadata-schema category become choices. Other resource kinds
			// are skipped.
			if(!"isc_metadata_schema".equals(D.s(resource.get("res_category"))))continue;
			String resAlias = D.s(resource.get("res_alias"));
			String resName = D.s(resource.get("res_ref.name"));
			ComboItem item = new ComboItem();
			// Util.getVarOrResName receives the referenced name and the alias to build the
			// caption.
			item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
			item.setValue(resAlias);
			items.add(item);
			//检查是否选取过数据对象
			if(select != null && resAlias.equals(select.get("var")))existed = select;
		}
		ComboEdit combo = (ComboEdit) this.getView().getControl("data_schema");
		combo.setComboItems(items);
		// If the saved alias is no longer among the resources, the field is set to null. For
		// example, a saved var "src" with aliases "a" and "b" gives an empty combo.
		this.getModel().setValue("data_schema", existed == null?null:existed.get("var"));
		//已选取数对象时按其类型展示tab页
		if(existed != null) {
			// Tabs are switched only when an earlier choice survived. A new or empty form keeps
			// its default tab layout.
			this.getMetaSchema(existed, flow, "var");
		}
	}

	/**
	 * 加载赋值变量
	 * @param flow
	 * @param select
	 */
	private void loadAssignmentVar(DynamicObject flow, Map<String, Object> select){
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		Map<String, Object> existed = null;
		List<ComboItem> items = new ArrayList<ComboItem>(variables.size());
		for (DynamicObject variable : variables){
			// Variables are filtered by the same category as resources, so only variables typed by
			// integration objects can receive the result.
			if(!"isc_metadata_schema".equals(variable.get("var_category")))continue;
			String varName = variable.getString("var_name");
			String varDesc = variable.getString("var_desc");
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			item.setValue(varName);
			items.add(item);
			// A saved choice counts only if the variable still exists under the same name.
			if(select != null && varName.equals(select.get("var")))existed = select;
		}
		ComboEdit combo = (ComboEdit) this.getView().getControl(ASSIGNMENT_VAR);
		combo.setComboItems(items);
		this.getModel().setValue(ASSIGNMENT_VAR, existed == null?null:existed.get("var"));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Changing the source object makes every earlier choice made against it stale.
		if("data_schema".equals(propName)) {
			//取数对象
			this.getModel().setValue(ASSIGNMENT_VAR, null);
			// All four grids are emptied and refreshed, because their field paths belonged to the
			// old object.
			this.getModel().getDataEntity(true).getDynamicObjectCollection(RETRIEVER_ENTRIES).clear();
			this.getView().updateView(RETRIEVER_ENTRIES);
			this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_entries").clear();
			this.getView().updateView("filter_entries");
			this.getModel().getDataEntity(true).getDynamicObjectCollection(SORT_ENTRIES).clear();
			this.getView().updateView(SORT_ENTRIES);
			this.getModel().getDataEntity(true).getDynamicObjectCollection(PARAM_ENTRIES).clear();
			this.getView().updateView(PARAM_ENTRIES);
			String selectedSchema = D.s(this.getModel().getValue("data_schema"));
			// With a value, the type comes from the metadata record referenced by the alias.
			// Clearing the combo gives null, and visibleTab then leaves the tabs as they are.
			String metaTypeStr= selectedSchema == null ? null : getMetaType(getSelectedSchema(selectedSchema).get("id"));
			this.visibleTab(metaTypeStr);
		}
	}
	
	/**
	 * 不同取数类型，tab展示
	 * @param metaTypeStr
	 */
	private void visibleTab(String metaTypeStr){
		// A null type, from an empty selection or a missing record, keeps the current tabs.
		if(metaTypeStr == null) {
			return;
		}
		// MetaType.valueOf throws IllegalArgumentException for any string that names no constant.
		MetaType metaType = MetaType.valueOf(metaTypeStr);
		Tab tab = this.getView().getControl("tabap");
		switch (metaType) {
			// 表、视图、实体
			case TABLE:
			case VIEW:
			case ENTITY:
				// 展示字段、取数条件
				this.getView().setVisible(Boolean.FALSE, PARAM_TAB);
				// Table, view and entity sources read named fields, so the field, filter and sort
				// tabs are shown and the parameter tab is hidden.
				this.getView().setVisible(Boolean.TRUE, RETRIEVER_TAB, FILTER_TAB, SORT_TAB);
				tab.activeTab(RETRIEVER_TAB);
				break;
			// 查询实体
			case QUERY:
				// 参数取值
				this.getView().setVisible(Boolean.FALSE, RETRIEVER_TAB, FILTER_TAB, SORT_TAB);
				// Query sources take parameters only, so the field, filter and sort tabs are
				// hidden and the parameter tab is opened.
				this.getView().setVisible(Boolean.TRUE, PARAM_TAB);
				tab.activeTab(PARAM_TAB);
				break;
			// For other types only a tip appears, and the tabs keep their last state.
			default:
				this.getView().showTipNotification(ResManager.loadKDString("源集成对象不支持结构、服务和枚举类型", "DataRetrieverEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				break;
		}
	}
	
	
	
	/**
	 * 数据选取逻辑
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// This check runs before every operation branch, btnok included, so nothing proceeds
		// without a source object.
		String dataSchema = D.s(this.getModel().getValue("data_schema"));
		if(dataSchema == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。", "DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		if(BATCH_RETRIEVER_ENTRIES.equals(operateKey)){
        	// An id of 0 is treated as no selection, as when the alias no longer matches any
        	// resource.
        	long metaId = D.l(this.getSelectedSchema(dataSchema).get("id"));
        	if(metaId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。", "DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        		return;
        	}
        	//批量添加字段
    		Map<String, Object> param = new HashMap<>(2);
    		// batch_add and the metadata id tell the property tree what to show. The chosen list
    		// returns to closedCallBack under BATCH_RETRIEVER_ENTRIES.
    		param.put("operation", "batch_add");
    		param.put("id", metaId);
    		FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性", "DataRetrieverEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
    				param, BATCH_RETRIEVER_ENTRIES);
		}else if(AUTOFIL_RETRIEVER_ENTRIES.equals(operateKey)){
			// Autofill only asks here. The fill runs in confirmCallBack when the answer comes back
			// under this callback id.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(AUTOFIL_RETRIEVER_ENTRIES, this);
			getView().showConfirm(ResManager.loadKDString("自动填充会清除已有字段，是否确认执行？", "DataRetrieverEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if("btnok".equals(operateKey)) {
			// In view mode OK closes the form without validation or return data.
			if(!D.x(this.getView().getFormShowParameter().getCustomParams().get("editable"))) {
				this.getView().close();
				return;
			}
			// In editing mode the outcome is handed to the inherited result check.
			this.checkOpResultAndShowTipsMsg(args);
		}
	}

	/**
	 * 控件点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// The event source is assumed to be a Control, whose key selects the branch.
		String key = ((Control) src).getKey();
		//查看状态控制
    	boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
		if(VIEW_META.equals(key)) {
			// 查看所选集成对象
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			// In view mode the id comes from the saved data_schema map. In editing mode
			// checkBeforeShowView resolves it from the combo alias.
			if(!D.x(params.get("editable"))) {
                Map<String, Object> dataSchemaMap = (Map<String, Object>)params.get("data_schema");
				if(dataSchemaMap == null){
					this.getView().showErrorNotification(ResManager.loadKDString("集成对象为空。", "DataRetrieverEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
                // Opens the metadata record read-only.
                FormOpener.showView(this, "isc_metadata_schema", dataSchemaMap.get("id"));
			}else {
                this.checkBeforeShowView("data_schema", ResManager.loadKDString("请选择源集成对象。", "DataRetrieverEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
            }
		} else if(Arrays.asList("filter_value", "param_value").contains(key)) {
			// filter_value and param_value share one variable selector. The key travels with it so
			// that closedCallBack writes the result back into the same field.
			Map<String, Object> param = new HashMap<>();
			param.put("flow_id", this.getView().getFormShowParameter().getCustomParam("flow"));
			param.put("key", key);
        	EditorUtil.variableSelectorAddNewFlowProp(this, param);
			// The action id get_property routes the selector result to the first branch of
			// closedCallBack.
			FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "DataRetrieverEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), 
        			param, "get_property");
        } else if (editable &&("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))){
        	// Script editors for the premise and failure waits open only in editing mode.
        	ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
        }
	}

	/**
	 * 校验是否支持查看
	 * @param dataSchema
	 * @param s 提示信息
	 * @return
	 */
	public boolean checkBeforeShowView(String dataSchema, String s) {
		// Returns false after opening the view when the field has a value, and true after showing
		// message s when it is empty.
		String value = D.s(this.getModel().getValue(dataSchema));
		if(value != null && !value.isEmpty()){
        	// The alias is turned into the metadata id through the flow's resources.
        	String dsId = D.s(this.getSelectedSchema(value).get("id"));
            FormOpener.showView(this, "isc_metadata_schema", dsId);
            return false;
        }
		this.getView().showMessage(s);
		return true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only an explicit No aborts. Any other result goes on to the autofill.
        if (result == MessageBoxResult.No) {
            return;
        }
        if (AUTOFIL_RETRIEVER_ENTRIES.equals(messageBoxClosedEvent.getCallBackId())) {
	    	// The id is resolved again from the current combo value, because it may have changed
	    	// since the prompt was shown.
	    	long metaId = D.l(this.getSelectedSchema(D.s(this.getModel().getValue("data_schema"))).get("id"));
	    	if(metaId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。", "DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
	    		return;
	    	}
	    	// Any failure during the fill, such as an unresolved nested schema from getSchema, is
	    	// shown as an error notification.
	    	try {
		    	//获取字段，自动生成明细
		    	this.autoFillFields(metaId, true);
	    	} catch (Exception e) {
				this.getView().showErrorNotification(e.getMessage());
			}
        }
	}
	
	/**
	 * 自动填充选中字段
	 * @param metaId
	 * @param isOverride
	 */
	private void autoFillFields(long metaId, boolean isOverride) {
		DynamicObjectCollection retrieverEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(RETRIEVER_ENTRIES);
    	// Override mode empties the grid first, so every field is added afresh. Otherwise
    	// initEntries skips paths that are already present.
    	if(isOverride){
			retrieverEntries.clear();
		}
    	//字典表找到对应的元数据，获取字段
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		// Top-level fields get an empty prefix, and nested entry properties are returned for
		// recursion.
		List<DynamicObject> entryList = this.initEntries(isOverride, retrieverEntries, 
				meta, "");
		// group_id limits the nested schema lookups in getSchema to the same group as the root
		// object.
		long groupId = meta.getLong("group_id");
		this.loopChildEntry(isOverride, retrieverEntries, groupId, 
				entryList, "");
        // One refresh after the whole recursive fill shows all the added rows.
        this.getView().updateView(RETRIEVER_ENTRIES);
	}


	/**
	 * Depth-first walk: each nested entry's schema adds its plain fields and returns its own
	 * nested entries, until a level has none.
	 */
	private void loopChildEntry(boolean isOverride, DynamicObjectCollection retrieverEntries, long groupId,
			List<DynamicObject> entryList, String parentPrefix) {
		for (DynamicObject entry : entryList) {
        	//递归遍历所有明细，增加前缀
			String prefix = parentPrefix + entry.getString(PROP_NAME) + ".";
			// Resolves the schema referenced by the entry property. getSchema throws when zero or
			// several records match.
			DynamicObject entryMeta = this.getSchema(entry, groupId);
			// The prefix grows with each level. For example, entry "items" gives "items.", a
			// nested entry "lines" gives "items.lines.", and a field "qty" there is stored as
			// "items.lines.qty".
			List<DynamicObject> childEntryList = this.initEntries(isOverride, retrieverEntries, 
					entryMeta, prefix);
			this.loopChildEntry(isOverride, retrieverEntries, groupId, 
					childEntryList, prefix);
		}
	}

	private List<DynamicObject> initEntries(boolean isOverride, DynamicObjectCollection retrieverEntries,
			DynamicObject entryMeta, String prefix) {
		// Reads the property rows of the given schema level.
		DynamicObjectCollection entryProperties = entryMeta.getDynamicObjectCollection(PROP_ENTRYENTITY);
		List<DynamicObject> entryList = new ArrayList<>(10);
		for (DynamicObject item : entryProperties){
			//已经添加的不再添加，如果是附件类型不支持
			if(isOverride || !this.hasField(retrieverEntries, prefix + item.getString(PROP_NAME), READER_FIELD)){
				//排除附件类型（不支持拆分）
				if("bd_attachment".equalsIgnoreCase(item.getString("data_schema"))||"bos_attachment".equalsIgnoreCase(item.getString("data_schema"))){
					// Properties referring to bd_attachment or bos_attachment are left out
					// entirely, neither added nor recursed into.
					continue;
				}
				String dataType = item.getString(DATA_TYPE);
				// Entry-collection properties are not rows themselves. They are returned so that
				// the caller can descend into them.
				if(TYPE_ENTRIES.equals(dataType)){
					entryList.add(item);
				}else {
					// A plain property becomes one row holding its full dotted path, its label and
					// its data type.
					DynamicObject entry = retrieverEntries.addNew();
					entry.set(READER_FIELD, prefix + item.get(PROP_NAME));
					entry.set(READER_FIELD_LABEL, item.get(PROP_LABEL));
					entry.set(READER_FIELD_TYPE, item.get(DATA_TYPE));
				}
			}
		}
		// Contains only the nested entry properties of this level, in property order.
		return entryList;
	}
	
	/**
	 * 从对象中获取属性数据元
	 * @param entryProp
	 * @param groupId 
	 * @return
	 */
	private DynamicObject getSchema(DynamicObject entryProp, long groupId){
		String name = entryProp.getString(PROP_NAME);
		String number = entryProp.getString("data_schema");
		// Schemas are matched by number within the given group, so equal numbers in other groups
		// do not count.
		QFilter filter = new QFilter("number", "=", number).and(new QFilter("group", "=", groupId));
		DynamicObjectCollection schemas = QueryServiceHelper.query("isc_metadata_schema", "id", new QFilter[]{filter});
		// Exactly one match is required. Zero or several matches raise IscBizException naming the
		// property and the number.
		if(schemas.size() == 1){
			// The full schema, with its property rows, is loaded through MetaDataSchema.get by id.
			return MetaDataSchema.get(D.l(schemas.get(0).get("id")));
		}
		throw new IscBizException(String.format(ResManager.loadKDString("分录属性（%1$s）引用的编码是（%2$s）的元数据未找到或找到多个。", "DataRetrieverEditorFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]), name, number));
	}
	
    /**
     * Linear scan with exact string equality on one column, so each call costs one pass over all
     * rows.
     */
    private boolean hasField(DynamicObjectCollection entries, String field, String fieldColumn){
    	for (DynamicObject item : entries){
    		if(field.equals(item.getString(fieldColumn)))return true;
    	}
    	return false;
    }

	
	/**
	 * 获取回填数据
	 */
	@Override
	public Map<String, Object> getReturnData() {
    	// The values are written into the map returned by getCustomParams, and that map is
    	// returned. Keys not set here keep their incoming values.
    	Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    	// 取数获取制定的数据展示
		String dataSchema = D.s(this.getModel().getValue("data_schema"));
        // With no source chosen, any incoming data_schema entry stays in the map unchanged.
        if (null != dataSchema) {
            Map<String, Object> dataSchemaMap = this.getSelectedSchema(dataSchema);
            String metaType = getMetaType((dataSchemaMap.get("id")));
            // Storing the type lets viewDataRetriever choose tabs later without looking up the
            // metadata again.
            dataSchemaMap.put("type", metaType);
            params.put("data_schema", dataSchemaMap);
        }
    	// 取数名称
        String title = D.s(this.getModel().getValue("title"));
        String assignmentVar = D.s(this.getModel().getValue(ASSIGNMENT_VAR));
        if (null != assignmentVar) {
            // The variable is stored as a map with id, name and var, resolved from the flow's
            // variables.
            Map<String, Object> assignmentVarMap = this.getSelectedVar(assignmentVar);
            params.put("assignment_var", assignmentVarMap);
        }
        // 取数字段：EntryGrid
		DynamicObjectCollection retrieverEntries = this.getModel().getEntryEntity(RETRIEVER_ENTRIES);
		// 筛选条件：EntryGrid
		DynamicObjectCollection filterEntries = this.getModel().getEntryEntity("filter_entries");
		// 排序字段：EntryGrid
		DynamicObjectCollection sortEntries = this.getModel().getEntryEntity(SORT_ENTRIES);
		// 参数取值
		DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(PARAM_ENTRIES);
        params.put("title", title);
		// Each grid is converted to a list of row maps, the same shape that loadParams reads back
		// in.
		params.put(RETRIEVER_ENTRIES, DynamicObjectUtil.objectCollection2List(retrieverEntries));
        params.put("filter_entries", DynamicObjectUtil.objectCollection2List(filterEntries));
        params.put(SORT_ENTRIES, DynamicObjectUtil.objectCollection2List(sortEntries));
        params.put(PARAM_ENTRIES, DynamicObjectUtil.objectCollection2List(paramEntries));
        params.put("save_state_on_success", this.getModel().getValue("save_state_on_success"));
        params.put("wait_for_on_failed", this.getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", this.getModel().getValue("wait_for_premise"));
		//将返回结果转换成Map形式
		params.put("resultismap", this.getModel().getValue("resultismap"));
		return params;
	}
	
	/**
	 *   保存校验
	 * @param evt 操作事件
	 * @return 校验结果
	 */
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
    	// All rules are checked and every error is collected, instead of stopping at the first
    	// one.
    	CheckResult checkResult = new CheckResult();
    	String title = D.s(this.getModel().getValue("title"));
    	if(StringUtil.isEmpty(title)) {
    		checkResult.addErrorInfo("title", ResManager.loadKDString("标题不能为空。", "DataRetrieverEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
    	}
    	String dataSchema = D.s(this.getModel().getValue("data_schema"));
    	if(StringUtil.isEmpty(dataSchema)) {
    		checkResult.addErrorInfo("data_schema", ResManager.loadKDString("源集成对象不能为空。", "DataRetrieverEditorFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
    	}
    	String assignmentVar = D.s(this.getModel().getValue(ASSIGNMENT_VAR));
    	if(StringUtil.isEmpty(assignmentVar)) {
    		checkResult.addErrorInfo(ASSIGNMENT_VAR, ResManager.loadKDString("赋值变量不能为空。", "DataRetrieverEditorFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
    	}else {
			//获取赋值变量的元数据类型
			Map<String, Object> assignmentVarMap = this.getSelectedVar(assignmentVar);
			//获取取数的数据类型
			if(null != dataSchema) {
				Map<String, Object> dataSchemaMap = this.getSelectedSchema(dataSchema);
				// The source object and the target variable must refer to the same metadata id.
				// For example, an alias resolving to id 100 with a variable typed 200 gives a
				// mismatch error.
				if(!dataSchemaMap.get("id").equals(assignmentVarMap.get("id"))) {
					checkResult.addErrorInfo("id", ResManager.loadKDString("源集成对象和赋值变量不匹配。", "DataRetrieverEditorFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
				}
			}
		}
    	//取数设置集合
		if(null != dataSchema) {
			Map<String, Object> dataSchemaMap = this.getSelectedSchema(dataSchema);
			DynamicObjectCollection retrieverEntriesMC = this.getModel().getEntryEntity(RETRIEVER_ENTRIES);
			String metaType = getMetaType((dataSchemaMap.get("id")));
			dataSchemaMap.put("type", metaType);
			// Entity, table and view sources need at least one read field. Query sources may have
			// none, since they use parameters.
			if(Arrays.asList(MetaType.ENTITY.name(),MetaType.TABLE.name(), MetaType.VIEW.name()).contains(metaType) && CollectionUtils.isEmpty(retrieverEntriesMC)) {
				checkResult.addErrorInfo("MetaType", ResManager.loadKDString("取数设置不能为空。", "DataRetrieverEditorFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
			}
			// Every read-field row must have a path, whatever the source type.
			for (DynamicObject entry : retrieverEntriesMC) {
				String field = entry.getString(READER_FIELD);
				if(StringUtil.isEmpty(field)) {
					checkResult.addErrorInfo(READER_FIELD, ResManager.loadKDString("取数字段存在空值。", "DataRetrieverEditorFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]));
				}
			}
		}
    	//筛选条件
		DynamicObjectCollection filterEntries = this.getModel().getEntryEntity("filter_entries");
		for (DynamicObject entry : filterEntries) {
			String filterField = entry.getString("filter_column");
			if(StringUtil.isEmpty(filterField)) {
				checkResult.addErrorInfo("filter_column", ResManager.loadKDString("条件字段存在空值。", "DataRetrieverEditorFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]));
			}
			//比较运算符不为判空时，表达式和常量不能都为空
			if(!Arrays.asList("IS_NULL", "IS_NOT_NULL").contains(entry.getString("filter_compare"))) {
				if(StringUtil.isEmpty(entry.getString("filter_value")) && StringUtil.isEmpty(entry.getString("filter_value_fixed"))) {
					checkResult.addErrorInfo("filter_compare", String.format(ResManager.loadKDString("条件字段 %s 表达式和常量不能都为空。", "DataRetrieverEditorFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]), filterField));
				}
			}
		}
    	//排序字段
		DynamicObjectCollection sortEntries = this.getModel().getEntryEntity(SORT_ENTRIES);
		for (DynamicObject entry : sortEntries) {
			if(StringUtil.isEmpty(entry.getString(SORT_FIELD))) {
				checkResult.addErrorInfo(SORT_ENTRIES, ResManager.loadKDString("排序字段存在空值。", "DataRetrieverEditorFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
    	//参数取值
		DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(PARAM_ENTRIES);
		for (DynamicObject entry : paramEntries) {
			String paramName = entry.getString(PARAM_NAME);
			if(StringUtil.isEmpty(paramName)) {
				checkResult.addErrorInfo(PARAM_NAME, ResManager.loadKDString("参数名称存在空值。", "DataRetrieverEditorFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));
			}
			// A parameter needs either a variable value or a fixed value. Both being empty is an
			// error.
			if(StringUtil.isEmpty(entry.getString(PARAM_VALUE)) && StringUtil.isEmpty(entry.getString(PARAM_VALUE_FIXED))) {
				checkResult.addErrorInfo(PARAM_VALUE, String.format(ResManager.loadKDString("参数名称 %s 参数值变量和固定参数值不能都为空。", "DataRetrieverEditorFormPlugin_28", "isc-iscb-platform-formplugin", new Object[0]), paramName));
			}
		}
    	//获取前端验证结果
    	OperationResult operationResult = evt.getOperationResult();
    	// Errors already reported by the operation itself are added to this form's own checks.
    	if (!operationResult.isSuccess()) {
    		checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
    	}
		return checkResult;
	}
	

	/**
	 * 通过资源别名获取选取的集成对象
	 * @param varName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getSelectedSchema(String varName) {
		// The flow is loaded again on each call, so the lookup reflects the flow's current
		// resources.
		long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = this.getFlowPropertyData(flowId);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject res : resources) {
			if(!"isc_metadata_schema".equals(D.s(res.get("res_category"))))continue;
			// Only metadata-schema resources are searched, and the first alias match wins.
			if(varName.equals(D.s(res.get("res_alias")))){
				Map<String, Object> map = new HashMap<String, Object>(3);
				map.put("id", res.get("res_ref.id"));
				// The name is taken from the zh_CN value of the referenced record's name.
				map.put("name", res.get("res_ref.name.zh_CN"));
				map.put("var", varName);
				return map;
			}
		}
		// An empty map means no match, so callers reading "id" get null.
		return Collections.emptyMap();
	}

	/**
	 * 通过变量名获取变量的类型对象，区别于取数对象
	 * @param varName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getSelectedVar(String varName) {
		long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = this.getFlowPropertyData(flowId);
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for (DynamicObject var : variables) {
			if(!"isc_metadata_schema".equals(var.get("var_category")))continue;
			if(varName.equals(D.s(var.get("var_name")))){
				Map<String, Object> map = new HashMap<String, Object>(3);
				// The variable's type id is the value getValidators compares with the source
				// object's id.
				map.put("id", var.get("var_type.id"));
				map.put("name", var.get("var_type.name.zh_CN"));
				map.put("var", varName);
				return map;
			}
		}
		// An empty map means no matching variable.
		return Collections.emptyMap();
	}

	/**
	 * 单元格单击事件
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
	}


	/**
	 * 单元格双击事件
	 */
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
    	// In view mode double clicks open no pickers.
    	boolean editable = D.x(this.getView().getFormShowParameter().getCustomParams().get("editable"));
    	if(!editable) {
    		return;
    	}
		String fieldKey = evt.getFieldKey();
		// Only the read-field, filter-column and sort-field cells open pickers. Other cells are
		// ignored.
		if (!Arrays.asList(READER_FIELD, "filter_column", SORT_FIELD).contains(fieldKey)) {
			return;
		}
		String varName = D.s(this.getModel().getValue("data_schema"));
		if (StringUtil.isEmpty(varName)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。", "DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		// A 0 id means the alias no longer resolves to a resource.
		long metaId = D.l(getSelectedSchema(varName).get("id"));
		if (metaId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。", "DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		if (READER_FIELD.equals(fieldKey)) {
			Map<String, Object> param = new HashMap<>(3);
			param.put("id", metaId);
			// $row tells the selector which row was clicked. The result returns under action
			// READER_FIELD to BatchSelectorsUtil.
			param.put("$type", fieldKey);
			param.put("$row", evt.getRow());
			FormOpener.showForm(this, "isc_sf_field_slected", ResManager.loadKDString("选择元数据属性", "DataRetrieverEditorFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]), param,
					READER_FIELD);
		} else if ("filter_column".equals(fieldKey)) {
			Map<String, Object> param = new HashMap<>(2);
			param.put("id", metaId);
			param.put("$row", evt.getRow());
			// Multi-language nodes are not expanded in the filter picker.
			param.put("notExpandMultiLangNode", true);
			// EntryFilterUtil.showFormByConnType receives the metadata id, and the result returns
			// under action filter_column.
			EntryFilterUtil.showFormByConnType(this, metaId, param, "filter_column");
		} else if (SORT_FIELD.equals(fieldKey)) {
			Map<String, Object> param = new HashMap<>(2);
			param.put("id", metaId);
			// $row comes back in the result, so setReturnValues updates the row that was clicked.
			param.put("$row", evt.getRow());
			FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "DataRetrieverEditorFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]), param,
					SORT_FIELD);
		}
	}
	
	/**
	 * 获取当前取数类型
	 * @param dataSchemaId
	 * @return
	 */
	private String getMetaType(Object dataSchemaId) {
		// Returns null when no metadata record has this id, which callers treat as having no type.
		if (QueryServiceHelper.exists("isc_metadata_schema", dataSchemaId)) {
			  // Only the type field is loaded, since nothing else is needed.
			  DynamicObject meta = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema", "type");
			  return meta.getString("type");
		  }
		return null;
	}
	
	/**
	 * 弹框关闭后事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A closed picker that returns nothing, such as one that was cancelled, changes nothing.
		if(returnData == null) return;
		
		if ("get_property".equals(action)) {
			if (returnData instanceof Map) {
				String key = D.s(((Map<?,?>)returnData).get("key"));
				String value  = D.s(((Map<?,?>)returnData).get(FULL_NUMBER));
				// key names the field that opened the selector, filter_value or param_value, so
				// the chosen path goes back into that field.
				this.getModel().setValue(key, value);
			}
		} else if (Arrays.asList("filter_column", SORT_FIELD, BATCH_RETRIEVER_ENTRIES).contains(action)) {
			if (returnData instanceof Map) {
				 this.setReturnValues(action, (Map<String,Object>) returnData);
			 }else {
				 this.setReturnListValues(action, (List<Map<String,Object>>) returnData);
			 }
		} else if (READER_FIELD.equals(action)) {
			// Read-field selections are written into the grid by BatchSelectorsUtil using these
			// three columns.
			BatchSelectorsUtil.setReturnListValues(this.getView(), (Map<String,Object>) returnData, RETRIEVER_ENTRIES, 
					READER_FIELD, READER_FIELD_LABEL, READER_FIELD_TYPE);
		} else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), action);
		}
	}
	
    /**
     * 多个值的回调
     * @param action
     * @param returnData
     */
	private void setReturnListValues(String action, List<Map<String, Object>> returnData) {
		// Only the batch action produces list results that are handled here.
		if(!BATCH_RETRIEVER_ENTRIES.equals(action)) {
			return;
		}
		// 取数字段
        DynamicObjectCollection retrieverEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(RETRIEVER_ENTRIES);
		for (Map<String, Object> map : returnData) {
			String field = D.s(map.get(FULL_NUMBER));
			String dataType = D.s(map.get(DATA_TYPE));
			//明细，子属性不取数，数据已经添加的也不添加
			if (!dataType.contains(TYPE_ENTRIES) && !this.hasField(retrieverEntries, field, READER_FIELD)) {
				DynamicObject entry = retrieverEntries.addNew();
				entry.set(READER_FIELD, field);
				entry.set(READER_FIELD_LABEL, map.get("full_name"));
				entry.set(READER_FIELD_TYPE, dataType);
			}
		}
		this.getView().updateView(RETRIEVER_ENTRIES);
	}

	/**
	 * 单个值的回调
	 * @param action
	 * @param map
	 */
	private void setReturnValues(String action, Map<String, Object> map) {
		// $row echoes the index sent from cellDoubleClick. Without it nothing is written.
		Object row = map.get("$row");
		if (row != null) {
			int index = D.i(row);
			switch (action) {
			// 条件字段
			case "filter_column":
				// The column name is taken from the result map by EntryFilterUtil.getFilterColumn.
				String field = D.s(EntryFilterUtil.getFilterColumn(map));
				DynamicObject entry = this.getModel().getEntryRowEntity("filter_entries", index);
				entry.set("filter_column", field);
				entry.set("filter_label", map.get("name"));
        		this.getView().updateView("filter_entries");
				break;
			// 排序字段
			case SORT_FIELD:
				field = D.s(map.get("number"));
				// 检查是否已经存在
		    	if(this.hasField(this.getModel().getEntryEntity(SORT_ENTRIES), field, SORT_FIELD)) {
		    		this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：已存在。", "DataRetrieverEditorFormPlugin_30", "isc-iscb-platform-formplugin", new Object[0]), field));
		    		return;
		    	}
				entry = this.getModel().getEntryRowEntity(SORT_ENTRIES, index);
				entry.set(SORT_FIELD, field);
				entry.set(SORT_FIELD_LABEL, map.get("name"));
        		this.getView().updateView(SORT_ENTRIES);
				break;
			default:
				break;
			}
		}
	}

}
