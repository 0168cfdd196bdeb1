/*
 * Drives the edit form of a data-copy plan that maps records from a source metadata schema to a
 * target one. It re-derives entry rows when the form binds, reacts to field edits, opens picker
 * and script-editor forms and writes their results back, and validates the plan before save.
 * Control enters through platform events such as binding, propertyChanged,
 * beforeDoOperation/afterDoOperation, cell double clicks and closedCallBack. These lead into
 * helpers that read and change the model's entry collections. Pickers are opened with an action id
 * and answer through closedCallBack, which dispatches on that id, usually with a "$row" index
 * naming the row to update. Saving or modifying a plan whose triggers are enabled first goes
 * through a confirm dialog that disables the triggers and then invokes the operation again.
 */
package kd.isc.iscb.formplugin.dc;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.formplugin.dc.file.CommonPluginUtil;
import kd.isc.iscb.formplugin.dc.trigger.DataCopyTriggerListPlugin;
import kd.isc.iscb.formplugin.dc.trigger.TriggerPluginUtil;
import kd.isc.iscb.formplugin.mocktest.MockTestConst;
import kd.isc.iscb.formplugin.sf.ScriptNodeEditorFormPlugin;
import kd.isc.iscb.formplugin.util.AutoMappingUtil;
import kd.isc.iscb.formplugin.util.CssSetter;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.EntryFilterUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MessageBoxUtil;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.formplugin.util.SetFilterUtil;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.fn.ext.GetMetaSchemaDesc;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * Registers itself as the listener for F7 pickers, entry-grid row, cell and hyperlink clicks, and
 * model changes, so one instance handles every interaction on the form; the wiring happens in
 * registerListener.
 */
public class DataCopyFormPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener, CellClickListener,
        IDataModelChangeListener, MockTestConst, HyperLinkClickListener {
	/**
	 * Keys of model fields, entry collections, controls and callback action ids; the string value
	 * is what the platform matches, so renaming a value breaks the binding to the form layout.
	 */
	private static final String PARAM_TYPE = "param_type";
	private static final String PLUGIN_NAME = "plugin_name";
	private static final String REMARK = "remark";
	private static final String SRC_RETRIEVE_SCRIPT = "src_retrieve_script";
	private static final String TARGET_SCRIPT = "target_script";
	private static final String MAPPING_SCRIPT = "mapping_script";
	private static final String FIELD = "field";
	private static final String SCRIPT = "script";
	private static final String READER_SCRIPT = "reader_script";
	private static final String ENABLE = "enable";
	private static final String DATA_COPY = "data_copy";
	private static final String ISC_META_PROPERTIES = "isc_meta_properties";
	private static final String GET_SCRIPT = "get_script";
	private static final String GET_SORT = "get_sort";
	private static final String GET_RELATION = "get_relation";
	private static final String GET_FILTER = "get_filter";
	private static final String PARAM_LABEL = "param_label";
	private static final String PARAM_REMARK = "param_remark";
	private static final String PARAM_NUMBER = "param_number";
	private static final String PARAM_ENTRYENTITY = "param_entryentity";
	private static final String PARAMS_REMARK = "params_remark";
	private static final String PARAMS_DATA_TYPE = "params_data_type";
	private static final String PARAMS_LABEL = "params_label";
	private static final String PROP_ENTRYENTITY2 = "prop_entryentity";
	private static final String PROP_NAME = "prop_name";
	private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
	private static final String FILTER_VALUE_VAR = "filter_value_var";
	private static final String NUMBER = "number";
	private static final String SUPPORTS_FILE_COPY = "supports_file_copy";
	private static final String SORT_FIELD = "sort_field";
	private static final String DATA_TABLE_ID2 = "data_table_id";
	private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	private static final String REL_REF_TABLE = "ref_table";
	private static final String REL_ENTRY_TABLE = "entry_table";
	private static final String VALUE_CONVER_RULE = "value_conver_rule";
	private static final String TABLE_DATA_SOURCE = "table_data_source";
	private static final String DATA_TARGET_ID = "data_target_id";
	private static final String DB_LINK_ID = "dblink_id";
	private static final String ISC_DATA_SOURCE = "isc_data_source";
	private static final String DB_LINK = "dblink";
	private static final String DATA_SOURCE_ID = "data_source_id";
	private static final String IS_CUSTOMIZED = "is_customized";
	private static final String DISABLE_TRIGGER = "disable_trigger";
	private static final String ISC_META_PROPERTY_TREE = "isc_meta_property_tree";
	private static final String GET_PROPERTY = "get_property";
	/**
	 * Parameter key sent to the property-tree picker to say which side ("src" or "tar") is
	 * browsed; in data returned by the relation-field picker it holds the name of the row field to
	 * set.
	 */
	private static final String DATA_COPY_DIRECTION_TYPE = "$type";
	private static final String TARGET_SCHEMA_ID = "target_schema_id";
	private static final String TYPE_STRUCT = "STRUCT";
	private static final String SOURCE_SCHEMA_ID = "source_schema_id";
	private static final String SELECT_TAB = "select_tab";
	private static final String OPER_CREATE_MAP = "oper_create_map";
	private static final String PARAM_ENTRIES = "param_entries";
	private static final String TYPE_QUERY = "QUERY";
	/**
	 * Several private names ending in 2 hold the same strings as public constants further down
	 * (for example RELATION_ALIAS_2 and RELATION_ALIAS are both "relation_alias"), so either
	 * spelling addresses the same field.
	 */
	private static final String MASTER_TABLE_SOURCE2 = "master_table_source";
	private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private static final String SRC_DESC2 = "src_desc";
	private static final String TAR_DESC2 = "tar_desc";
	private static final String MAPPING_TAR_COLUMN2 = "mapping_tar_column";
	private static final String MASTER_REF_FIELD2 = "master_ref_field";
	private static final String MASTER_FIELD2 = "master_field";
	private static final String SORT_ENTRIES2 = "sort_entries";
	private static final String RELATION_MAPPING2 = "relation_mapping";
	private static final String FILTER_ENTRIES2 = "filter_entries";
	private static final String MAPPING_ENTRIES2 = "mapping_entries";
	private static final String PARAMS_NAME2 = "params_name";
	private static final String RELATION_ALIAS_2 = "relation_alias";
	public static final String TARGET_SCHEMA = "target_schema";
	public static final String SOURCE_SCHEMA = "source_schema";
	public static final String MASTER_TABLE = "master_table";
	public static final String DATA_TABLE = "data_table";
	public static final String RELATION_ALIAS = "relation_alias";
	public static final String PARAMS_NAME = "params_name";
	public static final String MAPPING_ENTRIES = "mapping_entries";
	public static final String FILTER_ENTRIES = "filter_entries";
	public static final String RELATION_MAPPING = "relation_mapping";
	public static final String SORT_ENTRIES = "sort_entries";
	public static final String MASTER_FIELD = "master_field";
	public static final String MASTER_REF_FIELD = "master_ref_field";
	public static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
	public static final String MAPPING_SRC_COLUMN = "mapping_src_column";
	public static final String CANDIDATE_KEY = "candidate_key";
	public static final String WRITE_BACK_RULE = "write_back_rule";
	public static final String TAR_DESC = "tar_desc";
	public static final String SRC_DESC = "src_desc";
	public static final String FILTER_COLUMN = "filter_column";
	public static final String FILTER_LABEL = "filter_label";
	public static final String RELATION_TYPE = "relation_type";
	public static final String BATCH_ADD = "batch_add";
	private static final String FUNCTION_ENTRY = "function_entryentity";
	private static final String FUNCTION_NUMBER = "function_number";
	private static final String CUSTOM_FUNCTION = "custom_function";
	/**
	 * Container keys of the sort and filter panels that initSrcDataRelatedCtrl shows or hides
	 * according to the source schema type.
	 */
	private static final String SORT_PANEL = "advconap4";
	private static final String FILTER_PANEL = "advconap1";
	private static final String SRC_RETRIEVE_PANEL = "src_retrieve_panel";
	private static final String ISC_APIC_FOR_EXTERNAL_API = "isc_apic_for_external_api";
	private static final String ISC_APIC_WEBAPI = "isc_apic_webapi";

	private static final Log LOGGER = LogFactory.getLog(DataCopyFormPlugin.class);

	/**
	 * Before the view binds, fills master_table_source on each relation row with the "group" of
	 * the master table's metadata schema (loaded from cache), so the data-source comparison in
	 * checkMasterAndSubTable has a value for rows loaded from storage.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObjectCollection relations = getModel().getDataEntity(true)
				.getDynamicObjectCollection(RELATION_MAPPING2);
		for (DynamicObject relation : relations) {
			DynamicObject obj = relation.getDynamicObject(MASTER_TABLE);
			if (obj != null) {
				Object pkValue = obj.getPkValue();
				DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ISC_METADATA_SCHEMA);
				relation.set(MASTER_TABLE_SOURCE2, meta.getDynamicObject("group"));
			}
		}

		// Derived columns of the dependency entry are rebuilt here, before binding, so the grid
		// shows them on first display.
		resetResEntries();
		MessageBoxUtil.setCandidateKeyWarning((Label) getView().getControl("warnlabelap"));
	}

	/**
	 * Walks the function_entryentity rows: a row with a function id but no res_category gets the
	 * category "isc_custom_function" and its custom_function reference loaded by id; rows of the
	 * two API categories get res_ds set to their group's name.
	 */
	private void resetResEntries() {
		DynamicObjectCollection resEntries = getModel().getDataEntity()
				.getDynamicObjectCollection(FUNCTION_ENTRY);
		for (DynamicObject resEntry : resEntries) {
			long resId = D.l(resEntry.get("custom_function_id"));
			String resType = D.s(resEntry.get("res_category"));
			// The resId != 0 test keeps blank rows from being given a category and a lookup by id
			// 0.
			if ((resId != 0L) && (resType == null)) {
				resEntry.set("res_category", "isc_custom_function");
				DynamicObject resObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(resId), "isc_custom_function");

				resEntry.set("custom_function", resObj);
			} else if ("isc_apic_for_external_api".equals(resType)) {
				resEntry.set("res_ds", getExtAPIGroupName(resId));
			} else if ("isc_apic_webapi".equals(resType)) {
				resEntry.set("res_ds", getWebAPIGroupName(resId));
			}
		}
	}

	/**
	 * Reads the web API's configuration object, follows its "group" reference and returns the
	 * group name passed through StringUtil.trim with a limit of 255.
	 */
	private String getWebAPIGroupName(long resId) {
		DynamicObject cfg = WebApi.get(resId).getCfg();

		DynamicObject group = cfg.getDynamicObject("group");

		return StringUtil.trim(group.getString("name"), 255);
	}

	/**
	 * Same as getWebAPIGroupName, but for an external API definition loaded through
	 * ExternalApiMeta.
	 */
	private String getExtAPIGroupName(long resId) {
		DynamicObject externalApi = ExternalApiMeta.get(resId).getDynamicObject();

		DynamicObject group = externalApi.getDynamicObject("group");

		return StringUtil.trim(group.getString("name"), 255);
	}

	/**
	 * When an existing plan is opened for edit and its source schema is of type QUERY, the
	 * parameter rows are merged with the schema's current parameters before the rest of the form
	 * setup runs, so later steps (combo, styles, visibility) see the merged rows.
	 */
	@Override
	public void afterBindData(EventObject e) {
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		if (billShowParameter.getBillStatus() == BillOperationStatus.EDIT) {
			Object schemaId = getModel().getValue(SOURCE_SCHEMA_ID);

			// A missing or zero source id skips the merge; a new plan has no schema yet.
			if ((schemaId != null) && (D.i(schemaId) != 0)) {
				DynamicObject metadataSchema = BusinessDataServiceHelper.loadSingle(schemaId, ISC_METADATA_SCHEMA);
				if ("QUERY".equals(metadataSchema.getString("type"))) {
					resetParamsEntryData(metadataSchema);
					getView().updateView(PARAM_ENTRIES);
				}
			}
		}
		super.afterBindData(e);

		// Passing null makes initCombo load the target-action combo whenever a target schema is
		// set.
		initCombo(null);

		initFilterParamsCombo();

		setParamsEntryStyle();

		setCategory();

		// The create-mapping button stays hidden until entryRowClick finds a REF or ENUM field on
		// the selected mapping row.
		this.getView().setVisible(Boolean.FALSE, new String[] {OPER_CREATE_MAP });

		initSrcDataRelatedCtrl();

		selectTab();

		showParamsEntryentity();

		// In the production environment the test (mock debug) button is hidden; afterDoOperation
		// also refuses the test operation there.
		if (SystemContext.isProcEnv()) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"test" });
		}

		// Rows bound to a data tag get the localized "view data tag details" text in their op
		// column, which hyperLinkClick then treats as a link that opens the tag.
		DynamicObjectCollection mappingEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(MAPPING_ENTRIES);
		for (DynamicObject item : mappingEntries) {
			String privacyNum = D.s(item.get("privacy_num"));
			if (privacyNum != null) {
				item.set("op", ResManager.loadKDString("查看数据标签详情", "DataCopyFormPlugin_90",
						"isc-iscb-platform-formplugin", new Object[0]));
			}
		}

		this.getView().updateView(MAPPING_ENTRIES);
	}

	/**
	 * Makes the dynamic-filter section match the parameter rows: contains_dynamic_filter is set
	 * true exactly when param_entries has at least one row, and advconap2 and filter_value_var are
	 * shown or hidden with it; a STRUCT source also has its filter rows cleared.
	 */
	private void showParamsEntryentity() {
		Object srcSchemaId = this.getModel().getValue(SOURCE_SCHEMA_ID);
		String type = null;
		// With no source schema the type stays null, so no filter rows are cleared and only the
		// parameter count decides.
		if (D.l(srcSchemaId) != 0) {
			DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(srcSchemaId, ISC_METADATA_SCHEMA, "type");

			type = dataSchema.getString("type");
		}

		DynamicObjectCollection params_entryentity = this.getModel().getEntryEntity(PARAM_ENTRIES);

		boolean isStruct = "STRUCT".equals(type);

		if (isStruct) {
			DynamicObjectCollection filter_entries = this.getModel().getDataEntity()
					.getDynamicObjectCollection(FILTER_ENTRIES);

			filter_entries.clear();
		}

		boolean hasParams = params_entryentity.size() > 0;

		this.getModel().setValue("contains_dynamic_filter", Boolean.valueOf(hasParams));

		this.getView().setVisible(Boolean.valueOf(hasParams), new String[] {"advconap2", "filter_value_var" });
	}

	/**
	 * The SELECT_TAB page-cache flag is written after the first activation, so "tabpageap" is
	 * forced active once per page and later rebinds leave the user on the tab they chose.
	 */
	private void selectTab() {
		if (!D.x(this.getPageCache().get(SELECT_TAB))) {
			Tab tabCtrl = (Tab) this.getView().getControl("tabap");
			tabCtrl.activeTab("tabpageap");
			this.getPageCache().put(SELECT_TAB, "true");
		}
	}

	/**
	 * Chooses one of three panel layouts from the source schema type: STRUCT, QUERY, or anything
	 * else including no schema.
	 */
	private void initSrcDataRelatedCtrl() {
		Object srcSchemaId = this.getModel().getValue(SOURCE_SCHEMA_ID);

		if (D.l(srcSchemaId) != 0) {

			DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(srcSchemaId, ISC_METADATA_SCHEMA);

			String type = dataSchema.getString("type");

			if ("STRUCT".equals(type)) {
				loadSrcIsStructCtrlSetting();
			} else if ("QUERY".equals(type)) {
				loadSrcIsQueryCtrlSetting();
			} else {
				loadDefaultVisbleSetting();
			}
		} else {
			loadDefaultVisbleSetting();
		}
	}

	/**
	 * QUERY sources are filtered through the filter panel; the retrieve-script and sort panels are
	 * hidden.
	 */
	private void loadSrcIsQueryCtrlSetting() {
		this.getView().setVisible(Boolean.FALSE, new String[] {SRC_RETRIEVE_PANEL });
		this.getView().setVisible(Boolean.TRUE, new String[] {FILTER_PANEL });
		this.getView().setVisible(Boolean.FALSE, new String[] {SORT_PANEL });
	}

	/**
	 * STRUCT sources use the retrieve-script panel instead; filter and sort panels are hidden,
	 * matching the filter rows cleared for STRUCT elsewhere.
	 */
	private void loadSrcIsStructCtrlSetting() {
		this.getView().setVisible(Boolean.TRUE, new String[] {SRC_RETRIEVE_PANEL });
		this.getView().setVisible(Boolean.FALSE, new String[] {FILTER_PANEL });
		this.getView().setVisible(Boolean.FALSE, new String[] {SORT_PANEL });
	}

	/**
	 * Default layout for table-like sources or no source: filter and sort panels and the
	 * dynamic-filter checkbox visible, retrieve-script panel hidden.
	 */
	private void loadDefaultVisbleSetting() {
		this.getView().setVisible(Boolean.FALSE, new String[] {SRC_RETRIEVE_PANEL });
		this.getView().setVisible(Boolean.TRUE, new String[] {FILTER_PANEL });
		this.getView().setVisible(Boolean.TRUE, new String[] {SORT_PANEL });
		this.getView().setVisible(Boolean.TRUE, new String[] {"contains_dynamic_filter" });
	}

	/**
	 * An opener may pass "schema_category_id" in the custom parameters; when present it preselects
	 * the plan's category.
	 */
	private void setCategory() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object nodeId = params.get("schema_category_id");
		if (!ObjectUtils.isEmpty(nodeId)) {
			this.getModel().setValue("schema_category", nodeId);
		}
	}

	/**
	 * Matches the field descriptions built as "label - type" (see appendAttachmentMapping); for
	 * example "unit - REF" gives true, while null or an empty string gives false.
	 */
	private boolean isRefOrEnum(String desc) {
		return (StringUtils.isNotEmpty(desc))
				&& ((desc.contains("ENUM")) || (desc.contains("REF")));
	}

	/**
	 * Row clicks with a negative index are ignored; otherwise the first selected row of the
	 * mapping grid is read and the create-mapping button is shown only if its source or target
	 * description marks a REF or ENUM field.
	 */
	public void entryRowClick(RowClickEvent evt) {
		if (evt.getRow() < 0) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MAPPING_ENTRIES, entryGrid.getSelectRows()[0]);
		if (entryRowEntity != null) {
			String tar_desc = entryRowEntity.getString(TAR_DESC);
			String src_desc = entryRowEntity.getString(SRC_DESC);
			if ((isRefOrEnum(tar_desc)) || (isRefOrEnum(src_desc))) {
				this.getView().setVisible(Boolean.TRUE, new String[] {OPER_CREATE_MAP });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] {OPER_CREATE_MAP });
			}
		}
	}

	/**
	 * Control keys here must match the form layout; a control that is missing from the layout
	 * would fail the cast or the listener call when the form opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These buttons are routed to click, which opens the matching script editor.
		addClickListeners(new String[] {"edit_mapping_script", "edit_reader_script", "edit_target_script",
				"edit_src_retrieve_script" });
		// The privacy_num control also goes to click, which opens the data-tag picker for the
		// selected mapping row.
		addClickListeners(new String[] {"privacy_num" });

		BasedataEdit srcBasedata = (BasedataEdit) this.getView().getControl("source_schema");
		srcBasedata.addBeforeF7SelectListener(this);
		BasedataEdit tarBasedata = (BasedataEdit) this.getView().getControl("target_schema");
		tarBasedata.addBeforeF7SelectListener(this);
		BasedataEdit masterTable = (BasedataEdit) this.getView().getControl("master_table");
		masterTable.addBeforeF7SelectListener(this);
		BasedataEdit dataTable = (BasedataEdit) this.getView().getControl("data_table");
		dataTable.addBeforeF7SelectListener(this);
		// Only data_table gets an after-F7 listener, so afterF7Select can copy the chosen table's
		// data source onto the relation row.
		dataTable.addAfterF7SelectListener(this);
		BasedataEdit write_back_rule = (BasedataEdit) this.getView().getControl("write_back_rule");
		write_back_rule.addBeforeF7SelectListener(this);

		// The mapping grid is the only grid with row-click and hyperlink listeners, feeding
		// entryRowClick and hyperLinkClick.
		EntryGrid mappingEntries = (EntryGrid) this.getView().getControl("mapping_entries");
		mappingEntries.addRowClickListener(this);
		mappingEntries.addCellClickListener(this);
		mappingEntries.addHyperClickListener(this);

		EntryGrid filterEntries = (EntryGrid) this.getView().getControl("filter_entries");
		filterEntries.addCellClickListener(this);

		EntryGrid relationEntries = (EntryGrid) this.getView().getControl("relation_mapping");
		relationEntries.addCellClickListener(this);

		EntryGrid sortEntries = (EntryGrid) this.getView().getControl("sort_entries");
		sortEntries.addCellClickListener(this);

		EntryGrid target_actions_entries = (EntryGrid) this.getView().getControl("target_actions");
		target_actions_entries.addCellClickListener(this);
		// The toolbar of the advanced container carries the batch_add item handled in itemClick.
		Toolbar mbar = (Toolbar) this.getView().getControl("advcontoolbarap");
		mbar.addItemClickListener(this);
	}

	/**
	 * batch_add opens the target property tree with the plan's relation mappings so related tables
	 * can be browsed; the picker returns under GET_PROPERTY and closedCallBack fills rows from the
	 * returned list.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("batch_add".equals(evt.getItemKey())) {
			// A target schema id of 0 means none chosen yet; the user is asked to pick one before
			// the picker opens.
			long tarId = ((Long) getModel().getValue(TARGET_SCHEMA_ID)).longValue();

			if (tarId == 0L) {
				this.getView().showMessage(ResManager.loadKDString("请选择目标对象。", "DataCopyFormPlugin_0",
						"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}

			Map<String, Object> param = new HashMap();
			param.put("operation", "batch_add");
			param.put("id", Long.valueOf(tarId));
			param.put("$type", "tar");

			param.put(RELATION_MAPPING, DynamicObjectUtil.objectCollection2List(getModel().getEntryEntity(RELATION_MAPPING)));

			FormOpener.showForm(this, "isc_meta_property_tree",
					ResManager.loadKDString("选择目标对象属性", "DataCopyFormPlugin_1", "isc-iscb-platform-formplugin",
							new Object[0]),
					param, GET_PROPERTY);
		}
	}

	/**
	 * Gate for all operations: non-save operations get a few specific checks, while save runs an
	 * ordered chain where the first failing check cancels it. Any exception cancels the operation
	 * and is shown to the user instead of propagating.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		try {
			if ((args.getSource() instanceof AbstractOperate)) {
				AbstractOperate oper = (AbstractOperate) args.getSource();
				String operateKey = oper.getOperateKey();

				if (!"save".equals(operateKey)) {
					// Schema check and description refresh both need a valid source and target, so
					// either validator failure cancels them.
					if (("check_schema".equals(operateKey)) || ("update_field_desc".equals(operateKey))) {
						DataCopyValidator validator = new DataCopyValidator(this, this.getModel(), this.getView());
						if ((!validator.checkSource()) || (!validator.checkTarget())) {
							args.setCancel(true);
						}
					}

					else if ("deleteentry3".equals(operateKey)) {
						// deleteentry3 deletes the current parameter row; rows copied from the
						// schema (is_customized false) are protected and the delete is cancelled.
						int currentRow = this.getModel().getEntryCurrentRowIndex(PARAM_ENTRIES);

						DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAM_ENTRIES);

						if (Boolean.FALSE.equals(entryEntity.get(currentRow).get(IS_CUSTOMIZED))) {
							this.getView().showTipNotification(ResManager.loadKDString("非自定义参数字段不允许删除。",
									"DataCopyFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
							args.setCancel(true);
						}

					}

					else if (("modify".equals(operateKey)) && (hasTriggerByEnable("1"))) {
						args.setCancel(true);
						String tips = ResManager.loadKDString("禁用启动方案才能修改集成方案，是否禁用并修改？",
								"DataCopyFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]);

						showConfirm(tips);
					}

					// Every other non-save operation passes through unchanged.
					return;
				}

				// Save checks run in this order: entries, candidate keys, filter rows, relation
				// tables, delete and upsert actions, enabled triggers, relation rows without
				// primary key, then duplicates of function number, function and parameter name.
				DataCopyValidator validator = new DataCopyValidator(this, this.getModel(), this.getView());
				if (validator.hasEntry()) {
					args.setCancel(true);
				} else if (!validator.hasCandidateKeys()) {
					this.getView().showTipNotification(ResManager.loadKDString("主表缺少候选键。",
							"DataCopyFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(3000));
					args.setCancel(true);
				} else if (CommonPluginUtil.checkFilterEntries(this.getView(), this.getModel())) {
					args.setCancel(true);
				} else if (!validator.checkRelationTable()) {
					args.setCancel(true);
				} else if (!validator.checkDeleteOp()) {
					args.setCancel(true);
				} else if (!validator.checkUpsertOp()) {
					args.setCancel(true);
				} else if (hasTriggerByEnable("1")) {

					args.setCancel(true);
					String tips = ResManager.loadKDString("禁用启动方案才能保存集成方案，是否禁用并保存？",
							"DataCopyFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]);
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger_save",
							this);

					this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
				} else if (hasNoPKEntries()) {
					this.getView().showTipNotification(ResManager.loadKDString("关系映射中存在无主键值数据表。",
							"DataCopyFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(3000));
					args.setCancel(true);
				} else if (CustomFunctionUtil.isEntryDuplicate(FUNCTION_ENTRY, FUNCTION_NUMBER, this.getModel(),
						this.getView())) {
					args.setCancel(true);
				} else if (CustomFunctionUtil.isEntryDuplicate(FUNCTION_ENTRY, CUSTOM_FUNCTION, this.getModel(),
						this.getView(),
						ResManager.loadKDString("依赖函数不允许重复，请修改。", "DataCopyFormPlugin_5",
								"isc-iscb-platform-formplugin", new Object[0]))) {
					args.setCancel(true);
				} else if (CustomFunctionUtil.isEntryDuplicate(PARAM_ENTRIES, PARAMS_NAME, this.getModel(),
						this.getView())) {
					args.setCancel(true);
				} else {
					// Value-conversion and relation warnings do not block the save; they are
					// numbered into one message, so two warnings "A" and "B" read "1.A2.B", each
					// text already ending in blank lines.
					if (!args.isCancel()) {
						List<String> warnTexts = checkConverRuleOnSave();
						warnTexts.addAll(checkRelationMappingOnSave());
						if (!warnTexts.isEmpty()) {
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < warnTexts.size(); i++) {
								sb.append(i + 1).append('.').append(warnTexts.get(i));
							}

							FormOpener.showErrorMessage(this.getView(),
									ResManager.loadKDString("方案保存成功，但如下值转换规则或关系映射对象可能出错，请检查。",
											"DataCopyFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
									sb.toString());
						}
					}

					// Duplicated header-field targets cancel the save here; duplicated entry-field
					// targets only warn.
					checkTarField(args);

					if (!args.isCancel()) {
						// Later checks run only while the save is still allowed, so at most one
						// blocking error is reported in this tail.
						validator.checkCandidateKeyEntrySeq(args);
					}

					if (!args.isCancel()) {
						validator.checkCandidateKey(
								(Long) this.getModel().getValue(TARGET_SCHEMA_ID),
								validator.getEntryCandidateKeysByLogo(MAPPING_ENTRIES,
										MAPPING_TAR_COLUMN, CANDIDATE_KEY));
					}

					// STRUCT sources do not keep filter rows, so they are dropped from the data
					// about to be saved.
					clearFilterEntriesIfSrcSchemaIsStruct();
					// checkPrivacyInfo returns true when a candidate-key row carries a data tag;
					// in that case the save falls through to the cancel below, otherwise it
					// returns and the save proceeds.
					if (!checkPrivacyInfo(args)) {
						return;
					}
					args.setCancel(true);

				}

			}

		} catch (Exception e) {
			args.setCancel(true);
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * Returns true at the first mapping row that is both marked as a candidate key and bound to a
	 * privacy_num, after showing a tip; an empty mapping entry returns false.
	 */
	private boolean checkPrivacyInfo(BeforeDoOperationEventArgs args) {
		DynamicObjectCollection mappings = this.getModel().getEntryEntity(MAPPING_ENTRIES);

		if (!mappings.isEmpty()) {
			for (DynamicObject mapping : mappings) {
				if ((D.x(mapping.get("candidate_key")))
						&& (D.s(mapping.get("privacy_num")) != null)) {
					this.getView().showTipNotification(
							ResManager.loadKDString(
									"候选键字段不允许绑定数据标签（数据脱敏策略），请重新选择候选键或取消绑定数据标签。",
									"DataCopyFormPlugin_95", "isc-iscb-platform-formplugin", new Object[0]));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Empties the filter rows when the source schema is STRUCT; an empty collection skips the
	 * schema lookup.
	 */
	private void clearFilterEntriesIfSrcSchemaIsStruct() {
		DynamicObjectCollection filterEntries = this.getModel().getDataEntity()
				.getDynamicObjectCollection(FILTER_ENTRIES);
		if ((!filterEntries.isEmpty()) && (srcSchemaTypeIsStruct()))
			filterEntries.clear();
	}

	/**
	 * Loads only the "type" property of the source schema; a zero or missing source id gives
	 * false.
	 */
	private boolean srcSchemaTypeIsStruct() {
		Object srcSchemaId = this.getModel().getValue(SOURCE_SCHEMA_ID);
		if (D.l(srcSchemaId) != 0) {
			DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(srcSchemaId, ISC_METADATA_SCHEMA, "type");

			return "STRUCT".equals(dataSchema.getString("type"));
		}
		return false;
	}

	/**
	 * Groups mapping rows by target column. A column without a dot belongs to the target header
	 * and more than one row on it cancels the save; for example rows 2 and 5 both targeting "name"
	 * give the message naming rows "2、5". Dotted columns such as "entry.qty" only produce a
	 * warning with a help link, because repeated entry targets split rows at run time.
	 */
	private void checkTarField(BeforeDoOperationEventArgs args) {
		if (!args.isCancel()) {
			DynamicObjectCollection mappings = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(MAPPING_ENTRIES);

			Pair<Map<String, List<DynamicObject>>, Map<String, List<DynamicObject>>> tarFieldGroup = groupEntryByTarFieldName(
					mappings);

			StringBuilder tipsBill = generateTipMessage((Map) tarFieldGroup.getA());

			if (tipsBill.length() > 0) {
				FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString(
						"保存失败，以下目标主表的字段都重复配置了，请检查：", "DataCopyFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
						tipsBill.toString());

				args.setCancel(true);
				return;
			}

			StringBuilder tipsEntry = generateTipMessage((Map) tarFieldGroup.getB());
			if (tipsEntry.length() > 0) {
				tipsEntry.append(String.format(ResManager.loadKDString(
						"如果目标分录重复配置，方案执行时会自动对目标分录行进行拆分，详细使用说明请查看以下链接的场景6：%s",
						"DataCopyFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]),
						FormUrlUtil.getValues("DataCopyFormPlugin_1")));
				FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString(
						"以下目标分录的字段都重复配置了，请检查是否误填：", "DataCopyFormPlugin_10",
						"isc-iscb-platform-formplugin", new Object[0]),
						tipsEntry.toString());
			}
		}
	}

	/**
	 * Builds one line per target column mapped by more than one row; HashMap iteration decides the
	 * order of the lines, and an empty builder means no duplicates.
	 */
	public static StringBuilder generateTipMessage(Map<String, List<DynamicObject>> tarFieldGroup) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<DynamicObject>> entry : tarFieldGroup.entrySet()) {
			List<DynamicObject> list = (List) entry.getValue();
			if (list.size() > 1) {
				appendMsg(sb, entry, list);
			}
		}
		return sb;
	}

	/**
	 * Joins the rows' seq values with '、', for example 2 and 5 give "2、5", formats them with the
	 * column name into the localized message and ends the line with CRLF.
	 */
	private static void appendMsg(StringBuilder sb, Map.Entry<String, List<DynamicObject>> entry,
			List<DynamicObject> list) {
		StringBuilder seqBuilder = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				seqBuilder.append('、');
			}
			seqBuilder.append(list.get(i).get("seq"));
		}
		String seqNumbers = seqBuilder.toString();

		String message = ResManager.loadKDString("分录行“%1$s”重复配置了字段：“%2$s”。",
				"DataCopyFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]);
		sb.append(String.format(message, new Object[] {seqNumbers, entry.getKey() })).append("\r\n");
	}

	/**
	 * Returns a Pair whose A side maps header columns and whose B side maps dotted entry columns
	 * to their rows in grid order; rows without a target column are skipped.
	 */
	public static Pair<Map<String, List<DynamicObject>>, Map<String, List<DynamicObject>>> groupEntryByTarFieldName(
			DynamicObjectCollection mappings) {
		Map<String, List<DynamicObject>> tarFieldGroupBill = new HashMap();

		Map<String, List<DynamicObject>> tarFieldGroupEntry = new HashMap();

		for (DynamicObject mapping : mappings) {
			String tarField = D.s(mapping.get("mapping_tar_column"));
			if (tarField != null) {
				if (tarField.contains(".")) {
					List<DynamicObject> list = (List) tarFieldGroupEntry.get(tarField);
					if (list == null) {
						list = new ArrayList(1);
					}
					list.add(mapping);
					tarFieldGroupEntry.put(tarField, list);
				} else {
					List<DynamicObject> list = (List) tarFieldGroupBill.get(tarField);
					if (list == null) {
						list = new ArrayList(1);
					}
					list.add(mapping);
					tarFieldGroupBill.put(tarField, list);
				}
			}

		}

		return new Pair(tarFieldGroupBill, tarFieldGroupEntry);
	}

	/**
	 * Yes on this confirm is handled in confirmCallBack under the "disable_trigger" id.
	 */
	private void showConfirm(String tips) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);

		this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
	}

	/**
	 * Runs after a successful save. If the plan already holds a license it stops; otherwise it
	 * reports an expired tenant license, then checks the source and target connections and the
	 * license of each side's dblink_id, stopping at the first problem found. A failing connection
	 * check throws, and afterDoOperation's catch shows the error.
	 */
	private void checkLicense() {
		if (IscLicenseUtil.resHasLicense("isc_data_copy", D.l(this.getModel().getValue("id"))))
			return;
		if (IscLicenseUtil.getTenantLicenseInfo().isExpired()) {
			this.getView().showMessage(ResManager.loadKDString("检查到许可失效，请及时续期或者购买许可。",
					"DataCopyFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		long ds = D.l(this.getModel().getValue("data_source_id"));
		DynamicObject src = BusinessDataServiceHelper.loadSingle(Long.valueOf(ds), ISC_DATA_SOURCE, DB_LINK);

		ConnectionManager.checkConnection(src);
		if (!IscLicenseUtil.hasLicense(src.getLong("dblink_id"))) {
			this.getView().showMessage(
					ResManager.loadKDString("检查到源系统没有集成管理模块的许可或者数量不足，请及时购买许可。",
							"DataCopyFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		long dt = D.l(this.getModel().getValue(DATA_TARGET_ID));
		DynamicObject tar = BusinessDataServiceHelper.loadSingle(Long.valueOf(dt), ISC_DATA_SOURCE, DB_LINK);

		ConnectionManager.checkConnection(tar);
		if (!IscLicenseUtil.hasLicense(tar.getLong("dblink_id"))) {
			this.getView().showMessage(
					ResManager.loadKDString("检查到目标系统没有集成管理模块的许可或者数量不足，请及时购买许可。",
							"DataCopyFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
	}

	/**
	 * Collects save warnings for relation rows with a 1-based row number: a master table that is
	 * neither the source nor the target schema, and a referenced table whose data source differs
	 * from the master table's group_id. Master-table messages come first, then data-source
	 * messages.
	 */
	private List<String> checkRelationMappingOnSave() {
		DynamicObjectCollection mapEntry = this.getModel().getEntryEntity(RELATION_MAPPING);
		String sourceSchemaId = D.s(this.getModel().getValue(SOURCE_SCHEMA_ID));
		String targetSchemaId = D.s(this.getModel().getValue(TARGET_SCHEMA_ID));

		List<String> masterMessages = new ArrayList();

		List<String> mappingMessages = new ArrayList();

		int row = 1;
		for (DynamicObject o : mapEntry) {
			DynamicObject dataTableSource = o.getDynamicObject(TABLE_DATA_SOURCE);
			DynamicObject masterTable = o.getDynamicObject(MASTER_TABLE);
			// Ids are compared as strings; for example source 100, target 200 and a master table
			// 300 on row 2 add the row-2 warning.
			if ((masterTable != null)
					&& (!sourceSchemaId.equals(masterTable.getString("id")))
					&& (!targetSchemaId.equals(masterTable.getString("id")))) {
				masterMessages.add(String.format(ResManager.loadKDString(
						"高级设置中的关系映射第%s行：主数据表不是源对象或目标对象；", "DataCopyFormPlugin_56",
						"isc-iscb-platform-formplugin", new Object[0]), new Object[] {Integer.valueOf(row) }) + "\n\n");
			}

			if ((dataTableSource != null) && (masterTable != null)) {
				DynamicObject tmpMasterTable = BusinessDataServiceHelper.loadSingle(masterTable.getPkValue(),
						ISC_METADATA_SCHEMA);
				if (!dataTableSource.getString("id").equals(tmpMasterTable.getString("group_id"))) {
					mappingMessages
							.add(String.format(ResManager.loadKDString(
									"高级设置中的关系映射第%s行：引用数据表与主数据表的数据源不一致；",
									"DataCopyFormPlugin_57", "isc-iscb-platform-formplugin", new Object[0]),
									new Object[] {Integer.valueOf(row) }) + "\n\n");
				}

			}

			row++;
		}

		masterMessages.addAll(mappingMessages);
		return masterMessages;
	}

	/**
	 * For each mapping row with a value-conversion rule, loads the rule's source and target data
	 * source ids from cache and compares them with the plan's; rows without a rule are skipped,
	 * and mismatches become one warning per row naming the target column.
	 */
	private List<String> checkConverRuleOnSave() {
		DynamicObjectCollection mapEntry = this.getModel().getEntryEntity(MAPPING_ENTRIES);
		Object dataSourceId = this.getModel().getValue(DATA_SOURCE_ID);

		Object dataTargetId = this.getModel().getValue(DATA_TARGET_ID);

		List<String> tips = new ArrayList();

		mapEntry.forEach(o ->
		{
			DynamicObject tmprule = o.getDynamicObject(VALUE_CONVER_RULE);
			if (tmprule == null) {
				return;
			}
			DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(
					tmprule.getPkValue(), "isc_value_conver_rule",
					"source_data_source_id, target_data_source_id");

			String localStr = "";

			if (!dataSourceId.equals(rule.get("source_data_source_id"))) {
				localStr = localStr + ResManager.loadKDString("源系统与方案的源系统不一致",
						"DataCopyFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]);
			}

			if (!dataTargetId.equals(rule.get("target_data_source_id"))) {
				// When both sides differ, the two texts are joined with '、' into a single warning
				// for that row.
				localStr = localStr + (localStr.length() == 0 ? "" : "、");

				localStr = localStr + ResManager.loadKDString("目标系统与方案的目标系统不一致",
						"DataCopyFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]);
			}

			if (!StringUtil.isEmpty(localStr)) {
				tips.add(String.format(ResManager.loadKDString(
						"目标对象字段%1$s的值转换规则：%2$s；", "DataCopyFormPlugin_58",
						"isc-iscb-platform-formplugin", new Object[0]),
						new Object[] {o.getString(MAPPING_TAR_COLUMN), localStr }) + "\n\n");
			}

		});

		return tips;
	}

	/**
	 * Returns true when a relation row cannot be keyed: an entry_table row whose master table has
	 * no primary key, or a ref_table row whose data table has none. A missing collection also
	 * counts as true and blocks the save.
	 */
	private boolean hasNoPKEntries() {
		DynamicObjectCollection collection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(RELATION_MAPPING);
		if (collection == null) {
			return true;
		}

		for (DynamicObject entry : collection) {
			DynamicObject masterTable = entry.getDynamicObject(MASTER_TABLE);
			DynamicObject dataTable = entry.getDynamicObject(DATA_TABLE);
			if ((((REL_ENTRY_TABLE.equals(entry.get(RELATION_TYPE))) && (getPrimaryKey(masterTable) == null)))
					|| (((REL_REF_TABLE.equals(entry.get(RELATION_TYPE)))
							&& (getPrimaryKey(dataTable) == null)))) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Enlarges the picker window for the four schema and table fields. For write_back_rule, when
	 * both schemas are chosen, the rule list is filtered to rules whose source and target schemas
	 * equal the plan's, so unrelated rules cannot be picked.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String field = evt.getProperty().getName();
		if ((field.equalsIgnoreCase("source_schema"))
				|| (field.equalsIgnoreCase("target_schema"))
				|| (field.equalsIgnoreCase("master_table"))
				|| (field.equalsIgnoreCase("data_table"))) {
			CssSetter.setF7WindowSize(evt);
		}

		if (field.equalsIgnoreCase("write_back_rule")) {
			long source_schema_id = ((Long) getModel().getValue(SOURCE_SCHEMA_ID)).longValue();

			long target_schema_id = ((Long) getModel().getValue(TARGET_SCHEMA_ID)).longValue();

			if ((source_schema_id > 0L) && (target_schema_id > 0L)) {
				QFilter qFilter = new QFilter("source_data_schema", "=", Long.valueOf(source_schema_id));
				qFilter.and("target_data_schema", "=", Long.valueOf(target_schema_id));
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		}
	}

	/**
	 * After a data table is picked, the first selected row's metadata schema is loaded from cache
	 * and its "group" becomes the relation row's table_data_source; other F7 fields are ignored.
	 */
	public void afterF7Select(AfterF7SelectEvent evt) {
		int index = evt.getCurrentRowIndex();
		ListSelectedRowCollection collection = evt.getListSelectedRowCollection();
		if ((collection.size() > 0) && (((BasedataEdit) evt.getSource()).getFieldKey().equals("data_table"))) {
			Object pk = collection.get(0).getPrimaryKeyValue();
			DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(pk, ISC_METADATA_SCHEMA);
			DynamicObject relation = getModel().getEntryEntity(RELATION_MAPPING).get(index);

			relation.set(TABLE_DATA_SOURCE, meta.getDynamicObject("group"));
			this.getView().updateView();
		}
	}

	/**
	 * Dispatches confirm answers by callback id; answering Cancel on the candidate_key confirm
	 * unticks the box again. Exceptions are shown instead of propagating.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		MessageBoxResult result = evt.getResult();
		try {
			String callback = evt.getCallBackId();
			if (("createMapping".equals(callback)) && (result.equals(MessageBoxResult.Yes)))
				createMapping();
			else if (("disable_trigger".equals(callback)) && (result.equals(MessageBoxResult.Yes)))
				getView().invokeOperation("disable_trigger");
			else if (("disable_trigger_save".equals(callback)) && (result.equals(MessageBoxResult.Yes))) {
				OperationResult operationResult = this.getView().invokeOperation("disable_trigger");
				if (operationResult.isSuccess())
					this.getView().invokeOperation("save");
			} else {
				if (("candidate_key".equals(callback)) && (result.equals(MessageBoxResult.Cancel))) {
					this.getModel().setValue("candidate_key", Boolean.valueOf(false));
				}
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * Opens the field-mapping form with the plan's two schema ids and two data source ids; the
	 * result returns as "write_mapping" and replaces the mapping rows in writeMapping.
	 */
	private void createMappingExt() {
		long source_schema_id = ((Long) this.getModel().getValue(SOURCE_SCHEMA_ID)).longValue();
		long target_schema_id = ((Long) this.getModel().getValue(TARGET_SCHEMA_ID)).longValue();
		long data_source_id = ((Long) this.getModel().getValue(DATA_SOURCE_ID)).longValue();
		long data_target_id = ((Long) this.getModel().getValue(DATA_TARGET_ID)).longValue();
		Map<String, Object> param = new HashMap();
		param.put(SOURCE_SCHEMA_ID, Long.valueOf(source_schema_id));
		param.put(TARGET_SCHEMA_ID, Long.valueOf(target_schema_id));
		param.put(DATA_SOURCE_ID, Long.valueOf(data_source_id));
		param.put(DATA_TARGET_ID, Long.valueOf(data_target_id));

		FormOpener.showForm(this, "isc_field_mapping", "", param, "write_mapping");
	}

	/**
	 * Handles follow-up work once an operation has run, dispatching on its key; most branches
	 * return right away. Exceptions are shown to the user.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		try {
			if ("createmapping".equalsIgnoreCase(operateKey)) {
				createMapping();
				return;
			}
			if ("generate_table".equalsIgnoreCase(operateKey)) {
				DataCopyValidator validator = new DataCopyValidator(this, this.getModel(), this.getView());
				validator.createTableSql(D.l(this.getModel().getValue(SOURCE_SCHEMA_ID)));

				return;
			}
			if ("create_convert_rule".equalsIgnoreCase(operateKey)) {
				doCreateConvertRule();
				return;
			}
			if ("update_field_desc".equalsIgnoreCase(operateKey)) {
				doUpdateFieldDesc();

				this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
						"DataCopyFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			if ("show_triggerlist".equalsIgnoreCase(operateKey)) {
				openDataCopyTriggerList();
				return;
			}
			if ("enable_trigger".equalsIgnoreCase(operateKey)) {
				enableTrigger();
				return;
			}
			// disable_trigger turns the triggers off and then invokes modify, finishing the modify
			// request that was stopped in beforeDoOperation.
			if ("disable_trigger".equalsIgnoreCase(operateKey)) {
				disableTrigger();

				getView().invokeOperation("modify");
				return;
			}
			if ("save".equalsIgnoreCase(operateKey)) {
				checkLicense();
				return;
			}
			if ("create_trigger".equals(operateKey)) {
				Map<String, Object> params = new HashMap();
				params.put("data_copy_id", this.getModel().getValue("id"));

				FormOpener.showTabBill(this, "isc_data_copy_trigger",
						ResManager.loadKDString("新建启动方案", "DataCopyFormPlugin_26",
								"isc-iscb-platform-formplugin", new Object[0]),
						params, null);
				return;
			}
			if ("convert_rule".equalsIgnoreCase(operateKey)) {
				openValueConvertRuleList();
				return;
			}
			if ("create_mapping_ext".equals(operateKey)) {
				createMappingExt();
				return;
			}
			// After deleteentry3 removes the last parameter row, the dynamic-filter flag is
			// cleared so the flag and the rows agree.
			if ("deleteentry3".equals(operateKey)) {
				DynamicObjectCollection params_entryentity = this.getModel()
						.getEntryEntity(PARAM_ENTRIES);

				if (params_entryentity.size() == 0) {
					this.getModel().setValue("contains_dynamic_filter", Boolean.valueOf(false));
				}

			} else if ("ai_mapping".equalsIgnoreCase(operateKey)) {
				aiMappingExt();
			} else {
				// Only the "test" key continues past here; it opens the mock-test form, which
				// answers with "re_write_dc_prop" and is reloaded by reloadDataFromMockTest.
				if (!"test".equals(operateKey)) {
					return;
				}
				if (!SystemContext.isProcEnv()) {
					long id = D.l(this.getModel().getValue("id"));
					FormOpener.showEditWithEnableUserReentrant(this, "isc_datacopy_mock_test", id, true,
							"re_write_dc_prop");
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("生产环境不允许进行调试。",
							"DataCopyFormPlugin_72", "isc-iscb-platform-formplugin", new Object[0]));
				}
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * Like createMappingExt but opens the AI mapping form; its result returns as
	 * "write_mapping_by_ai".
	 */
	private void aiMappingExt() {
		long source_schema_id = ((Long) this.getModel().getValue(SOURCE_SCHEMA_ID)).longValue();
		long target_schema_id = ((Long) this.getModel().getValue(TARGET_SCHEMA_ID)).longValue();
		long data_source_id = ((Long) this.getModel().getValue(DATA_SOURCE_ID)).longValue();
		long data_target_id = ((Long) this.getModel().getValue(DATA_TARGET_ID)).longValue();
		Map<String, Object> param = new HashMap();
		param.put(SOURCE_SCHEMA_ID, Long.valueOf(source_schema_id));
		param.put(TARGET_SCHEMA_ID, Long.valueOf(target_schema_id));
		param.put(DATA_SOURCE_ID, Long.valueOf(data_source_id));
		param.put(DATA_TARGET_ID, Long.valueOf(data_target_id));

		FormOpener.showForm(this, "isc_field_mapping_by_ai", "", param, "write_mapping_by_ai");
	}

	/**
	 * Collects the ids of the value-conversion rules on mapping rows plus the attachment creator
	 * rule and opens the rule list filtered to those ids; with none, the list gets an "in" filter
	 * over an empty list.
	 */
	private void openValueConvertRuleList() {
		List<Long> list = new ArrayList();

		DynamicObjectCollection mapping_entries = this.getModel().getDataEntity()
				.getDynamicObjectCollection("mapping_entries");

		for (DynamicObject obj : mapping_entries) {
			DynamicObject rule = (DynamicObject) obj.get(VALUE_CONVER_RULE);
			if (rule != null) {
				list.add(Long.valueOf(rule.getLong("id")));
			}
		}

		DynamicObject attachCreatorRule = this.getModel().getDataEntity().getDynamicObject("attach_creator_rule");
		if (attachCreatorRule != null) {
			list.add(Long.valueOf(attachCreatorRule.getLong("id")));
		}

		QFilter filter = new QFilter("id", "in", list);

		FormOpener.showList(this, "isc_value_conver_rule", filter);
	}

	/**
	 * Rewrites the cached description columns from current schema metadata. Target columns use the
	 * target schema. Source columns use the source schema and the relation tables keyed by alias,
	 * and filter and sort rows use the source schema alone. The refreshed collections are set back
	 * and the view reloaded.
	 */
	private void doUpdateFieldDesc() {
		DynamicObjectCollection mapping_entries = this.getModel().getDataEntity()
				.getDynamicObjectCollection("mapping_entries");

		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_metadata_schema");

		long target_schema_id = this.getModel().getDataEntity().getLong("target_schema_id");
		refreshDesc(mapping_entries, entityType, target_schema_id, "mapping_tar_column", "tar_desc");

		long source_schema_id = this.getModel().getDataEntity().getLong("source_schema_id");

		DynamicObject source_schema = BusinessDataServiceHelper.loadSingle(Long.valueOf(source_schema_id),
				entityType);

		DynamicObjectCollection relation_mapping = this.getModel().getDataEntity()
				.getDynamicObjectCollection(RELATION_MAPPING);

		// Maps each relation alias to its data table schema, so a source column such as
		// "alias.code" can be described from the related table.
		Map<String, DynamicObject> relationTableMap = new HashMap();
		for (DynamicObject entry_table : relation_mapping) {
			long data_table_id = entry_table.getLong(DATA_TABLE_ID2);
			String relation_alias = entry_table.getString(RELATION_ALIAS);

			DynamicObject relation_table = BusinessDataServiceHelper.loadSingle(Long.valueOf(data_table_id),
					entityType);
			relationTableMap.put(relation_alias, relation_table);
		}

		refreshDesc(mapping_entries, source_schema, "mapping_src_column", "src_desc", relationTableMap);

		DynamicObjectCollection filter_entries = this.getModel().getDataEntity()
				.getDynamicObjectCollection(FILTER_ENTRIES);

		refreshDesc(filter_entries, source_schema, "filter_column", "filter_label");

		DynamicObjectCollection sort_entries = this.getModel().getDataEntity()
				.getDynamicObjectCollection(SORT_ENTRIES);
		refreshDesc(sort_entries, source_schema, SORT_FIELD, "sort_field_label");

		this.getModel().getDataEntity(true).set(MAPPING_ENTRIES, mapping_entries);
		this.getModel().getDataEntity(true).set(FILTER_ENTRIES, filter_entries);
		this.getModel().getDataEntity(true).set(SORT_ENTRIES, sort_entries);

		this.getView().updateView();
	}

	/**
	 * Skips the refresh when the schema id is 0 or less.
	 */
	private void refreshDesc(DynamicObjectCollection items, DynamicObjectType entityType, long schema_id,
			String mapping_column, String desc) {
		if (schema_id > 0L) {
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(Long.valueOf(schema_id),
					entityType);
			refreshDesc(items, schema, mapping_column, desc);
		}
	}

	/**
	 * Rows without a column name are left untouched; a column that no longer resolves gets a null
	 * description.
	 */
	private void refreshDesc(DynamicObjectCollection items, DynamicObject schema, String mapping_column,
			String desc,
			Map<String, DynamicObject> relationTableMap) {
		if (schema != null) {
			for (DynamicObject item : items) {
				String columnName = D.s(item.getString(mapping_column));
				if (columnName != null) {
					item.set(desc, makeColumnDesc(columnName, schema, relationTableMap));
				}
			}
		}
	}

	private void refreshDesc(DynamicObjectCollection items, DynamicObject schema, String mapping_column,
			String desc) {
		refreshDesc(items, schema, mapping_column, desc, null);
	}

	/**
	 * Delegates to AutoMappingUtil with both schema ids, then reloads the view so rows it changed
	 * show up.
	 */
	private void doCreateConvertRule() {
		long source_schema_id = ((Long) this.getModel().getValue(SOURCE_SCHEMA_ID)).longValue();
		long target_schema_id = ((Long) this.getModel().getValue(TARGET_SCHEMA_ID)).longValue();

		AutoMappingUtil.doCreateConvertRule(source_schema_id, target_schema_id, getView());
		this.getView().updateView();
	}

	private void createMapping() {
		long source_schema_id = ((Long) this.getModel().getValue(SOURCE_SCHEMA_ID)).longValue();
		long target_schema_id = ((Long) this.getModel().getValue(TARGET_SCHEMA_ID)).longValue();

		// The supports_file_copy flag is passed through so attachment handling is taken into
		// account by the generated mapping.
		AutoMappingUtil.createMapping(source_schema_id, target_schema_id, getView(), D.x(this.getModel().getValue("supports_file_copy")));
	}

	private String getDescription(DynamicObject prop) {
		return AutoMappingUtil.getDescription(prop, null);
	}

	/**
	 * Loads the target-action combo items from the target schema when called with null or for
	 * target_schema changes; nothing happens without a target schema or when the control is
	 * absent.
	 */
	private void initCombo(String propertyName) {
		DynamicObject dataEntity = this.getModel().getDataEntity();

		long target_schema_id = dataEntity.getLong("target_schema_id");
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_metadata_schema");
		if ((target_schema_id > 0L) && ((propertyName == null) || ("target_schema".equals(propertyName)))) {
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(Long.valueOf(target_schema_id),
					entityType);

			ComboEdit tar_action_label = (ComboEdit) this.getView().getControl("tar_action_label");
			if (tar_action_label != null) {
				tar_action_label.setComboItems(getActionComboItems(schema));
			}
		}
	}

	/**
	 * Deleting parameter rows can remove names offered as variable filter values, so the
	 * filter_value_var combo is rebuilt.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		if ("param_entries".equals(e.getEntryProp().getName())) {
			initFilterParamsCombo();
		}
	}

	/**
	 * Required by the listener interface; added rows need no follow-up.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	/**
	 * Central change handler dispatching on the changed property. The affected flag collects
	 * whether the form must be put into edit status and its content panel refreshed at the end.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		boolean affected = false;
		// A schema change updates the action combo (target) or panel layout (source) before
		// doWhenSchemaFieldChange derives data sources, name, number and parameters from the new
		// schema.
		if (("source_schema".equals(propertyName)) || ("target_schema".equals(propertyName))) {
			if ("target_schema".equals(propertyName)) {
				initCombo(propertyName);
			}
			if ("source_schema".equals(propertyName)) {
				initSrcDataRelatedCtrl();
			}

			doWhenSchemaFieldChange(e);
			affected = true;
		}

		ChangeData[] changeSet = e.getChangeSet();
		// Single-cell edits of a source column clear dependent values when the column is emptied.
		if ((changeSet.length == 1) && ("mapping_src_column".equals(propertyName))) {
			refreshFieldMapping(changeSet);
		}

		// Changing a relation row's table or type re-derives its key field and data source and
		// validates data-source consistency, but only for single-row changes.
		if (("master_table".equals(propertyName)) || ("data_table".equals(propertyName))
				|| ("relation_type".equals(propertyName))) {
			affected = true;
			if (changeSet.length == 1) {
				setAssociatedFields(changeSet);
				refreshRelationMapping(changeSet, propertyName);
				checkMasterAndSubTable(changeSet[0]);
				getView().updateView("relation_mapping");
			}
		}

		if (("master_field".equals(propertyName))
				|| (("master_ref_field".equals(propertyName)) && (changeSet.length == 1))) {
			DynamicObject row = getModel().getEntryRowEntity("relation_mapping",
					changeSet[0].getRowIndex());
			checkAssociatedFields(row);
		}

		if ((changeSet.length == 1) && ("relation_alias".equals(propertyName))) {
			checkRelationAlias(changeSet);
		}

		if ("tar_action_label".equals(propertyName)) {
			affected = setTargetOptionInfo(e, affected);
		}
		if ("supports_file_copy".equals(propertyName)) {
			changeAttachmentMapping();
		}

		if (("record_oid_mappings".equals(propertyName))
				&& (D.x(this.getModel().getValue("record_oid_mappings")))) {
			popWarnInfo();
		}
		if ("params_name".equals(propertyName)) {
			initFilterParamsCombo();
		}

		// Picking a dependency copies its number into function_number and, for API categories, its
		// group name into res_ds.
		if (("custom_function".equals(propertyName)) && (changeSet.length == 1)
				&& (changeSet[0].getNewValue() != null)) {
			DynamicObject row = getModel().getEntryRowEntity("function_entryentity",
					changeSet[0].getRowIndex());
			DynamicObject function = (DynamicObject) changeSet[0].getNewValue();
			row.set("function_number", function.getString("number"));
			if ("isc_apic_for_external_api".equals(row.getString("res_category"))) {
				row.set("res_ds", getExtAPIGroupName(function.getLong("id")));
			} else if ("isc_apic_webapi".equals(row.getString("res_category"))) {
				row.set("res_ds", getWebAPIGroupName(function.getLong("id")));
			}
			affected = true;
		}

		if (("custom_function".equals(propertyName)) || ("function_number".equals(propertyName))
				|| ("function_description".equals(propertyName))) {
			CustomFunctionUtil.checkFunctionNoNull(e, getView());
		}

		// filter_value_fixed and filter_value_var exclude each other: setting one clears the other
		// on the same row.
		affected |= isAffected(propertyName, e, affected, "filter_value_fixed", "filter_value_var");

		affected |= isAffected(propertyName, e, affected, "filter_value_var", "filter_value_fixed");

		if (affected) {
			this.getView().setStatus(OperationStatus.EDIT);
			this.getView().updateView("conentpanel");
		}

		if ("contains_dynamic_filter".equals(propertyName)) {
			checkFilterParams();
		}

		// Once a target script or script tag has content, the target_actions rows are dropped.
		if (("target_script_tag".equals(propertyName)) || ("target_script".equals(propertyName))) {
			String targetScriptTag = D.s(getModel().getValue("target_script_tag"));
			String targetScript = D.s(getModel().getValue("target_script"));

			DynamicObjectCollection entryEntity = this.getModel()
					.getDataEntity(Boolean.valueOf(true)).getDynamicObjectCollection("target_actions");

			if (((targetScript != null) || (targetScriptTag != null)) && (!entryEntity.isEmpty())) {
				entryEntity.clear();
				getView().updateView("target_actions");
			}
		}

		// Ticking a candidate key asks for confirmation; Cancel reverts it in confirmCallBack.
		if (("candidate_key".equals(propertyName)) && (changeSet[0].getNewValue().equals(Boolean.TRUE))) {
			MessageBoxUtil.showCandidateKeyConfirm(getView(), "candidate_key");
		}
	}

	/**
	 * Shows the dynamic-filter controls when the flag is on; turning it off goes through
	 * closeAndClearParams, which may refuse.
	 */
	private void checkFilterParams() {
		boolean contains_dynamic_filter = D.x(this.getModel().getValue("contains_dynamic_filter"));

		if (contains_dynamic_filter)
			getView().setVisible(Boolean.valueOf(true),
					new String[] {"advconap2", "filter_value_var" });
		else
			closeAndClearParams();
	}

	/**
	 * The flag may only be turned off when every parameter row is custom. Then the rows are
	 * dropped, each filter row's variable is set to " ", the combo is emptied and the controls
	 * hidden. Otherwise a tip is shown and the flag is forced back on.
	 */
	private void closeAndClearParams() {
		if (is_customized()) {
			this.getModel().getDataEntity(true).getDynamicObjectCollection(PARAM_ENTRIES).clear();
			this.getView().updateView(PARAM_ENTRIES);

			DynamicObjectCollection filter_entries = this.getModel().getDataEntity(Boolean.valueOf(true))
					.getDynamicObjectCollection(FILTER_ENTRIES);

			for (DynamicObject filter_entry : filter_entries) {
				filter_entry.set(FILTER_VALUE_VAR, " ");
			}

			ComboEdit filter_value_var = (ComboEdit) this.getView().getControl(FILTER_VALUE_VAR);
			List<ComboItem> items = new ArrayList();
			filter_value_var.setComboItems(items);

			this.getView().updateView(FILTER_ENTRIES);
			this.getModel().setValue("contains_dynamic_filter", Boolean.valueOf(false));
			this.getView().setVisible(Boolean.valueOf(false),
					new String[] {"advconap2", "filter_value_var" });
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("含有非自定义过滤条件参数，不能关闭。",
					"DataCopyFormPlugin_66", "isc-iscb-platform-formplugin", new Object[0]));

			this.getModel().setValue("contains_dynamic_filter", Boolean.valueOf(true));
			this.getView().setVisible(Boolean.valueOf(true),
					new String[] {"advconap2", "filter_value_var" });
		}
	}

	/**
	 * Returns false as soon as a row has is_customized exactly FALSE; an empty collection or null
	 * flags give true.
	 */
	private boolean is_customized() {
		DynamicObjectCollection param_entries = this.getModel().getDataEntity(Boolean.valueOf(true))
				.getDynamicObjectCollection(PARAM_ENTRIES);

		for (DynamicObject o : param_entries) {
			if (Boolean.FALSE.equals(o.get("is_customized"))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Warning shown when record_oid_mappings is switched on.
	 */
	private void popWarnInfo() {
		this.getView().showTipNotification(
				ResManager.loadKDString(
						"启用【记录源单/目标单ID关联关系】选项时，数据仅允许在源系统一侧新增，并且在源系统一侧严禁删除数据，否则可能导致两个系统的数据关联关系混乱。",
						"DataCopyFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]));
	}

	/**
	 * For a relation row with a master data source set, a referenced-table data source that
	 * differs clears the master table, its key field and source; for example sources 11 and 12
	 * clear it. Otherwise the master's source must be the plan's source or target.
	 */
	private void checkMasterAndSubTable(ChangeData changeData) {
		DynamicObject row = this.getModel().getEntryRowEntity(RELATION_MAPPING,
				changeData.getRowIndex());

		long table_data_source = D.l(row.get("table_data_source_id"));
		long master_table_source = D.l(row.get("master_table_source_id"));

		if (master_table_source != 0L) {
			if ((table_data_source != 0L) && (table_data_source != master_table_source)) {
				this.getView().showMessage(
						ResManager.loadKDString("主数据表数据源与引用数据表数据源不同，请重新选择。",
								"DataCopyFormPlugin_28", "isc-iscb-platform-formplugin", new Object[0]));

				row.set(MASTER_TABLE, null);
				row.set(MASTER_REF_FIELD, null);
				row.set(MASTER_TABLE_SOURCE2, null);
			} else {
				checkWithSrcOrTarTable(row, master_table_source);
			}

		}
	}

	/**
	 * Clears the master table fields when its data source is neither the plan's source nor target
	 * data source.
	 */
	private void checkWithSrcOrTarTable(DynamicObject row, long master_table_source) {
		long data_source_number = D.l(this.getModel().getValue(DATA_SOURCE_ID));
		long data_target_numeber = D.l(this.getModel().getValue(DATA_TARGET_ID));
		if ((master_table_source != data_source_number) && (master_table_source != data_target_numeber)) {
			this.getView().showMessage(
					ResManager.loadKDString("选中的主数据表必须是源对象/目标对象之一，请重新选择。",
							"DataCopyFormPlugin_29", "isc-iscb-platform-formplugin", new Object[0]));

			row.set(MASTER_TABLE, null);
			row.set(MASTER_REF_FIELD, null);
			row.set(MASTER_TABLE_SOURCE2, null);
		}
	}

	/**
	 * Requires both schemas; then adds or removes attachment mapping rows according to
	 * supports_file_copy. Errors are shown instead of propagating.
	 */
	private void changeAttachmentMapping() {
		long srcMetaId = D.l(this.getModel().getValue(SOURCE_SCHEMA_ID));
		long tarMetaId = D.l(this.getModel().getValue(TARGET_SCHEMA_ID));
		if ((srcMetaId == 0L) || (tarMetaId == 0L)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("源对象或目标对象为空。", "DataCopyFormPlugin_30",
									"isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		try {
			if (D.x(this.getModel().getValue(SUPPORTS_FILE_COPY))) {
				appendAttachmentMapping(srcMetaId, tarMetaId);
			} else {
				removeAttachmentMapping(srcMetaId, tarMetaId);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * Removes mapping rows whose target column is one of the attachment fields shared by the two
	 * schemas.
	 */
	private void removeAttachmentMapping(long srcMetaId, long tarMetaId) {
		Map<String, Map<String, Object>> attachmentFields = MetaSchemaUtil.getAttachmentPropInfo(srcMetaId,
				tarMetaId);
		if (!attachmentFields.isEmpty()) {
			DynamicObjectCollection mappings = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("mapping_entries");

			Iterator<DynamicObject> iterator = mappings.iterator();
			while (iterator.hasNext()) {
				DynamicObject item = iterator.next();
				if (attachmentFields.containsKey(D.s(item.get("mapping_tar_column")))) {
					iterator.remove();
				}
			}

			getView().updateView("mapping_entries");
		}
	}

	/**
	 * Adds one mapping row per attachment field not yet mapped. Its source is
	 * "$file_list.tarAttachId", which resolves through the "$file_list" relation that getFileList
	 * describes. The target description is "label - data_type".
	 */
	private void appendAttachmentMapping(long srcMetaId, long tarMetaId) {
		Map<String, Map<String, Object>> attachmentFields = MetaSchemaUtil.getAttachmentPropInfo(srcMetaId,
				tarMetaId);
		if (!attachmentFields.isEmpty()) {
			DynamicObjectCollection mappings = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("mapping_entries");

			for (DynamicObject mapping : mappings) {
				String key = mapping.getString("mapping_tar_column");
				// Removing already-mapped columns from the returned map keeps a second toggle from
				// adding duplicate rows.
				attachmentFields.remove(key);
			}

			for (Map<String, Object> map : attachmentFields.values()) {
				DynamicObject item = mappings.addNew();
				item.set("mapping_src_column", "$file_list.tarAttachId");

				item.set("src_desc", ResManager.loadKDString("目标附件id - string", "DataCopyFormPlugin_31",
						"isc-iscb-platform-formplugin", new Object[0]));
				item.set("candidate_key", Boolean.FALSE);

				item.set("mapping_tar_column", map.get("prop_name"));
				item.set("tar_desc", map.get("prop_label") + " - " + map.get("data_type"));
			}
			getView().updateView("mapping_entries");
		}
	}

	/**
	 * Clearing a source column also clears its description, aggregate function and
	 * value-conversion rule, which depend on that column.
	 */
	private void refreshFieldMapping(ChangeData[] changeSet) {
		DynamicObject row = getModel().getEntryRowEntity("mapping_entries",
				changeSet[0].getRowIndex());
		if (D.s(changeSet[0].getNewValue()) == null) {
			row.set("src_desc", "");
			row.set("aggr_fn", "");
			row.set("value_conver_rule", null);
		}
		getView().updateView("mapping_entries");
	}

	/**
	 * A data_table change feeds table_data_source and master_field; a master_table change feeds
	 * master_table_source and master_ref_field.
	 */
	private void refreshRelationMapping(ChangeData[] changeSet, String field) {
		if ("data_table".equals(field)) {
			DynamicObject object = (DynamicObject) changeSet[0].getNewValue();
			innerRefreshMappingEntry(changeSet[0].getRowIndex(), object, TABLE_DATA_SOURCE, MASTER_FIELD2);

		} else if ("master_table".equals(field)) {
			DynamicObject object = (DynamicObject) changeSet[0].getNewValue();
			innerRefreshMappingEntry(changeSet[0].getRowIndex(), object, MASTER_TABLE_SOURCE2, MASTER_REF_FIELD2);
		}
	}

	/**
	 * A selected table sets the row's data-source field to its schema's group; a cleared table
	 * empties both the data-source field and the key field.
	 */
	private void innerRefreshMappingEntry(int index, DynamicObject object, String tabelName, String field) {
		if (object != null) {
			Object pkValue = object.getPkValue();
			DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "isc_metadata_schema");
			DynamicObject relation = this.getModel().getEntryRowEntity("relation_mapping", index);

			relation.set(tabelName, meta.getDynamicObject("group"));
		} else {
			DynamicObject relation = this.getModel().getEntryRowEntity("relation_mapping", index);

			relation.set(field, null);
			relation.set(tabelName, null);
		}
	}

	/**
	 * Checks the alias character by character against digits, ASCII letters and '_': "order_1"
	 * passes, while "a-b" shows the message; the value itself is kept.
	 */
	private void checkRelationAlias(ChangeData[] changeSet) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RELATION_MAPPING);
		DynamicObject row = entryEntity.get(changeSet[0].getRowIndex());

		String alias = D.s(row.get(RELATION_ALIAS));

		if ((alias == null) || (alias.equals(""))) {
			return;
		}

		for (int i = 0; i < alias.length(); i++) {
			char ch = alias.charAt(i);
			if (((ch < '0') || (ch > '9')) && ((ch < 'a') || (ch > 'z')) && ((ch < 'A') || (ch > 'Z')) && (ch != '_'))
				this.getView().showMessage(
						ResManager.loadKDString(
								"关系别名只允许以字母、数字或下划线作为元素, 不允许使用其他特殊字符。",
								"DataCopyFormPlugin_32", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * For entry_table rows the master_ref_field follows the master table's primary key; for
	 * ref_table rows the master_field follows the data table's primary key. Nothing happens
	 * without a relation type.
	 */
	private void setAssociatedFields(ChangeData[] changeSet) {
		String relationType = D.s(getModel().getValue("relation_type"));
		if (relationType == null) {
			return;
		}
		DynamicObject row = this.getModel().getEntryRowEntity("relation_mapping",
				changeSet[0].getRowIndex());

		if (relationType.equals("entry_table"))
			setInnerFields(row, MASTER_TABLE, MASTER_REF_FIELD2);
		else if (relationType.equals("ref_table"))
			setInnerFields(row, DATA_TABLE, MASTER_FIELD2);
	}

	/**
	 * An empty table clears the key field. A table without a primary key shows a message and lets
	 * checkAssociatedFields clear the field. Otherwise the field is set to the primary key when it
	 * differs.
	 */
	private void setInnerFields(DynamicObject object, String tableName, String innerFields) {
		DynamicObject table = object.getDynamicObject(tableName);
		if (table == null) {
			object.set(innerFields, null);
		} else {
			Object originalPkField = getPrimaryKey(table);
			Object master_field = object.get(innerFields);

			if (originalPkField == null) {
				this.getView()
						.showMessage(
								String.format(ResManager.loadKDString(
										"暂不支持无主键值数据表\"%s\"进行关系映射，请修改当前行信息。",
										"DataCopyFormPlugin_59", "isc-iscb-platform-formplugin", new Object[0]),
										new Object[] {table.get("name") }));
				checkAssociatedFields(object);
				return;
			}

			if (!originalPkField.equals(master_field))
				object.set(innerFields, originalPkField);
		}
	}

	private Object getPrimaryKey(DynamicObject object) {
		return DataCopyValidator.getPrimaryKey(object);
	}

	/**
	 * Re-validates the key field for the row's relation type and refreshes the relation grid.
	 */
	private void checkAssociatedFields(DynamicObject rowObj) {
		Object relationType = rowObj.get(RELATION_TYPE);

		if ("entry_table".equals(relationType)) {
			innerCheck(rowObj, MASTER_TABLE, MASTER_REF_FIELD2);
		} else if ("ref_table".equals(relationType)) {
			innerCheck(rowObj, DATA_TABLE, MASTER_FIELD2);
		}

		getView().updateView("relation_mapping");
	}

	/**
	 * The key field must equal the table's primary key: a table without one clears it, and any
	 * other value is restored to the key with a message. For example choosing "code" when the key
	 * is "id" restores "id".
	 */
	private void innerCheck(DynamicObject rowObj, String tableName, String rowValue) {
		DynamicObject table = rowObj.getDynamicObject(tableName);

		if (table != null) {
			Object primaryKey = getPrimaryKey(table);

			if (primaryKey == null)
				rowObj.set(rowValue, null);
			else if (!primaryKey.equals(rowObj.get(rowValue))) {

				if (MASTER_REF_FIELD2.equals(rowValue)) {
					this.getView()
							.showMessage(
									String.format(ResManager.loadKDString(
											"分录表\"%1$s\"只允许与主数据表的主键字段关联，已为您恢复为\"%2$s\"。",
											"DataCopyFormPlugin_60", "isc-iscb-platform-formplugin", new Object[0]),
											new Object[] {table.get("name"), primaryKey }));
				} else if (MASTER_FIELD2.equals(rowValue)) {
					this.getView()
							.showMessage(
									String.format(ResManager.loadKDString(
											"仅允许外键表\"%1$s\"的主键字与主数据表关联，已为您恢复为\"%2$s\"。",
											"DataCopyFormPlugin_61", "isc-iscb-platform-formplugin", new Object[0]),
											new Object[] {table.get("name"), primaryKey }));
				}

				rowObj.set(rowValue, primaryKey);
			}
		}
	}

	/**
	 * Clears clearedField on the changed row when changedField got a non-empty value or lost a
	 * non-null one. For example setting a fixed value "100" clears the variable, while a
	 * null-to-null change does nothing.
	 */
	private boolean isAffected(String propertyName, PropertyChangedArgs e, boolean affected, String changedField,
			String clearedField) {
		if (changedField.equals(propertyName)) {
			ChangeData[] changeSet = e.getChangeSet();
			String new_filter_value = (String) changeSet[0].getNewValue();
			String old_filter_value = (String) changeSet[0].getOldValue();

			if (((old_filter_value != null) && (!old_filter_value.equals(new_filter_value)))
					|| ((StringUtils.isNotEmpty(new_filter_value))))
			{
				changeSet[0].getDataEntity().set(clearedField, null);
				affected = true;
			}
		}
		return affected;
	}

	/**
	 * The combo value has the form "number/type" and is split at the first '/'. For example,
	 * "_SAVE/save" gives tar_action_number "_SAVE" and tar_action_type "save". A value must
	 * contain '/'; a cleared combo clears both.
	 */
	private boolean setTargetOptionInfo(PropertyChangedArgs e, boolean affected) {
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length > 0) {
			int rowIndex = changeSet[0].getRowIndex();

			String value = (String) changeSet[0].getNewValue();
			if (value == null) {
				this.getModel().setValue("tar_action_number", null, rowIndex);
				this.getModel().setValue("tar_action_type", null, rowIndex);
			} else {
				int i = value.indexOf('/');
				this.getModel().setValue("tar_action_number", value.substring(0, i), rowIndex);

				this.getModel().setValue("tar_action_type", value.substring(i + 1), rowIndex);
			}

			// Returning true makes propertyChanged put the form into edit status.
			affected = true;

			this.getView().updateView("target_actions");
		}
		return affected;
	}

	/**
	 * Offers each non-empty parameter name as both value and caption of the filter_value_var
	 * combo; rows without a name are skipped.
	 */
	private void initFilterParamsCombo() {
		DynamicObjectCollection param_entries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(PARAM_ENTRIES);

		ComboEdit filter_value_var = (ComboEdit) this.getView().getControl(FILTER_VALUE_VAR);

		List<ComboItem> items = new ArrayList();

		for (DynamicObject param_entry : param_entries) {
			ComboItem comboItem = new ComboItem();
			String paramsName = param_entry.getString(PARAMS_NAME2);

			if (StringUtil.isEmpty(paramsName)) {
				continue;
			}
			comboItem.setValue(paramsName);
			comboItem.setCaption(new LocaleString(paramsName));
			items.add(comboItem);
		}

		filter_value_var.setComboItems(items);
	}

	/**
	 * A plain column name is looked up in the schema's properties. A name with exactly one dot
	 * goes to handleMultiLevelDesc, and deeper or unmatched names return null.
	 */
	private String makeColumnDesc(String columnName, DynamicObject schema,
			Map<String, DynamicObject> relationTableMap) {
		DynamicObjectCollection prop_entryentity = schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);

		if (columnName.contains(".")) {
			String[] split = columnName.split("\\.");
			if (split.length == 2)
				return handleMultiLevelDesc(schema, relationTableMap, prop_entryentity, split);
		} else {
			for (DynamicObject dynamicObject : prop_entryentity) {
				if (columnName.equals(dynamicObject.getString(PROP_NAME))) {
					return getDescription(dynamicObject);
				}
			}
		}

		return null;
	}

	/**
	 * With a non-empty relation map the first part is an alias and the description comes from that
	 * table, prefixed by its name; an unknown alias gives null. Otherwise the first part names an
	 * entry property whose sub-schema is loaded to describe the second part, prefixed by the entry
	 * label.
	 */
	private String handleMultiLevelDesc(DynamicObject schema, Map<String, DynamicObject> relationTableMap,
			DynamicObjectCollection prop_entryentity, String[] split) {
		if ((relationTableMap != null) && (relationTableMap.size() > 0)) {
			DynamicObject table = relationTableMap.get(split[0]);
			if (table != null) {
				DynamicObjectCollection table_entryProps = table.getDynamicObjectCollection(PROP_ENTRYENTITY2);
				for (DynamicObject table_entryProp : table_entryProps) {
					if (split[1].equals(table_entryProp.getString(PROP_NAME))) {
						return AutoMappingUtil.getDescription(table_entryProp, table.getString("name"));
					}
				}
			}
		} else
			for (DynamicObject prop : prop_entryentity) {
				if (split[0].equals(prop.getString(PROP_NAME))) {
					DynamicObject entrySchema = AutoMappingUtil.getSchema(prop, schema.getLong("group_id"));

					DynamicObjectCollection entryProps = entrySchema
							.getDynamicObjectCollection(PROP_ENTRYENTITY2);

					for (DynamicObject entryProp : entryProps) {
						if (split[1].equals(entryProp.getString(PROP_NAME))) {
							return AutoMappingUtil.getDescription(entryProp, prop.getString("prop_label"));
						}
					}
				}
			}
		return null;
	}

	/**
	 * For a source change, sets data_source to the schema's group, defaults an empty name to
	 * "group-schema" (group "A" and schema "B" give "A-B"), defaults the number and rebuilds
	 * parameter rows, combo and visibility. A target change sets data_target and the number.
	 */
	private void doWhenSchemaFieldChange(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();

		if (changeSet.length > 0) {
			DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
			// Clearing the schema leaves the derived fields as they were.
			if (newValue == null) {
				return;
			}
			long schema_id = ((Long) newValue.get("id")).longValue();
			DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_metadata_schema");
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(Long.valueOf(schema_id),
					entityType);

			DynamicObject group = schema.getDynamicObject("group");

			if ("source_schema".equals(propertyName)) {
				getModel().getDataEntity().set("data_source", group);

				if (StringUtil.isEmpty(getModel().getValue("name").toString())) {
					getModel().setValue("name", group.getString("name") + '-' + schema.getString("name"));
				}

				generateDefaultNumber();

				setParamsEntryData(schema);

				initFilterParamsCombo();

				showParamsEntryentity();

			} else {
				getModel().getDataEntity().set("data_target", group);
				generateDefaultNumber();
			}

			setParamsEntryStyle();

			getView().updateView("param_entries");
		}
	}

	/**
	 * Drops the rows copied from the previous schema, keeping custom ones, then for QUERY schemas
	 * appends one locked row per schema parameter with an empty label and is_customized false.
	 */
	private void setParamsEntryData(DynamicObject schema) {
		IDataModel dataModel = this.getModel();
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		DynamicObjectCollection entryEntries = model.getDataEntity(true)
				.getDynamicObjectCollection(PARAM_ENTRIES);

		Iterator<DynamicObject> iterator = entryEntries.iterator();
		while (iterator.hasNext()) {
			DynamicObject item = iterator.next();
			if (Boolean.FALSE.equals(item.get(IS_CUSTOMIZED))) {
				iterator.remove();
			}
		}

		if ("QUERY".equals(schema.getString("type"))) {
			model.beginInit();

			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField(PARAMS_NAME2, new Object[0]);
			vs.addField(PARAMS_LABEL, new Object[0]);
			vs.addField(PARAMS_DATA_TYPE, new Object[0]);
			vs.addField(IS_CUSTOMIZED, new Object[0]);
			vs.addField(PARAMS_REMARK, new Object[0]);

			getModel().getEntryEntity(PARAM_ENTRIES);
			DynamicObjectCollection schemaParamEntries = schema
					.getDynamicObjectCollection(PARAM_ENTRYENTITY);

			// Values are added in the same order as the fields declared above: name, label, data
			// type, customized flag, remark.
			for (DynamicObject schemaParamEntry : schemaParamEntries)
				vs.addRow(new Object[] {
						schemaParamEntry.get(PARAM_NUMBER), "", schemaParamEntry.get(PARAM_TYPE),
						Boolean.FALSE, schemaParamEntry.get("param_remark")
				});
			model.batchCreateNewEntryRow(PARAM_ENTRIES, vs);

			model.endInit();
		}
	}

	/**
	 * Rebuilds the parameter rows: schema parameters first, keeping labels users gave them, then
	 * custom rows whose names are not schema parameters. For example schema p1, p2 and rows p1
	 * labelled "L1" and custom c1 become p1 "L1", p2 "", c1.
	 */
	private void resetParamsEntryData(DynamicObject metadataSchema) {
		DynamicObjectCollection schemaParamsEntries = metadataSchema.getDynamicObjectCollection("param_entryentity");

		DynamicObjectCollection dcParamEntries = this.getModel().getEntryEntity(PARAM_ENTRIES);

		List<Map<String, String>> paramsDataList = new ArrayList(schemaParamsEntries.size());

		getCurrentData(schemaParamsEntries, paramsDataList);

		List<Map<String, String>> newDataList = new ArrayList();

		updateParamsData(dcParamEntries, paramsDataList, newDataList);
		paramsDataList.addAll(newDataList);
		dcParamEntries.clear();
		if (!paramsDataList.isEmpty())
			for (Map<String, String> paramData : paramsDataList) {
				DynamicObject newItem = dcParamEntries.addNew();

				newItem.set(PARAMS_NAME2, paramData.get(PARAM_NUMBER));
				newItem.set(PARAMS_DATA_TYPE, paramData.get(PARAM_TYPE));
				newItem.set(PARAMS_REMARK, paramData.get(PARAM_REMARK));
				newItem.set(IS_CUSTOMIZED, Boolean.valueOf(D.x(paramData.get(IS_CUSTOMIZED))));

				newItem.set(PARAMS_LABEL, paramData.get(PARAM_LABEL));
			}
	}

	/**
	 * Seeds one map per schema parameter, marked non-custom with an empty label.
	 */
	private void getCurrentData(DynamicObjectCollection schemaParamsEntries,
			List<Map<String, String>> paramsDataList) {
		for (DynamicObject schemaParamsEntry : schemaParamsEntries) {
			Map<String, String> map = new HashMap(1);
			map.put(PARAM_NUMBER, schemaParamsEntry.getString(PARAM_NUMBER));
			map.put(PARAM_TYPE, schemaParamsEntry.getString(PARAM_TYPE));
			map.put(PARAM_REMARK, schemaParamsEntry.getString("param_remark"));
			map.put(IS_CUSTOMIZED, "false");
			map.put(PARAM_LABEL, "");
			paramsDataList.add(map);
		}
	}

	/**
	 * A non-custom row copies its label onto the schema parameter with the same name. A custom row
	 * is appended only when no schema parameter has its name.
	 */
	private void updateParamsData(DynamicObjectCollection dcParamEntries,
			List<Map<String, String>> paramsDataList, List<Map<String, String>> newDataList) {
		for (DynamicObject dcParamEntry : dcParamEntries) {
			if (Boolean.FALSE.equals(dcParamEntry.get(IS_CUSTOMIZED))) {
				for (Map<String, String> paramData : paramsDataList) {
					if (paramData.get(PARAM_NUMBER).equals(dcParamEntry.getString(PARAMS_NAME2))) {
						paramData.put(PARAM_LABEL, dcParamEntry.getString(PARAMS_LABEL));
						break;
					}
				}
			} else if (!isExists(paramsDataList, dcParamEntry)) {
				Map<String, String> map = new HashMap(1);
				map.put(PARAM_NUMBER, dcParamEntry.getString(PARAMS_NAME2));
				map.put(PARAM_TYPE, dcParamEntry.getString(PARAMS_DATA_TYPE));
				map.put(PARAM_REMARK, dcParamEntry.getString(PARAMS_REMARK));
				map.put(IS_CUSTOMIZED, "true");
				map.put(PARAM_LABEL, dcParamEntry.getString(PARAMS_LABEL));
				newDataList.add(map);
			}

		}

	}

	/**
	 * Besides answering the question, copies the custom row's label onto every schema parameter
	 * with the same name, so that row merges into the schema one and stays non-custom.
	 */
	private boolean isExists(List<Map<String, String>> paramsDataList, DynamicObject dcParamEntry) {
		boolean isExist = false;
		for (Map<String, String> paramData : paramsDataList) {
			if (paramData.get(PARAM_NUMBER).equals(dcParamEntry.getString(PARAMS_NAME2))) {
				paramData.put(PARAM_LABEL, dcParamEntry.getString(PARAMS_LABEL));
				isExist = true;
			}
		}

		return isExist;
	}

	/**
	 * Locks name, data type, customized flag and remark on schema-derived rows; the label stays
	 * editable.
	 */
	private void setParamsEntryStyle() {
		DynamicObjectCollection dcParamEntries = this.getModel().getEntryEntity(PARAM_ENTRIES);
		int size = dcParamEntries.size();
		if (size == 0) {
			return;
		}

		for (int i = 0; i < size; i++) {
			if (Boolean.FALSE.equals(dcParamEntries.get(i).get(IS_CUSTOMIZED)))
				getView().setEnable(Boolean.FALSE, i,
						new String[] {PARAMS_NAME2, PARAMS_DATA_TYPE, IS_CUSTOMIZED, PARAMS_REMARK });
		}
	}

	/**
	 * Fills an empty number with "sourceNumber-targetNumber" once both schemas are set; a typed
	 * number is kept.
	 */
	private void generateDefaultNumber() {
		if (!StringUtil.isEmpty(getModel().getValue("number").toString())) {
			return;
		}

		if ((((Long) getModel().getValue(SOURCE_SCHEMA_ID)).longValue() == 0L)
				|| (((Long) getModel().getValue(TARGET_SCHEMA_ID)).longValue() == 0L)) {
			return;
		}

		DynamicObject src = (DynamicObject) getModel().getValue(SOURCE_SCHEMA);
		DynamicObject tar = (DynamicObject) getModel().getValue(TARGET_SCHEMA);

		getModel().setValue("number",
				new StringBuilder().append(src.getString("number")).append("-").append(tar.getString("number")).toString());
	}

	/**
	 * Builds target actions valued "number/type", split again in setTargetOptionInfo. TABLE
	 * schemas get four built-in actions; schema operations follow, skipping insert for tables. The
	 * built-in delete is added only for tables without operations. A TABLE with operations insert
	 * and update gives four built-ins plus update.
	 */
	public static List<ComboItem> getActionComboItems(DynamicObject schema) {
		List<ComboItem> list = new ArrayList();

		boolean isTable = schema.getString("type").equals("TABLE");

		if (isTable) {
			list.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 保存）",
					"DataCopyFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0])), "_SAVE/save"));

			list.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 新增）",
					"DataCopyFormPlugin_40", "isc-iscb-platform-formplugin", new Object[0])), "_INSERT/insert"));

			list.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 修改）",
					"DataCopyFormPlugin_41", "isc-iscb-platform-formplugin", new Object[0])), "_UPDATE/update"));
			list.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - UPSERT）",
					"DataCopyFormPlugin_69", "isc-iscb-platform-formplugin", new Object[0])), "_UPSERT/save"));
		}
		boolean hasOperations = false;
		for (DynamicObject p : (DynamicObjectCollection) schema
				.get("op_entryentity")) {
			String op_type = p.getString("op_type");
			String op_number = p.getString("op_number");
			String op_label = p.getString("op_label");
			hasOperations = true;
			if ((!isTable) || (!"insert".equals(op_type))) {
				list.add(new ComboItem(new LocaleString(op_label), op_number + "/" + op_type));
			}
		}

		if ((isTable) && (!hasOperations)) {
			list.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 删除）",
					"DataCopyFormPlugin_42", "isc-iscb-platform-formplugin", new Object[0])), "_DELETE/delete"));
		}

		return list;
	}

	/**
	 * Routes each picker's result by its action id. Property, filter, relation and sort pickers
	 * return either a list for batch filling or a single map with "$row".
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ((action.equals("get_property")) || (action.equals("get_filter")) || (action.equals("get_relation"))
				|| (action.equals("get_sort"))) {
			Object returnData = evt.getReturnData();
			if ((returnData instanceof List)) {

				List<Map<String, Object>> data = (List) returnData;
				AutoMappingUtil.setReturnListValues(data, getView());
			} else {
				setReturnValues(returnData, action);
			}

		} else if ("get_script".equals(action)) {
			setScript(evt);
		} else if ("get_iscenv_var".equals(action)) {
			SetFilterUtil.setIscVariable(evt, getView());
		} else if ("getFixedValue".equals(action)) {
			Object data = evt.getReturnData();

			Map<?, ?> map = (Map) data;
			Object rowValue = map.get("$row");
			Object expression = map.get("expression");

			if ((rowValue != null) && (expression != null)) {
				DynamicObject row = getView().getModel().getEntryRowEntity("mapping_entries",
						D.i(rowValue));

				row.set("fixed_value", D.s(expression));

				getView().updateView("mapping_entries");
			}
		}
		else if ("get_aggr_fn".equals(action)) {
			SetFilterUtil.setReturnVariable(evt, getView(), "mapping_entries", "aggr_fn", "aggr_fn");
		} else if ("write_mapping".equals(action)) {
			writeMapping(evt);
		} else if ("tar_action_params".equals(action)) {
			Object data = evt.getReturnData();
			if ((data instanceof Map)) {
				Map<?, ?> map = (Map) data;
				Object rowValue = map.get("$row");
				Object expression = map.get("op_param");
				DynamicObject row = getView().getModel()
						.getEntryRowEntity("target_actions", D.i(rowValue));
				row.set("tar_action_params", D.s(expression));

				getView().updateView("target_actions");
			}
		} else if ("write_mapping_by_ai".equals(action)) {
			writeMappingbyAi(evt);
		} else if ("re_write_dc_prop".equals(action)) {
			reloadDataFromMockTest(evt);
		} else if ("select_strategy".equals(evt.getActionId())) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			if ((returnData != null) && (returnData.size() == 1)) {
				ListSelectedRow privacyObj = returnData.get(0);
				EntryGrid mapping_entries = (EntryGrid) getControl("mapping_entries");
				int[] selectRows = mapping_entries.getSelectRows();

				if ((selectRows != null) && (selectRows.length == 1)) {
					DynamicObjectCollection entries = this.getModel().getDataEntity(true)
							.getDynamicObjectCollection(MAPPING_ENTRIES);
					DynamicObject item = entries.get(selectRows[0]);
					item.set("privacy_num", privacyObj.getNumber());
					item.set("op", ResManager.loadKDString("查看数据标签详情", "WebApiPrivacyFormPlugin_3",
							"isc-iscb-platform-formplugin", new Object[0]));

					this.getView().updateView(MAPPING_ENTRIES, selectRows[0]);
				}
			}
		}
	}

	/**
	 * Replaces all mapping rows with one row per target column in the target metadata order. An AI
	 * suggestion is applied only when its source column exists in the source metadata; source
	 * column, description, fixed value and aggregate come from it.
	 */
	private void writeMappingbyAi(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();

		if ((returnData instanceof List)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection mapping_entries = dataEntity
					.getDynamicObjectCollection(MAPPING_ENTRIES);
			mapping_entries.clear();

			List<Map<String, String>> aiDataList = (List) returnData;
			Map<String, Map<String, String>> aiDataMap = new HashMap(aiDataList.size());
			for (Map<String, String> map : aiDataList) {
				aiDataMap.put(map.get("tar_col"), map);
			}

			Map<String, String> srcMetaDesc = getMetaDesc(D.l(this.getModel().getValue(SOURCE_SCHEMA_ID)));
			Map<String, String> tarMetaDesc = getMetaDesc(D.l(this.getModel().getValue(TARGET_SCHEMA_ID)));

			for (Map.Entry<String, String> entry : tarMetaDesc.entrySet()) {
				String column = entry.getKey();
				String desc = entry.getValue();

				DynamicObject item = mapping_entries.addNew();
				item.set(MAPPING_TAR_COLUMN, column);
				item.set(TAR_DESC, desc);
				item.set("candidate_key", Boolean.FALSE);

				Map<String, String> mapping = (Map) aiDataMap.get(column);
				if ((mapping != null) && (srcMetaDesc.containsKey(mapping.get("src_col")))) {
					item.set(MAPPING_SRC_COLUMN, mapping.get("src_col"));
					item.set(SRC_DESC, srcMetaDesc.get(mapping.get("src_col")));
					item.set("fixed_value", mapping.get("direct_assign"));
					item.set("aggr_fn", mapping.get("expression"));
				}
			}

			dataEntity.set(MAPPING_ENTRIES, mapping_entries);

			getView().updateView(MAPPING_ENTRIES);
		}
	}

	/**
	 * Parses the schema description JSON into an insertion-ordered map and flattens it into
	 * column-to-description entries.
	 */
	private Map<String, String> getMetaDesc(long metaSchemaId) {
		String metaDescJson = GetMetaSchemaDesc.buildMetaSmartDesc(metaSchemaId);

		Map<String, Object> meta = (Map) JSONObject.parseObject(metaDescJson,
				new TypeReference<LinkedHashMap<String, Object>>() {
		}, new Feature[0]);
		Map<String, String> metaDescTileMap = new LinkedHashMap(16);
		tileMeta("", metaDescTileMap, meta);
		return metaDescTileMap;
	}

	/**
	 * Nested maps become dotted keys: {"a":"x","e":{"b":"y"}} gives "a" to "x" and "e.b" to "y".
	 */
	private void tileMeta(String parentColumn, Map<String, String> metaDescTileMap,
			Map<String, Object> meta) {
		for (Map.Entry<String, Object> entry : meta.entrySet()) {
			String column = entry.getKey();
			Object value = entry.getValue();
			if ((value instanceof Map))
				tileMeta(new StringBuilder().append(column).append('.').toString(), metaDescTileMap, (Map) value);
			else
				metaDescTileMap.put(new StringBuilder().append(parentColumn).append(column).toString(),
						D.s(value));
		}
	}

	/**
	 * Copies the debugged plan from the mock-test result's "reWrite_OBJ" back into this form,
	 * scripts with their tags and the four entry collections, then asks the user to save again.
	 */
	public void reloadDataFromMockTest(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();

		if ((returnData instanceof Map)) {
			DynamicObject schema = (DynamicObject) ((Map) returnData).get("reWrite_OBJ");

			this.getModel().setValue("contains_dynamic_filter",
					D.s(schema.get("contains_dynamic_filter")));
			this.getModel().setValue(SRC_RETRIEVE_SCRIPT,
					D.s(schema.get(SRC_RETRIEVE_SCRIPT)));
			this.getModel().setValue("src_retrieve_script_tag",
					D.s(schema.get("src_retrieve_script_tag")));

			this.getModel().setValue("reader_script", D.s(schema.get("reader_script")));
			this.getModel().setValue("reader_script_tag",
					D.s(schema.get("reader_script_tag")));
			innerReloadEntries(schema, "param_entries");

			innerReloadEntries(schema, "filter_entries");

			this.getModel().setValue("mapping_script", D.s(schema.get("mapping_script")));
			this.getModel().setValue("mapping_script_tag",
					D.s(schema.get("mapping_script_tag")));
			innerReloadEntries(schema, "mapping_entries");

			this.getModel().setValue("target_handler", D.s(schema.get("target_handler")));
			this.getModel().setValue(TARGET_SCRIPT,
					D.s(schema.get(TARGET_SCRIPT)));
			this.getModel().setValue("target_script_tag",
					D.s(schema.get("target_script_tag")));
			this.getModel().setValue("proxy_user", D.s(schema.get("proxy_user")));

			innerReloadEntries(schema, "target_actions");

			this.getView()
					.showSuccessNotification(
							ResManager.loadKDString(
									"调试内容已成功反写到当前集成方案配置页面，请重新保存方案。",
									"DataCopyFormPlugin_71", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(5000));
		}
	}

	/**
	 * Merges the returned rows into the form's rows by primary key, refreshes the entry cache and
	 * the grid.
	 */
	public void innerReloadEntries(DynamicObject schema, String entryName) {
		DynamicObjectCollection orignalEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(entryName);
		DynamicObjectCollection newEntries = schema.getDynamicObjectCollection(entryName);
		DynamicObjectType dynamicObjectType = orignalEntries.getDynamicObjectType();

		Map<Long, DynamicObject> newEntryMap = getNewEntriesMap(newEntries, dynamicObjectType);

		resetEntries(entryName, orignalEntries, dynamicObjectType, newEntryMap);

		this.getModel().updateEntryCache(this.getModel().getEntryEntity(entryName));

		this.getView().updateView(entryName);
	}

	/**
	 * Keys the returned rows by primary key in their order; rows without one get a new id written
	 * into them, so they land in the append step.
	 */
	public Map<Long, DynamicObject> getNewEntriesMap(DynamicObjectCollection newEntries,
			DynamicObjectType dynamicObjectType) {
		Map<Long, DynamicObject> newEntryMap = new LinkedHashMap(newEntries.size());
		for (DynamicObject newEntry : newEntries) {
			long pk = D.l(newEntry.getPkValue());
			if (pk == 0L) {
				pk = DB.genLongId(dynamicObjectType.getAlias());
				newEntry.set(dynamicObjectType.getPrimaryKey(), Long.valueOf(pk));
			}
			newEntryMap.put(Long.valueOf(pk), newEntry);
		}
		return newEntryMap;
	}

	/**
	 * Original rows missing from the new set are removed, matched rows are overwritten field by
	 * field, and the rest are appended. For example originals 1, 2 and new 2, 3 remove 1, update 2
	 * and append 3.
	 */
	public void resetEntries(String entryName, DynamicObjectCollection orignalEntries,
			DynamicObjectType dynamicObjectType,
			Map<Long, DynamicObject> newEntryMap) {
		DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

		Iterator<DynamicObject> iterator = orignalEntries.iterator();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			long pk = D.l(next.getPkValue());
			DynamicObject obj = newEntryMap.get(Long.valueOf(pk));
			if (obj == null) {
				iterator.remove();
			} else {
				for (IDataEntityProperty property : properties) {
					String propertyName = property.getName();
					next.set(propertyName, obj.get(propertyName));
					newEntryMap.remove(Long.valueOf(pk));
				}
			}
		}

		if (newEntryMap.size() > 0) {
			orignalEntries = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(entryName);
			for (Map.Entry<Long, DynamicObject> entry : newEntryMap.entrySet()) {
				DynamicObject obj = entry.getValue();

				DynamicObject item = orignalEntries.addNew();
				for (IDataEntityProperty property : properties) {
					String propertyName = property.getName();
					item.set(propertyName, obj.get(propertyName));
				}
			}
		}
	}

	/**
	 * Replaces the mapping rows with the rows the field-mapping form returned.
	 */
	private void writeMapping(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if ((returnData instanceof DynamicObjectCollection)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection mapping_entries = dataEntity
					.getDynamicObjectCollection(MAPPING_ENTRIES);
			mapping_entries.clear();

			reconstructMapping((DynamicObjectCollection) returnData, mapping_entries);

			dataEntity.set(MAPPING_ENTRIES, mapping_entries);

			getView().updateView(MAPPING_ENTRIES);
		}
	}

	/**
	 * Rows targeting entry fields are skipped; copied rows start with candidate_key false.
	 */
	private void reconstructMapping(DynamicObjectCollection list,
			DynamicObjectCollection mapping_entries) {
		for (DynamicObject o : list) {
			if (!o.getBoolean("tar_is_entry")) {
				DynamicObject item = mapping_entries.addNew();

				item.set("mapping_tar_column", o.getString("mapping_tar_column"));
				item.set("tar_desc", o.getString("tar_desc"));

				item.set("candidate_key", Boolean.FALSE);

				item.set("mapping_src_column", o.getString("mapping_src_column"));
				item.set(SRC_DESC, o.getString(SRC_DESC));
			}
		}
	}

	/**
	 * Single-row results carry "$row" as the index of the row to fill; without it nothing is
	 * changed.
	 */
	private void setReturnValues(Object data, String action) {
		if ((data instanceof Map)) {
			Map<?, ?> map = (Map) data;
			Object rowValue = map.get("$row");

			if (rowValue != null) {
				int index = Integer.parseInt(rowValue.toString());
				if (action.equals("get_property")) {
					AutoMappingUtil.setMappingColumnValues((Map) data, index, getView());
				} else if (action.equals("get_filter")) {
					setFilterColumnValues((Map) data, index);
				} else if (action.equals("get_relation")) {
					setRelationMappingColumnValues((Map) data, index);
				} else if (action.equals("get_sort")) {
					setSortFieldColumnValues((Map) data, index);
				}
			}
		}
	}

	private void setFilterColumnValues(Map<?, ?> data, int index) {
		DynamicObject row = this.getModel().getEntryRowEntity("filter_entries", index);
		row.set(FILTER_COLUMN, EntryFilterUtil.getFilterColumn(data));
		row.set(FILTER_LABEL, data.get("name"));
		getView().updateView("filter_entries");
	}

	/**
	 * The "$type" value names the field to set, so the relation picker writes master_field or
	 * master_ref_field directly; checkAssociatedFields may restore it to the primary key.
	 */
	private void setRelationMappingColumnValues(Map<?, ?> data, int index) {
		DynamicObject row = this.getModel().getEntryRowEntity(RELATION_MAPPING,
				index);
		String type = D.s(data.get("$type"));
		row.set(type, data.get("number"));
		checkAssociatedFields(row);
	}

	private void setSortFieldColumnValues(Map<?, ?> data, int index) {
		DynamicObject row = this.getModel().getEntryRowEntity(SORT_ENTRIES,
				index);
		row.set("sort_field", data.get("number"));
		row.set("sort_field_label", data.get("name"));

		getView().updateView(SORT_ENTRIES);
	}

	/**
	 * Required by the listener interface; single clicks do nothing, double clicks are handled in
	 * cellDoubleClick.
	 */
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	/**
	 * Describes the virtual attachment table as an entry_table relation row joined to the schema
	 * on "id" under alias "$file_list". Failures are wrapped in IscBizException.
	 */
	public Map<String, Object> getFileList(long metaId) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(metaId), "isc_metadata_schema");

		try {
			DynamicObject dataSource = meta.getDynamicObject("group");
			DynamicObject fileListMeta = MetaSchemaUtil.createVirtualFileListMeta(dataSource);

			Map<String, Object> entry = new HashMap();
			entry.put(RELATION_TYPE, "entry_table");

			entry.put("data_table_id", fileListMeta.getPkValue());
			entry.put("table_data_source_id", dataSource.getPkValue());
			entry.put("master_table_id", meta.getPkValue());
			entry.put("master_ref_field", "id");
			entry.put(RELATION_ALIAS, "$file_list");
			entry.put("relation_remark", ResManager.loadKDString("附件信息表", "DataCopyFormPlugin_43",
					"isc-iscb-platform-formplugin", new Object[0]));
			return entry;
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("获取附件虚拟元数据出错。", "DataCopyFormPlugin_44",
					"isc-iscb-platform-formplugin", new Object[0]), e);
		}
	}

	/**
	 * Opens the picker that fits the double-clicked column; nothing opens in view status or, for
	 * schema-based pickers, while the needed schema is missing.
	 */
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		OperationStatus status = getView().getFormShowParameter().getStatus();

		if (OperationStatus.VIEW == status) {
			return;
		}

		long srcId = ((Long) this.getModel().getValue(SOURCE_SCHEMA_ID)).longValue();

		long tarId = ((Long) this.getModel().getValue(TARGET_SCHEMA_ID)).longValue();

		String fieldKey = cellClickEvent.getFieldKey();
		int row = cellClickEvent.getRow();
		if (((fieldKey.equals("mapping_src_column")) || (fieldKey.equals("src_desc")))
				&& (srcId != 0L))
		{
			Map<String, Object> param = new HashMap();
			param.put("id", Long.valueOf(srcId));
			param.put("$type", "src");
			param.put("$row", Integer.valueOf(row));
			// The relations go into a new list so the virtual attachment row can be added for the
			// picker only, when file copy is on.
			List<Map<String, Object>> relations = new ArrayList<Map<String, Object>>(DynamicObjectUtil.objectCollection2List(getModel().getEntryEntity(RELATION_MAPPING)));
			if (D.x(this.getModel().getValue(SUPPORTS_FILE_COPY))) {
				relations.add(getFileList(srcId));
			}

			param.put(RELATION_MAPPING, relations);
			FormOpener.showForm(this, "isc_meta_property_tree",
					ResManager.loadKDString("选择源对象属性", "DataCopyFormPlugin_45",
							"isc-iscb-platform-formplugin", new Object[0]),
					param, "get_property");
		} else if (((fieldKey.equals("mapping_tar_column")) || (fieldKey.equals("tar_desc"))) && (tarId != 0L))
		{
			Map<String, Object> param = new HashMap();
			param.put("id", Long.valueOf(tarId));
			param.put("$type", "tar");
			param.put("$row", Integer.valueOf(row));

			List<Map<String, Object>> relations = DynamicObjectUtil.objectCollection2List(
					getModel().getEntryEntity(RELATION_MAPPING));

			param.put(RELATION_MAPPING, relations);

			FormOpener.showForm(this, "isc_meta_property_tree",
					ResManager.loadKDString("选择目标对象属性", "DataCopyFormPlugin_1",
							"isc-iscb-platform-formplugin", new Object[0]),
					param, "get_property");
		} else if (((fieldKey.equals("filter_column")) || (fieldKey.equals("filter_label"))) && (srcId != 0L))
		{
			Map<String, Object> param = new HashMap();
			param.put("id", Long.valueOf(srcId));
			param.put("$row", Integer.valueOf(row));
			param.put("notExpandMultiLangNode", Boolean.valueOf(true));

			EntryFilterUtil.showFormByConnType(this, srcId, param, "get_filter");
		} else if (((fieldKey.equals(MASTER_FIELD2)) || (fieldKey.equals(MASTER_REF_FIELD2))))
		{
			openRelationFieldForm(cellClickEvent, fieldKey);
		} else if (((fieldKey.equals("sort_field")) || (fieldKey.equals("sort_field_label"))) && (srcId != 0L))
		{
			Map<String, Object> param = new HashMap();
			param.put("id", Long.valueOf(srcId));
			param.put("$row", Integer.valueOf(row));

			FormOpener.showForm(this, "isc_meta_properties",
					ResManager.loadKDString("选择元数据属性", "DataCopyFormPlugin_46",
							"isc-iscb-platform-formplugin", new Object[0]),
					param, "get_sort");
		} else if (fieldKey.equals(FILTER_VALUE_FIXED)) {
			Map<String, Object> params = new HashMap();
			params.put("$row", Integer.valueOf(row));
			params.put("isTrigger", Boolean.TRUE);
			FormOpener.showForm(this, "fixed_value_selector",
					ResManager.loadKDString("选择表达式", "DataCopyFormPlugin_65",
							"isc-iscb-platform-formplugin", new Object[0]),
					params, "get_iscenv_var");
		} else if (fieldKey.equals("fixed_value")) {
			Map<String, Object> params = new HashMap();
			params.put("$row", Integer.valueOf(row));
			params.put("isTrigger", Boolean.TRUE);
			FormOpener.showForm(this, "fixed_value_selector",
					ResManager.loadKDString("选择表达式", "DataCopyFormPlugin_65",
							"isc-iscb-platform-formplugin", new Object[0]),
					params, "getFixedValue");
		} else if (fieldKey.equals("aggr_fn")) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity("mapping_entries", row);

			String fixedValue = D.s(rowEntity.get("fixed_value"));
			if (!StringUtil.isEmpty(fixedValue)) {
				this.getView().showTipNotification(ResManager.loadKDString("直接赋值字段已存在值，不支持选择聚合运算。",
						"DataCopyFormPlugin_67", "isc-iscb-platform-formplugin", new Object[0]));

				return;
			}

			Map<String, Object> params = new HashMap();
			params.put("$row", Integer.valueOf(row));
			FormOpener.showForm(this, "isc_aggr_fn_selecor",
					ResManager.loadKDString("选择聚合函数", "DataCopyFormPlugin_48",
							"isc-iscb-platform-formplugin", new Object[0]),
					params, "get_aggr_fn");
		} else if ("tar_action_params".equals(fieldKey)) {
			Map<String, Object> params = new HashMap();
			params.put("$row", Integer.valueOf(row));

			params.put("op_param", getModel().getDataEntity(true)
					.getDynamicObjectCollection("target_actions").get(row).getString("tar_action_params"));

			FormOpener.showForm(this, "isc_op_params_selecor",
					ResManager.loadKDString("选择操作参数", "DataCopyFormPlugin_62",
							"isc-iscb-platform-formplugin", new Object[0]),
					params, "tar_action_params");
		}
	}

	private void openRelationFieldForm(CellClickEvent cellClickEvent, String fieldKey) {
		DynamicObject rowEntity = getModel().getEntryRowEntity(RELATION_MAPPING,
				cellClickEvent.getRow());
		// master_field picks from the data table, master_ref_field from the master table; "$type"
		// carries the field key back to setRelationMappingColumnValues.
		long id = MASTER_FIELD2.equals(fieldKey) ? D.l(rowEntity.get("data_table_id"))
				: D.l(rowEntity.get("master_table_id"));

		if (id != 0L) {
			Map<String, Object> param = new HashMap();
			param.put("id", Long.valueOf(id));
			param.put("$type", fieldKey);
			param.put("$row", Integer.valueOf(cellClickEvent.getRow()));

			FormOpener.showForm(this, "isc_meta_properties",
					ResManager.loadKDString("选择字段", "DataCopyFormPlugin_49",
							"isc-iscb-platform-formplugin", new Object[0]),
					param, "get_relation");
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择数据表。",
					"DataCopyFormPlugin_50", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * An unsaved plan (id 0) has no triggers, so a short tip replaces the list.
	 */
	private void openDataCopyTriggerList() {
		Object dataCopyId = this.getModel().getValue("id");
		if (D.l(dataCopyId) != 0L)
			FormOpener.showList(this, ISC_DATA_COPY_TRIGGER, DATA_COPY, dataCopyId);
		else
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("暂无与该集成方案相关联的启动方案。",
									"DataCopyFormPlugin_51", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(800));
	}

	/**
	 * Loads the disabled triggers (enable "0") of this plan, submits them and enables their
	 * subscriber queue before running the enable operation. Full success shows a message, any
	 * shortfall goes to CommonUtil.check.
	 */
	private void enableTrigger() {
		Object dataCopyId = this.getModel().getValue("id");
		if (D.s(dataCopyId) == null) {
			return;
		}
		QFilter qFilter = new QFilter(DATA_COPY, "=", dataCopyId).and(ENABLE, "=", "0");

		DynamicObjectCollection items = QueryServiceHelper.query("isc_data_copy_trigger", "id",
				new QFilter[] {qFilter });

		List<Long> tids = new ArrayList(items.size());
		for (DynamicObject item : items) {
			tids.add(Long.valueOf(item.getLong("id")));
		}

		DynamicObject[] triggers = BusinessDataServiceHelper.load(tids.toArray(),
				EntityMetadataCache.getDataEntityType(ISC_DATA_COPY_TRIGGER));

		if (CollectionUtils.isEmpty(triggers)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("暂无与该集成方案相关联的启动方案。",
									"DataCopyFormPlugin_51", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(800));
			return;
		}

		DataCopyTriggerListPlugin.submit(triggers);
		TriggerPluginUtil.enableSubscriberQueue(this, triggers);

		OperationResult result = OperationServiceHelper.executeOperate("enable", ISC_DATA_COPY_TRIGGER, triggers,
				OperateOption.create());

		if (triggers.length == result.getSuccessPkIds().size())
			this.getView().showSuccessNotification(
					ResManager.loadKDString("关联的启动方案已全部启用成功。",
							"DataCopyFormPlugin_70", "isc-iscb-platform-formplugin", new Object[0]),
					Integer.valueOf(1000));
		else
			CommonUtil.check(result);
	}

	/**
	 * Loads the enabled triggers (enable "1"), cancels them and runs the disable operation; a
	 * failed or partial result goes to CommonUtil.check.
	 */
	private void disableTrigger() {
		Object dataCopyId = this.getModel().getValue("id");
		if (D.s(dataCopyId) == null) {
			return;
		}
		QFilter qFilter = new QFilter(DATA_COPY, "=", dataCopyId).and(ENABLE, "=", "1");

		DynamicObjectCollection items = QueryServiceHelper.query(ISC_DATA_COPY_TRIGGER, "id",
				new QFilter[] {qFilter });

		List<Long> tids = new ArrayList(items.size());
		for (DynamicObject item : items) {
			tids.add(Long.valueOf(item.getLong("id")));
		}

		DynamicObject[] triggers = BusinessDataServiceHelper.load(tids.toArray(),
				EntityMetadataCache.getDataEntityType(ISC_DATA_COPY_TRIGGER));

		if (CollectionUtils.isEmpty(triggers)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("暂无与该集成方案相关联的启动方案。",
									"DataCopyFormPlugin_51", "isc-iscb-platform-formplugin", new Object[0]),
							Integer.valueOf(800));
			return;
		}

		DataCopyTriggerListPlugin.cancel(triggers);

		OperationResult result = OperationServiceHelper.executeOperate("disable", ISC_DATA_COPY_TRIGGER, triggers,
				OperateOption.create());

		if ((!result.isSuccess()) || (triggers.length != result.getSuccessPkIds().size()))
			CommonUtil.check(result);
	}

	/**
	 * Existence query for triggers of this plan with the given enable value; a null id gives
	 * false.
	 */
	private boolean hasTriggerByEnable(String enable) {
		Object dataCopyId = this.getModel().getValue("id");

		if (dataCopyId == null) {
			return false;
		}

		QFilter[] qfs = {new QFilter(DATA_COPY, "=", dataCopyId),
				new QFilter(ENABLE, "=", enable) };

		if (!QueryServiceHelper.exists(ISC_DATA_COPY_TRIGGER, qfs)) {
			return false;
		}
		return true;
	}

	/**
	 * Opens the script editor for the clicked button, passing current script, tag, bill status and
	 * context variables. The editor returns under "get_script" and setScript writes it back.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();

		if ((src instanceof Button)) {

			// Resource variables and tips come from the dependency rows, so functions added there
			// are visible in every script editor.
			Pair<List<String>, List<Map<String, Object>>> resources = ScriptNodeEditorFormPlugin.buildResourcesTips(
					this.getModel()
							.getDataEntity(true)
							.getDynamicObjectCollection(FUNCTION_ENTRY),
					FUNCTION_NUMBER, CUSTOM_FUNCTION);

			List<String> res_variables = resources.getA();
			List<Map<String, Object>> res_tips = resources.getB();

			if ("edit_reader_script".equals(((Button) src).getKey())) {
				HashMap<String, Object> params = new HashMap();
				params.put("remark", this.getModel().getValue("reader_script"));
				params.put(SCRIPT, this.getModel().getValue("reader_script_tag"));
				params.put(FIELD, "reader_script");
				params.put(PLUGIN_NAME, new StringBuilder().append(this.getView().getEntityId()).append("_reader").toString());
				setBillStatus(params);
				params.put("env", "data_copy_source_script");
				res_variables.addAll(Arrays.asList(new String[] {"src", "params", "$src" }));
				params.put("context_variables", res_variables);
				res_tips.add(buildSrc());
				params.put("dynamic_tips", res_tips);
				params.put("id", this.getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this,
						ResManager.loadKDString("脚本编辑", "DataCopyFormPlugin_53",
								"isc-iscb-platform-formplugin", new Object[0]),
						params, "get_script");
			} else if ("edit_mapping_script".equals(((Button) src).getKey())) {
				HashMap<String, Object> params = new HashMap();
				params.put("remark", this.getModel().getValue("mapping_script"));
				params.put(SCRIPT, this.getModel().getValue("mapping_script_tag"));
				params.put(FIELD, "mapping_script");
				params.put(PLUGIN_NAME, new StringBuilder().append(this.getView().getEntityId()).append("_mapping").toString());
				params.put("source_schema", this.getView().getModel().getValue(SOURCE_SCHEMA_ID));
				params.put("target_schema", this.getView().getModel().getValue(TARGET_SCHEMA_ID));
				params.put("appid", "iscb");
				setBillStatus(params);
				params.put("env", "data_copy_mapping_script");
				res_variables.addAll(Arrays.asList(new String[] {"src", "tar", "params", "$tar", "$src", "$this", "$schema" }));

				params.put("context_variables", res_variables);
				res_tips.addAll(buildBoth());
				params.put("dynamic_tips", res_tips);
				params.put("id", this.getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this,
						ResManager.loadKDString("脚本编辑", "DataCopyFormPlugin_53",
								"isc-iscb-platform-formplugin", new Object[0]),
						params, "get_script");
			} else if ("edit_target_script".equals(((Button) src).getKey())) {
				HashMap<String, Object> params = new HashMap();
				params.put("remark", this.getModel().getValue(TARGET_SCRIPT));
				params.put(SCRIPT, this.getModel().getValue("target_script_tag"));
				params.put(FIELD, TARGET_SCRIPT);
				params.put(PLUGIN_NAME, new StringBuilder().append(this.getView().getEntityId()).append("_target").toString());
				setBillStatus(params);
				params.put("env", "data_copy_target_script");
				res_variables.addAll(Arrays.asList(new String[] {"tar", "_tars", "params", "$tar" }));

				params.put("context_variables", res_variables);
				res_tips.add(buildTar());
				params.put("dynamic_tips", res_tips);
				params.put("id", this.getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this,
						ResManager.loadKDString("目标数据处理脚本编辑", "DataCopyFormPlugin_54",
								"isc-iscb-platform-formplugin", new Object[0]),
						params, "get_script");
			} else if ("edit_src_retrieve_script".equals(((Button) src).getKey())) {
				HashMap<String, Object> params = new HashMap();
				params.put("remark", this.getModel().getValue(SRC_RETRIEVE_SCRIPT));
				params.put(SCRIPT, this.getModel().getValue("src_retrieve_script_tag"));
				params.put(FIELD, SRC_RETRIEVE_SCRIPT);
				params.put(PLUGIN_NAME, new StringBuilder().append(this.getView().getEntityId()).append("_retrieve").toString());
				setBillStatus(params);
				res_variables.addAll(Arrays.asList(new String[] {"params", "$src" }));

				params.put("context_variables", res_variables);
				params.put("dynamic_tips", res_tips);
				params.put("env", "data_copy_query_script");
				params.put("id", this.getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this,
						ResManager.loadKDString("源数据查询脚本编辑", "DataCopyFormPlugin_55",
								"isc-iscb-platform-formplugin", new Object[0]),
						params, "get_script");
			}
		} else {
			String key = ((Control) src).getKey();
			if ("privacy_num".equals(key))
				FormOpener.showF7(this, "privacy_transdatatag", null, "select_strategy", Boolean.FALSE.booleanValue(),
						Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
		}
	}

	/**
	 * Mapping scripts see both sides, so both tip groups are offered.
	 */
	private List<Map<String, Object>> buildBoth() {
		List<Map<String, Object>> tips = new ArrayList();
		tips.add(buildSrc());
		tips.add(buildTar());
		return tips;
	}

	private Map<String, Object> buildTar() {
		Map<String, Object> tips = new HashMap();
		tips.put("title", "tar // 目标数据");
		tips.put("group", "tar.");
		tips.put("children", buildTarChildren());
		return tips;
	}

	private Map<String, Object> buildSrc() {
		Map<String, Object> tip = new HashMap();
		tip.put("title", "src // 来源数据");
		tip.put("group", "src.");
		tip.put("children", buildSrcChildren());
		return tip;
	}

	/**
	 * Lists each distinct non-empty source column once, in row order, then the ignore-tag snippet.
	 */
	private List<Map<String, Object>> buildSrcChildren() {
		List<Map<String, Object>> tips = new ArrayList();
		DynamicObjectCollection mappings = getModel()
				.getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
		Set<String> set = new HashSet();
		for (DynamicObject mapping : mappings) {
			String mapping_src_column = mapping.getString(MAPPING_SRC_COLUMN);
			if ((!StringUtil.isEmpty(mapping_src_column)) && (set.add(mapping_src_column))) {
				String src_desc = mapping.getString(SRC_DESC2);
				tips.add(buildTip(src_desc, mapping_src_column));
			}
		}
		Map<String, Object> tip = new HashMap();
		tip.put("title", "#_IGNORE_TAG = true; // 数据集成设置忽略标记");
		tip.put("text", "#_IGNORE_TAG = true;");
		tips.add(tip);
		return tips;
	}

	/**
	 * Same as buildSrcChildren for target columns.
	 */
	private List<Map<String, Object>> buildTarChildren() {
		List<Map<String, Object>> tips = new ArrayList();
		DynamicObjectCollection mappings = getModel()
				.getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
		Set<String> set = new HashSet();
		for (DynamicObject mapping : mappings) {
			String mapping_tar_column = mapping.getString(MAPPING_TAR_COLUMN2);
			if ((!StringUtil.isEmpty(mapping_tar_column)) && (set.add(mapping_tar_column))) {
				String tar_desc = mapping.getString(TAR_DESC2);
				tips.add(buildTip(tar_desc, mapping_tar_column));
			}
		}
		Map<String, Object> tip = new HashMap();
		tip.put("title", "#_IGNORE_TAG = true; // 数据集成设置忽略标记");
		tip.put("text", "#_IGNORE_TAG = true;");
		tips.add(tip);
		return tips;
	}

	/**
	 * Column "name" with description "Name - string" gives title "name // Name - string".
	 */
	private Map<String, Object> buildTip(String title, String text) {
		Map<String, Object> tip = new HashMap();
		tip.put("title", text + " // " + title);
		tip.put("text", text);
		return tip;
	}

	private void setBillStatus(HashMap<String, Object> params) {
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		params.put("billStatus", billShowParameter.getBillStatus());
	}

	/**
	 * "new_tab" moves the editor into a tab; otherwise "remark" and the script value are written
	 * back to the script field and tag named by "field".
	 */
	private void setScript(ClosedCallBackEvent evt) {
		Map<String, Object> params = (Map) evt.getReturnData();
		if (params != null) {
			if ("new_tab".equals(params.get("operate"))) {
				String caption = (String) params.get("caption");
				String actionId = (String) params.get("actionId");

				ScriptCommonUtil.showTabEditor(this, caption, params, actionId);
			} else if ("reader_script".equals(params.get(FIELD))) {
				this.getModel().setValue("reader_script", params.get("remark"));
				this.getModel().setValue("reader_script_tag", params.get(SCRIPT));
				this.getView().updateView("reader_script_tag");
			} else if ("mapping_script".equals(params.get(FIELD))) {
				this.getModel().setValue("mapping_script", params.get("remark"));
				this.getModel().setValue("mapping_script_tag", params.get(SCRIPT));
				this.getView().updateView("mapping_script_tag");
			} else if (TARGET_SCRIPT.equals(params.get(FIELD))) {
				this.getModel().setValue(TARGET_SCRIPT, params.get("remark"));
				this.getModel().setValue("target_script_tag", params.get(SCRIPT));
				this.getView().updateView("target_script_tag");
			} else if (SRC_RETRIEVE_SCRIPT.equals(params.get(FIELD))) {
				this.getModel().setValue(SRC_RETRIEVE_SCRIPT, params.get("remark"));
				this.getModel().setValue("src_retrieve_script_tag", params.get(SCRIPT));
				this.getView().updateView("src_retrieve_script_tag");
			}
		}
	}

	/**
	 * Opens the data tag named by the row's privacy_num, looked up by number; a missing tag shows
	 * a tip.
	 */
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		if ("op".equals(hyperLinkClickEvent.getFieldName())) {
			int rowIndex = hyperLinkClickEvent.getRowIndex();
			DynamicObjectCollection mapping_entries = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection(MAPPING_ENTRIES);
			String privacy_num = D.s(mapping_entries.get(rowIndex).getString("privacy_num"));
			if (privacy_num != null) {
				DynamicObject item = BusinessDataServiceHelper.loadSingle("privacy_transdatatag",
						new QFilter[] {new QFilter("number", "=", privacy_num) });
				if (item != null) {
					FormOpener.showView(this, "privacy_transdatatag", item.getPkValue());
				} else {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("编码为：%s 的数据标签在系统中不存在或已被删除，无法查看。",
									"DataCopyFormPlugin_91", "isc-iscb-platform-formplugin", new Object[0]),
									new Object[] {privacy_num }));
				}
			}
		}
	}
}
