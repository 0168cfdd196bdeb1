/*
 * Drives the edit form for an integration metadata schema record (isc_metadata_schema), from
 * validation and save through to follow-up actions. Before a save it trims the key fields and
 * validates type, data source and name. It rejects duplicate entry rows, gives new records a hash
 * id built from type, data source and name, and probes the source connection to set the sync
 * state. It also logs changes to the per-property encryption flags. Completed operations are
 * dispatched by key to sync (after a confirmation, writing a history snapshot), test, index
 * lookup, export or modal editors, whose results return through closedCallBack into model fields.
 * Binding and change hooks adjust buttons, labels, tips and per-row encrypt editability from id,
 * state, type and language, and many steps load the data source named by group_id to reach its
 * dblink connection.
 */
package kd.isc.iscb.formplugin.dc.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.View;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.meta.doc.ExportMetaXML;
import kd.isc.iscb.platform.core.connector.meta.doc.TypeHandlers;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Implements HyperLinkClickListener so that clicks on data_schema cells in the property grid reach
 * hyperLinkClick; the grid registers this listener in registerListener.
 */
public class MetadataSchemaFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	private static final String RESULT_JST_TAG = "result_jst_tag";
	private static final String PARAM_JST_TAG = "param_jst_tag";
	private static final String VIEW_SQL_TAG = "view_sql_tag";
	private static final String GET_SCRIPT = "get_script";
	private static final String PARAM_JST = "param_jst";
	private static final String FIELD = "field";
	private static final String SCRIPT = "script";
	private static final String RESULT_JST = "result_jst";
	private static final String REMARK = "remark";
	private static final String BTN_TEST = "btn_test";
	private static final String SYNC_META_SCHEMA = "sync_meta_schema";
	private static final String REFRESH = "refresh";
	private static final String DB_LINK = "dblink";
	private static final String ISC_DATA_SOURCE = "isc_data_source";
	private static final String FULL_NAME = "full_name";
	private static final String TABLE_NAME = "table_name";
	private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private static final String NUMBER = "number";
	private static final String ISC_SCHEMA_ENCRYPT_LOG = "isc_schema_encrypt_log";
	private static final String STATE = "state";
	private static final String GROUP_ID = "group_id";
	private static final String PROP_ENTRYENTITY = "prop_entryentity";
	private static final String VIEW_SQL = "view_sql";
	private static final String FUNCTION_ENTRY = "function_entryentity";
	private static final String FUNCTION_NUMBER = "function_number";
	private static final String CUSTOM_FUNCTION = "custom_function";
	private static final String FUNCTION_DESCRIPTION = "function_description";
	private static final String QUERY_INDEX = "query_index";
	/**
	 * Holds the data_type values of property rows that point at other structures; setPropEntry
	 * disables the is_encrypt cell for rows whose type is in this set. The static block below
	 * fills it once at class load.
	 */
	private static final Set<String> REFTYPE_LIST = new HashSet<>(4);

	static {
		REFTYPE_LIST.add("REF");
		REFTYPE_LIST.add("SubHeadEntity");
		REFTYPE_LIST.add("ENTRIES");
	}

	/**
	 * Turns off the unsaved-change check, so closing the form never asks whether to keep edits.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}

	/**
	 * Copies the stored view_sql into the view_sql_editor display field before binding so the
	 * editor shows the current SQL, then sets buttons from the already loaded id and state.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getModel().setValue("view_sql_editor", getModel().getValue("view_sql"));
		setButtonState();
	}

	/**
	 * setDefaultTypeWhenIscHub may switch type to EVT_RSC, and it runs before
	 * showTipsWhenEvtRscType so the tip matches the defaulted type.
	 */
	@Override
	public void afterBindData(EventObject e) {
		setPropLabelVisible();
		setPropEntry();
		setDefaultTypeWhenIscHub();
		showTipsWhenEvtRscType();
		setDataSource();
	}

	/**
	 * Exactly one of the two label columns is shown: the Chinese one for zh_CN or zh_TW, the
	 * English one for every other language.
	 */
	private void setPropLabelVisible() {
		Lang lang = Lang.get();
		if (lang == Lang.zh_CN || lang == Lang.zh_TW) {
			getView().setVisible(Boolean.TRUE, new String[] { "prop_label"});
			getView().setVisible(Boolean.FALSE, new String[] { "prop_label_en_us"});
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "prop_label"});
			getView().setVisible(Boolean.TRUE, new String[] { "prop_label_en_us"});
		}
	}

	/**
	 * Reads the guide_datasource custom parameter passed by the opener; when it converts to 0 the
	 * group loaded with the record is left as is.
	 */
	private void setDataSource() {
		long datasource = D.l(getView().getFormShowParameter().getCustomParams().get("guide_datasource"));
		if (datasource != 0) {
			getView().getModel().setValue("group", datasource);
		}
	}

	/**
	 * Attaches a format hint to the full_name field: EVT_RSC gets the prefix list from
	 * getEvtSrcTypeFullNameFormat, SERVICE gets fixed text about accounting event and microservice
	 * names, and any other type hides the tips. It runs at bind time and again when type changes.
	 */
	private void showTipsWhenEvtRscType() {
		if ("EVT_RSC".equals(getModel().getValue("type"))) {
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString(String.format(ResManager.loadKDString("事件源集成对象全名格式为：%s", "MetadataSchemaFormPlugin_53", "isc-iscb-platform-formplugin",  new Object[0]), getEvtSrcTypeFullNameFormat())));
			((TextEdit) getControl(FULL_NAME)).addTips(tips);
		} else if ("SERVICE".equals(getModel().getValue("type"))) {
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString("会计事件全名格式为：account_event://[会计事件类型编码]。微服务全名格式为：mservice://[appId.serviceName.methodName或cloudId.appId.serviceName.methodName]。"));
			((TextEdit) getControl(FULL_NAME)).addTips(tips);
		} else {
			((TextEdit) getControl(FULL_NAME)).hideTips();
		}
	}

	/**
	 * Only new records (id <= 0) are affected; when their data source has connection_type isc_hub,
	 * type is forced to EVT_RSC, while saved records keep their type. The data source is read from
	 * cache, and the method also runs when group changes.
	 */
	private void setDefaultTypeWhenIscHub() {
		long dataSourceId = D.l(getModel().getValue(GROUP_ID));
		if (dataSourceId > 0) {
			DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, ISC_DATA_SOURCE);
			long id = D.l(getModel().getValue("id"));
			if (id <= 0 && "isc_hub".equals(dataSource.get("connection_type"))) {
				getModel().setValue("type", "EVT_RSC");
			}
		}
	}

	/**
	 * Row index i is passed to setEnable, so only the is_encrypt cell of that row is locked; a
	 * null row leaves data_type null, which the set never contains.
	 */
	private void setPropEntry() {
		DynamicObjectCollection prop_entryentity = getModel().getEntryEntity(PROP_ENTRYENTITY);
		int size = prop_entryentity.size();
		if (size == 0) {
			return;
		}
		String data_type;
		for (int i = 0; i < size; i++) {
			DynamicObject dynamicObject = prop_entryentity.get(i);
			data_type = null;
			if (dynamicObject != null) {
				data_type = dynamicObject.getString("data_type");
			}
			if (REFTYPE_LIST.contains(data_type)) {
				getView().setEnable(Boolean.FALSE, i, new String[] { "is_encrypt"});
			}
		}
	}

	/**
	 * Save goes through full validation, View clears the data-changed flag so viewing does not
	 * count as an edit, and Refresh puts the bill show parameter back into EDIT status.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof Save) {
			beforeSave(e);
		} else if (e.getSource() instanceof View) {
			getModel().setDataChanged(false);
		} else if (e.getSource() instanceof Refresh) {
			BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
			billShowParameter.setBillStatus(BillOperationStatus.EDIT);
		}
	}

	/**
	 * Runs the pre-save pipeline; any failing step cancels the save through e.setCancel, and the
	 * steps that fail show their own message first.
	 */
	private void beforeSave(BeforeDoOperationEventArgs e) {
		String type = getModel().getValue("type").toString();
		long dataSourceId = (Long) getModel().getValue(GROUP_ID);


		// Field trimming must come before getName, because the name read next feeds the uniqueness
		// check and the hash id.
		changeIllegalFields();
		String name = getName(type);
		// Only new records (id 0) go through isValid; saved records skip the type, name,
		// uniqueness and element checks.
		if (D.l(getModel().getValue("id")) == 0L && !isValid(type, dataSourceId, name)) {
			e.setCancel(true);
			return;
		}
		if (D.l(getModel().getValue("id")) == 0L
				&& !isFullNameLegal(D.s(getModel().getValue(FULL_NAME)))) {
			// This only warns; the save is not cancelled, and the later checks in this method
			// still run when the warning shows.
			getView()
					.showMessage(ResManager.loadKDString("非特定场景下不建议使用汉字作为集成对象全名。", "MetadataSchemaFormPlugin_1", "isc-iscb-platform-formplugin",  new Object[0]));
		}
		// The duplicate checks form one chain: the first entry with a repeated key cancels the
		// save and stops the chain, and the data source link check runs only when no duplicates
		// are found.
		if (CustomFunctionUtil.isEntryDuplicate("event_entryentity", "event_number", getModel(), getView())) {
			e.setCancel(true);
		} else if (CustomFunctionUtil.isEntryDuplicate("param_entryentity", "param_number", getModel(), getView())) {
			e.setCancel(true);
		} else if (CustomFunctionUtil.isEntryDuplicate(PROP_ENTRYENTITY, "prop_name", getModel(), getView())) {
			e.setCancel(true);
		} else if (CustomFunctionUtil.isEntryDuplicate("op_entryentity", "op_number", getModel(), getView())) {
			e.setCancel(true);
		} else if (CustomFunctionUtil.isEntryDuplicate(FUNCTION_ENTRY, FUNCTION_NUMBER, getModel(), getView())) {
			e.setCancel(true);
		} else if (CustomFunctionUtil.isEntryDuplicate(FUNCTION_ENTRY, CUSTOM_FUNCTION, getModel(), getView(), ResManager.loadKDString("依赖函数不允许重复，请修改。", "MetadataSchemaFormPlugin_2", "isc-iscb-platform-formplugin",  new Object[0]))) {
			e.setCancel(true);
		} else if (CustomFunctionUtil.isEntryDuplicate(PROP_ENTRYENTITY, "prop_name", getModel(), getView())) {
			e.setCancel(true);
		} else if (hasDatabaseLink(dataSourceId)) {
			// A new record's id is derived, not generated: the same type, data source id and name
			// always give the same hash, which is how isValid detects an existing record by
			// checking that id.
			long id = D.l(getModel().getValue("id"));
			if (id <= 0) {
				id = MetaSchemaUtil.getHashId(getType(type), dataSourceId, name);
				getModel().setValue("id", id);
				getView().setStatus(OperationStatus.EDIT);
			} else {
				// A saved record goes back to VIEW status after saving, while a new record stays
				// in EDIT.
				getView().setStatus(OperationStatus.VIEW);
			}
			getModel().setValue("status", "A");
			// The connection is probed for the full name and type: when metadata exists, the
			// record is marked not initialised with state W; otherwise is_init is true and state
			// is Z, which setButtonState uses to hide the sync button.
			if (isEnableSync()) {
				getModel().setValue("is_init", Boolean.FALSE);
				getModel().setValue("state", "W");
			} else {
				getModel().setValue("is_init", Boolean.TRUE);
				getModel().setValue("state", "Z");
			}
			// Uses the final id, so for a new record no stored row exists yet and only properties
			// switched on get logged.
			saveEncryptedFieldsInfo(id);
		} else {
			e.setCancel(true);
		}
	}

	/**
	 * Returns true for null and false for an empty string, because of the length > 0 check. Any
	 * character outside '!'..127 also returns false, so "a b" fails on the space (32) and any
	 * Chinese character fails too.
	 */
	private boolean isFullNameLegal(String fullName) {
		if (fullName == null) {
			return true;
		}
		int length = fullName.length();
		for (int i = 0; i < length; i++) {
			char c = fullName.charAt(i);
			if (!isValid(c))
				return false;
		}
		return length > 0;
	}

	/**
	 * Accepts code points 33 through 127 inclusive.
	 */
	private static boolean isValid(char c) {
		return c >= '!' && c <= 127;
	}

	/**
	 * Compares the encryption flags on screen with the stored ones, collects prop_name to on/off
	 * label pairs for each changed flag, and hands them to doSave, which writes at most one log
	 * record.
	 */
	private void saveEncryptedFieldsInfo(long metaDataId) {
		Map<String, Object> encryptedFieldsFromView = getEncryptedFieldsFromView();
		Map<String, Object> encryptedFieldsFromDB = getEncryptedFieldsFromDB(metaDataId);
		// Insertion order keeps the log entries in property row order.
		Map<String, Object> operationKey = new LinkedHashMap<>(12);
		if (encryptedFieldsFromDB == null) {
			newAndSave(encryptedFieldsFromView, operationKey);
		} else {
			modifyAndSave(encryptedFieldsFromView, encryptedFieldsFromDB, operationKey);
		}
		doSave(operationKey);
	}

	/**
	 * Writes nothing when no flag changed. Otherwise it stores one isc_schema_encrypt_log row tied
	 * to this schema's primary key, with the full JSON in log_tag and the form shortened by
	 * StringUtil.trim with limit 30 in log.
	 */
	private void doSave(Map<String, Object> operationKey) {
		if (operationKey.size() < 1) {
			return;
		}
		IDataModel model = getView().getModel();
		String logJson = Json.toString(operationKey, true);
		DynamicObject encryptLog = BusinessDataServiceHelper.newDynamicObject(ISC_SCHEMA_ENCRYPT_LOG);
		encryptLog.set(NUMBER, model.getValue(NUMBER));
		encryptLog.set("name", model.getValue("name"));
		encryptLog.set("schema", model.getDataEntity().getPkValue());
		encryptLog.set("type", ResManager.loadKDString("数据脱敏", "MetadataSchemaFormPlugin_3", "isc-iscb-platform-formplugin",  new Object[0]));
		encryptLog.set("log", StringUtil.trim(logJson, 30));
		encryptLog.set("log_tag", logJson);
		encryptLog.set("createtime", new Timestamp(System.currentTimeMillis()));
		encryptLog.set("creator", RequestContext.get().getUserId());
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ISC_SCHEMA_ENCRYPT_LOG, new DynamicObject[]{encryptLog}, OperateOption.create()));
	}

	/**
	 * Only properties present on screen are compared, so a property removed from the form is not
	 * logged. For example, view {a:true, b:false} against stored {a:false, b:false} yields {a: on
	 * label}.
	 */
	private void modifyAndSave(Map<String, Object> viewFields, Map<String, Object> oldFields, Map<String, Object> operationKey) {
		for (Map.Entry<String, Object> entry : viewFields.entrySet()) {
			String viewKey = entry.getKey();
			boolean viewIsEncrypt = D.x(entry.getValue());
			boolean oldIsEncrypt = D.x(oldFields.get(viewKey));
			if (viewIsEncrypt != oldIsEncrypt) {
				operationKey.put(viewKey, getIsEncrypt(viewIsEncrypt));
			}
		}
	}


	/**
	 * For a record with no stored version, only flags switched on are logged, since off is the
	 * starting state.
	 */
	private void newAndSave(Map<String, Object> viewFields, Map<String, Object> operationKey) {
		for (Map.Entry<String, Object> e : viewFields.entrySet()) {
			boolean b = D.x(e.getValue());
			if (b) {
				operationKey.put(e.getKey(), getIsEncrypt(b));
			}
		}
	}

	private String getIsEncrypt(boolean viewIsEncrypt) {
		if (viewIsEncrypt) {
			return ResManager.loadKDString("开启", "MetadataSchemaFormPlugin_4", "isc-iscb-platform-formplugin",  new Object[0]);
		} else {
			return ResManager.loadKDString("关闭", "MetadataSchemaFormPlugin_5", "isc-iscb-platform-formplugin",  new Object[0]);
		}
	}

	/**
	 * Returns null when no record with this id exists, and that null selects the new-record path
	 * in saveEncryptedFieldsInfo. It loads without the cache to compare against stored data.
	 */
	private Map<String, Object> getEncryptedFieldsFromDB(long id) {
		if (QueryServiceHelper.exists(ISC_METADATA_SCHEMA, id)) {
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
			DynamicObjectCollection prop = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
			return getMetaDataFields(prop);
		} else {
			return null;
		}
	}

	private Map<String, Object> getEncryptedFieldsFromView() {
		DynamicObjectCollection prop = getModel().getEntryEntity(PROP_ENTRYENTITY);
		return getMetaDataFields(prop);
	}

	/**
	 * Keyed by prop_name, so a repeated name keeps the later row's flag; repeated names are
	 * rejected before this runs on save.
	 */
	private Map<String, Object> getMetaDataFields(DynamicObjectCollection prop) {
		Map<String, Object> encryptedFields = new LinkedHashMap<>(prop.size());
		for (DynamicObject row : prop) {
			String param_number = row.getString("prop_name");
			boolean is_encrypt = row.getBoolean("is_encrypt");
			encryptedFields.put(param_number, is_encrypt);
		}
		return encryptedFields;
	}

	/**
	 * TABLE records are named by the lowercased table_name, so "T_User" and "t_user" give the same
	 * hash id; all other types use full_name as typed.
	 */
	private String getName(String type) {
		if (StringUtil.isEmpty(type)) {
			return null;
		}
		if ("TABLE".equals(type)) {
			return getModel().getValue(TABLE_NAME).toString().toLowerCase();
		}
		return getModel().getValue(FULL_NAME).toString();
	}


	/**
	 * Checks run in order and return false at the first failure, after showing a tip:
	 * completeness, then EVT_RSC prefix, then hash id already in use, then element_type for
	 * ELEMENT, then the data source connection.
	 */
	private boolean isValid(String type, long dataSourceId, String name) {
		if (StringUtil.isEmpty(type) || dataSourceId == 0 || StringUtil.isEmpty(name)) {
			getView().showTipNotification(ResManager.loadKDString("请将信息填写完整，至少包含类型、数据源、全名或数据表名。", "MetadataSchemaFormPlugin_6", "isc-iscb-platform-formplugin",  new Object[0]));
			return false;
		}
		MetaType metaType = getType(type);
		if (metaType == MetaType.EVT_RSC && !isNameValid(name)) {
			getView().showTipNotification(String.format(ResManager.loadKDString("事件源集成对象全名不合法，正确格式应该为：%1$s，而当前全名为：%2$s。", "MetadataSchemaFormPlugin_54", "isc-iscb-platform-formplugin",  new Object[0]), getEvtSrcTypeFullNameFormat(), name));
			return false;
		}
		Long hashId = MetaSchemaUtil.getHashId(metaType, dataSourceId, name);
		// An existing row with the computed hash id means this data source already has a record of
		// the same type and name.
		if (QueryServiceHelper.exists(ISC_METADATA_SCHEMA, hashId)) {
			String tip;
			if (metaType == MetaType.TABLE) {
				tip = ResManager.loadKDString("数据表名", "MetadataSchemaFormPlugin_9", "isc-iscb-platform-formplugin",  new Object[0]);
			} else {
				tip = ResManager.loadKDString("全名", "MetadataSchemaFormPlugin_10", "isc-iscb-platform-formplugin",  new Object[0]);
			}
			getView().showTipNotification(String.format(ResManager.loadKDString("当前数据源已存在相同类型及%s的元数据。", "MetadataSchemaFormPlugin_55", "isc-iscb-platform-formplugin",  new Object[0]), tip), 2000);
			return false;
		}
		if (MetaType.ELEMENT.name().equals(type) && D.s(getModel().getValue("element_type")) == null) {
			getView().showTipNotification(ResManager.loadKDString("集成对象为“元素”类型，请填写元素所对应的数据类型。", "MetadataSchemaFormPlugin_13", "isc-iscb-platform-formplugin",  new Object[0]));
			return false;
		}
		return hasDatabaseLink(dataSourceId);
	}

	/**
	 * Accepts the four prefixes listed in getEvtSrcTypeFullNameFormat; only the prefix is checked,
	 * not what follows the slash.
	 */
	private boolean isNameValid(String name) {
		return name.startsWith("isc_data_source/")
				|| name.startsWith("isc_data_copy_trigger/")
				|| name.startsWith("isc_service_flow/")
				|| name.startsWith("isc_user_defined_event/");
	}

	/**
	 * Loads the data source record without cache and shows a tip when its dblink is empty, so
	 * callers need only cancel.
	 */
	private boolean hasDatabaseLink(long dataSourceId) {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, ISC_DATA_SOURCE);
		if (dataSource.get(DB_LINK) == null) {
			getView().showTipNotification(ResManager.loadKDString("数据源管理的系统连接为空，请前往连接管理-数据源管理，为数据源配置连接系统。", "MetadataSchemaFormPlugin_14", "isc-iscb-platform-formplugin",  new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * An empty type raises IllegalArgumentException with a prompt, and a value that is not a
	 * MetaType constant name makes valueOf throw.
	 */
	private MetaType getType(String type) {
		if (StringUtil.isEmpty(type)) {
			throw new IllegalArgumentException(ResManager.loadKDString("元数据类型为空，请选择类型。", "MetadataSchemaFormPlugin_15", "isc-iscb-platform-formplugin",  new Object[0]));
		}
		return MetaType.valueOf(type);
	}

	/**
	 * Dispatches on the finished operation key; modify switches to EDIT only when the operation
	 * succeeded, and save refreshes buttons because beforeSave may have set id and state.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		if ("syncmetaschema".equals(operationKey)) {
			syncMetadata(evt);
		} else if ("test".equals(operationKey)) {
			test();
		} else if (operationKey.equals("save")) {
			setButtonState();
		} else if (operationKey.equals("modify") && evt.getOperationResult().isSuccess()) {
			getView().setStatus(OperationStatus.EDIT);
		} else if (operationKey.equals("relation_query")) {
			relationQuery();
		} else if (operationKey.equals("encryptlog")) {
			showEncryptlogList();
		} else if ("view_evt_src".equals(operationKey)) {
			showEvtSrcSchema();
		} else if (QUERY_INDEX.equals(operationKey)) {
			showIndex();
		} else if ("exportword".equals(operationKey)) {
			try {
				// Loads the stored record rather than the form data, so the export reflects the
				// last save; any failure is shown as an error dialog.
				Object id = getModel().getValue("id");
				DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
				new ExportMetaXML(meta, TypeHandlers.buildInfo(meta)).export(getView());
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		} else if ("show_sql".equals(operationKey)) {
            // Opens the SQL editor read-only (VIEW status) as a modal with no callback; edits go
            // through a click on view_sql_editor, which returns via get_sql.
            HashMap<String, Object> params = new HashMap<>();
            params.put("remark", getModel().getValue(VIEW_SQL));
            params.put("script", getModel().getValue(VIEW_SQL_TAG));
            params.put(FIELD, VIEW_SQL);
            FormOpener.showStatusForm(this, "isc_sql_editor", ResManager.loadKDString("SQL查看", "MetadataSchemaFormPlugin_16", "isc-iscb-platform-formplugin",  new Object[0]), params, OperationStatus.VIEW, ShowType.Modal);
        }
        else if ("modify_entry".equals(operationKey)) {
			// The result of this modal is handled in closedCallBack under the modify_entry action.
			FormOpener.showModalForm(this, "isc_metadata_props_define", null, null, "modify_entry");
		}
		else if("gen_sample_data".equals(operationKey)){
			FormOpener.showModalForm(this, "isc_metadata_sample_data", null, null, "gen_sample_data");
		}
	}

	/**
	 * A null or empty table_name shows an error instead of querying.
	 */
	private void showIndex() {
		Object obj_table = getView().getModel().getValue("table_name");
		if (obj_table != null && !"".equals(obj_table)) {
			queryIndex(obj_table);
		} else {
			getView().showErrorNotification(ResManager.loadKDString("当前集成对象的数据表为空。", "MetadataSchemaFormPlugin_17", "isc-iscb-platform-formplugin",  new Object[0]));
		}


	}

	/**
	 * Opens the data source connection with pushResLicense and pops it in finally;
	 * try-with-resources closes the connection. Only JDBC factories can list indexes; any
	 * exception is shown as a tip.
	 */
	private void queryIndex(Object table) {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(getModel().getValue(GROUP_ID), "isc_data_source");
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
			ConnectionFactory cf = connectionWrapper.getFactory();
			if (cf instanceof JdbcConnectionFactory) {
				JdbcConnectionFactory factory = (JdbcConnectionFactory) connectionWrapper.getFactory();
				String table_name = StringUtil.toLowerCase(table.toString());
				Map<String, Index> indexMap = factory.getIndexInfo((JdbcConnectionWrapper) connectionWrapper, table_name);
				// An empty result for the lowercased name triggers a second lookup with the
				// uppercased name, for databases that store identifiers in upper case.
				if (indexMap.isEmpty()) {
					indexMap=factory.getIndexInfo((JdbcConnectionWrapper) connectionWrapper,StringUtil.toUpperCase(table_name));
				}
				Map<String, Object> params = new HashMap<>();
				params.put("content", getTableIndex(indexMap));
				FormOpener.showForm(this, "isc_text_content_dialog", table.toString(), params, null);
			} else {
				getView().showErrorNotification(ResManager.loadKDString("当前集成对象的连接类型不支持获取数据表的索引。", "MetadataSchemaFormPlugin_18", "isc-iscb-platform-formplugin",  new Object[0]));
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
		} finally {
			ConnectionManager.popResLicense();
		}
	}


	/**
	 * Builds plain text for the dialog; a unique index "idx_a" on id and name becomes a label,
	 * "idx_a", newline, a columns label, then "\tid" and "\tname" on their own lines, followed by
	 * a blank line. Only the key of each column pair is printed.
	 */
	private String getTableIndex(Map<String, Index> map) {
		StringBuilder sbuilder = new StringBuilder();
		for (Map.Entry<String, Index> indexEntry : map.entrySet()) {
			Index index = indexEntry.getValue();
			List<Pair<String, String>> list = index.getColumns();
			String unique = index.isUnique() ? ResManager.loadKDString("唯一索引：", "MetadataSchemaFormPlugin_19", "isc-iscb-platform-formplugin",  new Object[0]) : ResManager.loadKDString("索引：", "MetadataSchemaFormPlugin_20", "isc-iscb-platform-formplugin",  new Object[0]);
			sbuilder.append(unique).append(index.getIndexName()).append('\n');
			sbuilder.append(ResManager.loadKDString("列名：", "MetadataSchemaFormPlugin_21", "isc-iscb-platform-formplugin",  new Object[0]));
			for (Pair<String, String> p:list){
				sbuilder.append('\n').append('\t').append(p.getKey());
			}
			sbuilder.append('\n').append('\n');
		}
		return sbuilder.toString();
	}

	/**
	 * Splits the full name at the first slash into entity and number, so "isc_service_flow/a/b"
	 * gives entity isc_service_flow and number "a/b". Data sources open as a view, other entities
	 * as a tab, and any error, including an unknown entity, is shown as a dialog.
	 */
	private void showEvtSrcSchema() {
		try {
			String fullname = D.s(getModel().getValue(FULL_NAME));
			if (fullname == null || !fullname.contains("/")) {
				throw new IscBizException(String.format(ResManager.loadKDString("事件源全名不合法,正确格式应该为【元数据编码/数据编码】,而当前全名为：%s。", "MetadataSchemaFormPlugin_56", "isc-iscb-platform-formplugin",  new Object[0]), fullname));
			}
			String[] split = fullname.split("/");
			String entity = split[0];
			String number = fullname.substring(entity.length() + 1);
			long srcSchemaId = getSrcSchemaId(number, EntityMetadataCache.getDataEntityType(entity));
			if (entity.equals(ISC_DATA_SOURCE)) {
				FormOpener.showView(this, entity, srcSchemaId);
			} else {
				FormOpener.showTabView(this, entity, srcSchemaId);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * Looks up a record of the given entity by its number field and returns its id; when none
	 * exists it throws IscBizException naming the entity's display name and the number.
	 */
	public static long getSrcSchemaId(String number, MainEntityType entityType) {
		QFilter qFilter = new QFilter(NUMBER, "=", number);
		QFilter[] qFilters = new QFilter[]{qFilter};
		if (QueryServiceHelper.exists(entityType.getName(), qFilters)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityType.getName(), "id", qFilters);
			return obj.getLong("id");
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("%1$s找不到编码为%2$s的数据", "MetadataSchemaFormPlugin_57", "isc-iscb-platform-formplugin",  new Object[0]), entityType.getDisplayName(), number));
		}
	}

	/**
	 * Only gates and asks for confirmation; the real sync runs in confirmCallBack once the user
	 * answers Yes to the callback id syncmetaschema.
	 */
	private void syncMetadata(AfterDoOperationEventArgs evt) {
		if (isIllegalFields(getModelFields())) {
			getView().showErrorNotification(ResManager.loadKDString("该对象不支持同步，原因：赋值不合法，含有空字符开头或结尾。解决办法：点击保存，系统会为自动更正相应字段。", "MetadataSchemaFormPlugin_25", "isc-iscb-platform-formplugin",  new Object[0]));
				return;
		}
		// isDataSourceExists returns true when the stored record's data source has no dblink,
		// which stops the sync here.
		if (isDataSourceExists()) {
			getView().showTipNotification(ResManager.loadKDString("数据源管理的系统连接已不存在。", "MetadataSchemaFormPlugin_26", "isc-iscb-platform-formplugin",  new Object[0]));
			return;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetaschema", this);
		getView().showConfirm(ResManager.loadKDString(
				"此操作将覆盖当前元数据信息，并同步新增（但不覆盖）所引用的数据模型，可能影响到正在运行的方案，正式环境请谨慎操作。" + "是否继续同步？", "MetadataSchemaFormPlugin_27", "isc-iscb-platform-formplugin",  new Object[0]),
				MessageBoxOptions.YesNo, confirmCallBacks);
	}

	/**
	 * On Yes, syncs the schema, then snapshots the synced record into history, then switches to
	 * VIEW, caches the show parameter and refreshes. Any Throwable is shown with its message and
	 * stack trace, and the snapshot is skipped if the sync threw.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (StringUtils.equals("syncmetaschema", e.getCallBackId())) {
			if (e.getResult() == MessageBoxResult.Yes) {
				Object id = getModel().getValue("id");

				try {
					MetaSchemaUtil.syncMetaSchema(id);
					MetadataSchemaFormPlugin.saveHistories(BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema"));

					getView().showSuccessNotification(ResManager.loadKDString("同步元数据模型成功。", "MetadataSchemaFormPlugin_28", "isc-iscb-platform-formplugin",  new Object[0]));
					getView().setStatus(OperationStatus.VIEW);
					getView().cacheFormShowParameter();
					getView().invokeOperation(REFRESH);
				} catch (Throwable err) {
						FormOpener.showErrorMessage(getView(), String.format(ResManager.loadKDString("请检查集成对象信息，错误信息：%s", "MetadataSchemaFormPlugin_58", "isc-iscb-platform-formplugin",  new Object[0]), err.getMessage()), ShowStackTraceUtil.getErrorMsg(err));
				}
			}
		}
	}

	/**
	 * STRUCT records cannot be tested. SERVICE and QUERY records must be saved, and their
	 * parameters become a JSON template of default values. Other types open the test form with
	 * null inputs.
	 */
	private void test() {
		Object type = getModel().getValue("type");
		String paramStr = null;
		if (!"STRUCT".equals(type)) {
			Object id = getModel().getValue("id");
			if ("SERVICE".equals(type) || "QUERY".equals(type)) {
				if (D.l(id) <= 0) {
					getView().showTipNotification(String.format(ResManager.loadKDString("集成对象id为：%s，该数据不存在或已被删除。", "MetadataSchemaFormPlugin_59", "isc-iscb-platform-formplugin",  new Object[0]), id));
					return;
				}
				DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
				DynamicObjectCollection paramEntryentity = meta.getDynamicObjectCollection("param_entryentity");
				Map<String, Object> inputs = new LinkedHashMap<>(paramEntryentity.size());
				for (DynamicObject paramEntry : paramEntryentity) {
					// Lowercasing makes the type match in getDefaultValue case-insensitive, so
					// "Java.util.Map" maps to an empty map.
					String paramType = paramEntry.getString("param_type").toLowerCase();
					String paramNumber = paramEntry.getString("param_number");
					inputs.put(paramNumber, getDefaultValue(paramType));
				}
				// WriteMapNullValue keeps parameters whose default is null, such as boid, in the
				// template, and tabs become four spaces; params name:string and count:int give
				// {"name":"", "count":0}.
				paramStr = JSON.toJSONString(inputs, new SerializerFeature[]{
						SerializerFeature.PrettyFormat,
						SerializerFeature.WriteMapNullValue
				}).replaceAll("\t", "    ");
			}
			Map<String, Object> params = new HashMap<>();
			params.put("id", id);
			params.put("inputs", paramStr);
			FormOpener.showForm(this, "isc_metadata_test", ResManager.loadKDString("集成对象测试", "MetadataSchemaFormPlugin_32", "isc-iscb-platform-formplugin",  new Object[0]), params, null);
		} else {
			getView().showErrorNotification(ResManager.loadKDString("本对象不支持测试。", "MetadataSchemaFormPlugin_33", "isc-iscb-platform-formplugin",  new Object[0]));
		}
	}

	/**
	 * Stores a JSON snapshot of the given record in isc_res_history under operate key
	 * syncmetaschema, with a "..." placeholder in res_content and the full JSON in
	 * res_content_tag, numbered by getVersion.
	 */
	public static void saveHistories(DynamicObject obj) {
		String json = Json.toString(DynamicObjectUtil.object2Map(obj), true);

		DynamicObject histories = BusinessDataServiceHelper.newDynamicObject("isc_res_history");
		histories.set("res_type", obj.getDataEntityType().getName());
		histories.set("operate_key", "syncmetaschema");
		histories.set("res_number", obj.get("number"));
		histories.set("res_name", obj.getString("name"));
		histories.set("created_time", new Timestamp(System.currentTimeMillis()));
		histories.set("operator", D.l(RequestContext.get().getUserId()));
		histories.set("res_content", "...");
		histories.set("res_content_tag", json);
		histories.set("resid", obj.getPkValue());
		histories.set("version", getVersion(obj.getPkValue()));
		SaveServiceHelper.save(new DynamicObject[]{histories});
	}

	/**
	 * Reads the highest stored version for this resource and adds one, so a record with versions
	 * up to 3 gets 4. The ISCB connection is closed in finally even when the query throws.
	 */
	private static Object getVersion(Object pkValue) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "SELECT MAX(fversion) FROM t_iscb_res_history WHERE fres_id=?";
			int version = D.i(DbUtil.executeScalar(cn, sql, Collections.singletonList(pkValue), Collections.singletonList(Types.BIGINT)));
			return version + 1;
		} finally {
			DbUtil.close(cn);
		}
	}


	/**
	 * Lists encryption log rows whose schema field equals this record's primary key, as a string.
	 */
	private void showEncryptlogList() {
		String pkValue = D.s(getView().getModel().getDataEntity().getPkValue());
		FormOpener.showList(this, ISC_SCHEMA_ENCRYPT_LOG, new QFilter("schema", "=", pkValue));
	}

	/**
	 * Unlisted types and boid give null, datetime gives the current time, and the collection types
	 * give the immutable empty instances from Collections.
	 */
	private Object getDefaultValue(String dataType) {
		switch (dataType) {
			case "string":
			case "ml_string":
				return "";
			case "boolean":
				return Boolean.FALSE;
			case "bigdecimal":
				return BigDecimal.ZERO;
			case "integer":
			case "int":
			case "long":
				return 0;
			case "boid":
				return null;
			case "datetime":
				return new Date();
			case "map":
			case "java.util.map":
			case "java.util.hashmap":
				return Collections.emptyMap();
			case "list":
			case "java.util.list":
				return Collections.emptyList();
			case "set":
			case "java.util.set":
				return Collections.emptySet();
			default:
		}
		return null;
	}




	/**
	 * Opens the list of schemas in the same data source whose property rows reference this
	 * record's number through data_schema; it stops with a tip when the data source or number is
	 * empty.
	 */
	private void relationQuery() {
		long dataSourceId = D.l(getModel().getValue(GROUP_ID));
		String dataSchema = D.s(getModel().getValue("number"));
		if (dataSourceId == 0L) {
			getView().showTipNotification(ResManager.loadKDString("数据源为空。", "MetadataSchemaFormPlugin_35", "isc-iscb-platform-formplugin",  new Object[0]));
			return;
		} else if (StringUtils.isEmpty(dataSchema)) {
			getView().showTipNotification(ResManager.loadKDString("当前集成对象编码为空。", "MetadataSchemaFormPlugin_36", "isc-iscb-platform-formplugin",  new Object[0]));
			return;
		}

		QFilter qFilter = new QFilter("group", "=", dataSourceId).and(new QFilter("prop_entryentity.data_schema", "=", dataSchema));
		FormOpener.openBillList(this, ISC_METADATA_SCHEMA, "isc_related_metadata", ResManager.loadKDString("关联集成对象", "MetadataSchemaFormPlugin_37", "isc-iscb-platform-formplugin",  new Object[0]), Collections.singletonList(qFilter));
	}

	/**
	 * Reads group_id from the stored record, not the form, loading only the dblink field of the
	 * data source.
	 */
	private boolean isDataSourceExists() {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), ISC_METADATA_SCHEMA);
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.get(GROUP_ID), ISC_DATA_SOURCE, DB_LINK);
		return dataSource.get(DB_LINK) == null;
	}

	/**
	 * Rewrites the fields through D.s only when any of them has a leading or trailing space; more
	 * than two entries means table_name was collected, which happens only for TABLE records.
	 */
	private void changeIllegalFields() {
		Map<String, String> modelFields = getModelFields();
		if (isIllegalFields(modelFields)) {
			getModel().setValue(NUMBER, D.s(modelFields.get(NUMBER)));
			getModel().setValue(FULL_NAME, D.s(modelFields.get(FULL_NAME)));
			if (modelFields.size() > 2) {
				getModel().setValue(TABLE_NAME, D.s(modelFields.get(TABLE_NAME)));
			}
		}
	}

	/**
	 * Calls toString on number and full_name, and on table_name for TABLE records, so these must
	 * be set before this runs.
	 */
	private Map<String, String> getModelFields() {
		String number = getView().getModel().getValue(NUMBER).toString();
		String full_name = getView().getModel().getValue(FULL_NAME).toString();
		Map<String, String> checkFields = new HashMap<>();
		checkFields.put(NUMBER, number);
		checkFields.put("full_name", full_name);
		
		if ("TABLE".equals(getView().getModel().getValue("type"))) {
			String table_name = getView().getModel().getValue(TABLE_NAME).toString();
			checkFields.put(TABLE_NAME, table_name);
		}
		return checkFields;
	}

	/**
	 * Checks only for a plain space at either end, so " abc" is illegal while a leading tab is
	 * not.
	 */
	private boolean isIllegalFields(Map<String, String> checkFields) {
		for (String checkFieldValue : checkFields.values()) {
			if (checkFieldValue.startsWith(" ") || checkFieldValue.endsWith(" ")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Besides the grid hyperlinks, registers clicks for the two script buttons and the
	 * view_sql_editor field, all handled in click.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = getView().getControl(PROP_ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		addClickListeners("btn_param_script", "btn_result_script", "view_sql_editor");
	}

	/**
	 * Ignores clicks outside data_schema and negative row indexes, then reads the row from the
	 * full data entity to get its data_type and data_schema.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		if ("data_schema".equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
			Object dataSourceId = getModel().getValue(GROUP_ID);
			DynamicObjectCollection collection = getModel().getDataEntity(true)
					.getDynamicObjectCollection(PROP_ENTRYENTITY);
			DynamicObject entry = collection.get(evt.getRowIndex());
			String dataType = entry.getString("data_type");
			String dataSchema = entry.getString("data_schema");
			openRefMeta(this, dataSourceId, dataSchema, dataType);
		}
	}

	/**
	 * A data_type containing "meta" means data_schema holds a schema id, opened when it exists.
	 * Otherwise data_schema is a number looked up within the same data source, and a miss reports
	 * that source's number.
	 */
	public static void openRefMeta(AbstractFormPlugin form, Object dataSourceId, String dataSchema, String dataType) {
		if (dataType.contains("meta")) {
			if (QueryServiceHelper.exists(ISC_METADATA_SCHEMA, D.l(dataSchema))) {
				FormOpener.showTabView(form, ISC_METADATA_SCHEMA, D.l(dataSchema));
			} else {
				form.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到id为[%s]的集成对象，请重新同步当前对象。", "MetadataSchemaFormPlugin_60", "isc-iscb-platform-formplugin",  new Object[0]), dataSchema));
			}
		} else {
			QFilter qFilter = new QFilter("group", "=", D.l(dataSourceId)).and(NUMBER, "=", dataSchema);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(ISC_METADATA_SCHEMA, "id", new QFilter[]{qFilter});
			if (obj != null) {
				FormOpener.showTabView(form, ISC_METADATA_SCHEMA, obj.getPkValue());
			} else {
				DataSource dataSource = DataSource.get(D.l(dataSourceId));
				form.getView().showErrorNotification(String.format(ResManager.loadKDString("数据源[%1$s]中找不到number为[%2$s]的元数据。", "MetadataSchemaFormPlugin_61", "isc-iscb-platform-formplugin",  new Object[0]), dataSource.getNumber(), dataSchema));
			}
		}
	}

	/**
	 * Unsaved records (id 0) disable sync, refresh and test, and state Z hides sync. Without a
	 * show parameter it stops early; outside ADDNEW it shows export and offers index lookup for
	 * TABLE or ENTITY, and sample data appears only in VIEW status.
	 */
	private void setButtonState() {
		if (D.l(getView().getModel().getValue("id")) != 0L) {
			getView().setEnable(Boolean.TRUE, new String[]{SYNC_META_SCHEMA});
			getView().setEnable(Boolean.TRUE, new String[]{REFRESH});
			getView().setEnable(Boolean.TRUE, new String[]{BTN_TEST});
		} else {
			getView().setEnable(Boolean.FALSE, new String[]{SYNC_META_SCHEMA});
			getView().setEnable(Boolean.FALSE, new String[]{REFRESH});
			getView().setEnable(Boolean.FALSE, new String[]{BTN_TEST});
		}


		getView().setVisible(!"Z".equals(getModel().getValue(STATE)), new String[]{SYNC_META_SCHEMA});
		if (getView().getFormShowParameter() == null) {
			return;
		}
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW != status) {
			getView().setVisible(Boolean.TRUE, new String[]{"exportword"});
			getView().setVisible("TABLE".equals(getModel().getValue("type")) || "ENTITY".equals(getModel().getValue("type")), new String[]{QUERY_INDEX});
		}
		Boolean isVisible = OperationStatus.VIEW == status ? Boolean.TRUE : Boolean.FALSE;
		getView().setVisible(isVisible, new String[]{"gen_sample_data"});
	}


	/**
	 * Returns false after showing a tip on any connection error, which leads beforeSave to mark
	 * the record initialised with state Z. The license push is undone in finally and the
	 * connection is closed by try-with-resources.
	 */
	private boolean isEnableSync() {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(getModel().getValue(GROUP_ID), ISC_DATA_SOURCE);
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
			ConnectionFactory factory = connectionWrapper.getFactory();
			return factory.hasMetaData(D.s(getModel().getValue(FULL_NAME)), D.s(getModel().getValue("type")), connectionWrapper);
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
		} finally {
			ConnectionManager.popResLicense();
		}
		return false;
	}

	/**
	 * Opens the script editor for the result or param script, passing display text, stored script,
	 * target field, bill status and entry names as highlight and tip data. The choice returns
	 * under GET_SCRIPT to setScript, and clicking the view_sql_editor field opens the SQL editor
	 * whose result returns under get_sql.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		HashMap<String, Object> params = new HashMap<>();
		if(src instanceof Button) {
			String key = ((Button)src).getKey();
			if ("btn_result_script".equals(key)) {
				params.put(REMARK, getModel().getValue(RESULT_JST));
				params.put(SCRIPT, getModel().getValue(RESULT_JST_TAG));
				params.put(FIELD, RESULT_JST);
				setBillStatus(params);
				// Result scripts get the fixed context variables plus the names from the result
				// entry, while param scripts get only the param entry names.
				Pair<List<String>, List<Map<String, Object>>> innervarPair = getEntryOfInnerVar("result_entryentity", "result_number", "result_remark");
				List<String> heightLightkeys = resultScriptHeightLightKeys();
				heightLightkeys.addAll(innervarPair.getA());
				params.put("context_variables", heightLightkeys);
				params.put("dynamic_tips", innervarPair.getB());
				params.put("env", "meta_service_result");
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("脚本编辑", "MetadataSchemaFormPlugin_43", "isc-iscb-platform-formplugin",  new Object[0]), params, GET_SCRIPT);
			} else if ("btn_param_script".equals(key)) {
				params.put(REMARK, getModel().getValue(PARAM_JST));
				params.put(SCRIPT, getModel().getValue(PARAM_JST_TAG));
				params.put(FIELD, PARAM_JST);
				setBillStatus(params);
				Pair<List<String>, List<Map<String, Object>>> innervarPair = getEntryOfInnerVar("param_entryentity", "param_number", "param_remark");
				params.put("context_variables", innervarPair.getA());
				params.put("dynamic_tips", innervarPair.getB());
				params.put("env", "meta_service_param");
				params.put("id", getView().getModel().getValue("id"));
				ScriptCommonUtil.showEditor(this, ResManager.loadKDString("脚本编辑", "MetadataSchemaFormPlugin_43", "isc-iscb-platform-formplugin",  new Object[0]), params, GET_SCRIPT);
			}
		} else if(src instanceof FieldEdit) {
			String key = ((FieldEdit)src).getKey();
			if ("view_sql_editor".equals(key)) {
            	params.put(REMARK, getModel().getValue(VIEW_SQL));
            	params.put(SCRIPT, getModel().getValue(VIEW_SQL_TAG));
            	params.put(FIELD, VIEW_SQL);
				FormOpener.showForm(this, "isc_sql_editor", ResManager.loadKDString("SQL编辑", "MetadataSchemaFormPlugin_44", "isc-iscb-platform-formplugin",  new Object[0]), params, "get_sql");
            }
        }
	}

	/**
	 * Returns a new mutable list each call, because the caller appends entry names to it.
	 */
	private List<String> resultScriptHeightLightKeys() {
		List<String> keys = new ArrayList<>(5);
		keys.add("$data");
		keys.add("$service");
		keys.add("$params");
		keys.add("$result");
		keys.add("$invokeMicroService2");
		return keys;
	}

	/**
	 * Returns the entry's field values as variable names and matching tip maps; a row with number
	 * orderNo and description "Order number" gets the title "orderNo // <label> - Order number",
	 * with no suffix when the description is blank. The label is the parameter one for
	 * param_entryentity and the result one for any other entry.
	 */
	private Pair<List<String>, List<Map<String, Object>>> getEntryOfInnerVar(String entryName, String fieldName, String fieldDescName) {
		int entrySize = getView().getModel().getEntryRowCount(entryName);
		List<String> innerVars = new ArrayList<>(entrySize);
		List<Map<String, Object>> tips = new ArrayList<>(entrySize);
		for(int i = 0; i< entrySize; i++){
			DynamicObject entry = getView().getModel().getEntryRowEntity(entryName, i);
			String field = entry.getString(fieldName);
			String fieldDesc = entry.getString(fieldDescName);
			innerVars.add(field);
			HashMap<String, Object> tip = new HashMap<>();
			String descMark = "";
			if("param_entryentity".equals(entryName)){
				descMark = ResManager.loadKDString("参数", "MetadataSchemaFormPlugin_45", "isc-iscb-platform-formplugin",  new Object[0]);
			}else{
				descMark = ResManager.loadKDString("结果", "MetadataSchemaFormPlugin_46", "isc-iscb-platform-formplugin",  new Object[0]);
			}
			tip.put("title", field + " // " + descMark + (StringUtils.isNotBlank(fieldDesc)? " - " + fieldDesc : ""));
			tip.put("text", field);
			tips.add(tip);
		}
		return new Pair<>(innerVars, tips);
	}

	/**
	 * Assumes the form is a bill, because the show parameter is cast to BillShowParameter.
	 */
	private void setBillStatus(HashMap<String, Object> params) {
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		params.put("billStatus", billShowParameter.getBillStatus());
	}

	/**
	 * Routes editor results by action id; a get_sql result updates the stored SQL, its tag and the
	 * display mirror, and a null return, when the editor closes without data, changes nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String action = e.getActionId();
        if (GET_SCRIPT.equals(action)) {
        	setScript(e);
        } else if ("get_sql".equals(action)) {
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			if (params != null) {
				getModel().setValue(VIEW_SQL, params.get(REMARK));
				getModel().setValue(VIEW_SQL_TAG, params.get(SCRIPT));
				getModel().setValue("view_sql_editor",params.get(REMARK));
				getView().updateView();
			}
		} else if ("modify_entry".equals(action)) {
			refreshModifyEntry(e);
		}
	}

	/**
	 * Refreshes and returns to VIEW only when the returned text contains modify_entry.
	 */
	private void refreshModifyEntry(ClosedCallBackEvent e) {
		String returnData = D.s(e.getReturnData());
		if(returnData != null && returnData.contains("modify_entry") ) {
			getView().invokeOperation(REFRESH);
			getView().setStatus(OperationStatus.VIEW);
		}
	}

	/**
	 * Rows added by hand are flagged as customised, which the warning in propertyChanged ties to
	 * keeping them when metadata is synced again; the row at the first added row's index is
	 * flagged.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		if (e.getRowDataEntities().length <= 0) {
			return;
		}
		int index = e.getRowDataEntities()[0].getRowIndex();

		if (e.getEntryProp().getName().equals(PROP_ENTRYENTITY)) {
			getModel().setValue("prop_customize", Boolean.TRUE, index);
		} else if (e.getEntryProp().getName().equals("event_entryentity")) {
			getModel().setValue("event_customize", Boolean.TRUE, index);
		}
	}

	/**
	 * A new_tab request reopens the editor in a tab with the given caption and action id.
	 * Otherwise the returned field decides which remark and tag pair receives the display text and
	 * script.
	 */
	private void setScript(ClosedCallBackEvent evt) {
		Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
		if (params != null) {
			if ("new_tab".equals(params.get("operate"))) {
				String caption = (String) params.get("caption");
				String actionId = (String) params.get("actionId");
				ScriptCommonUtil.showTabEditor(this, caption, params, actionId);
			} else if (PARAM_JST.equals(params.get(FIELD))) {
				getModel().setValue(PARAM_JST, params.get("remark"));
				getModel().setValue(PARAM_JST_TAG, params.get(SCRIPT));
				getView().updateView();
			} else if (RESULT_JST.equals(params.get(FIELD))) {
				getModel().setValue(RESULT_JST, params.get("remark"));
				getModel().setValue(RESULT_JST_TAG, params.get(SCRIPT));
				getView().updateView();
			}
		}
	}

	/**
	 * For state S, a single edit to prop_name, is_primary_key or required on a row without
	 * prop_customize warns with a 1-based row number, so row index 2 is reported as row 3.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if ("S".equals(getModel().getValue(STATE)) && changeSet.length == 1
				&& ("prop_name".equals(proName)
				|| "is_primary_key".equals(proName)
				|| "required".equals(proName))) {
			DynamicObject dynamicObject = changeSet[0].getDataEntity();
			if (!D.x(dynamicObject.get("prop_customize"))) {
				getView().showTipNotification(String.format(ResManager.loadKDString("属性分录第 %1$s 行编码为： %2$s 的数据属性值 [ %3$s ] 已被修改，但未勾选“自定义”标识；如需确保再次同步元数据时不会覆盖本次修改，请在保存前勾选对应分录行属性的“自定义”标识。",
						"MetadataSchemaFormPlugin_62", "isc-iscb-platform-formplugin",  new Object[0]), changeSet[0].getRowIndex() + 1,
						dynamicObject.get("prop_name"),
						e.getProperty().getDisplayName()));
			}
		}
		// Picking a function copies its number into the row's function_number, and the next check
		// makes the function fields non-empty.
		if(CUSTOM_FUNCTION.equals(proName) && changeSet.length==1 && changeSet[0].getNewValue()!=null){
			DynamicObject row = getModel().getEntryRowEntity(FUNCTION_ENTRY, changeSet[0].getRowIndex());
			DynamicObject function = (DynamicObject) changeSet[0].getNewValue();
			row.set(FUNCTION_NUMBER, function.getString("number"));
			getView().updateView();
		}
		if(CUSTOM_FUNCTION.equals(proName)
				|| FUNCTION_NUMBER.equals(proName)
				|| FUNCTION_DESCRIPTION.equals(proName)){
			CustomFunctionUtil.checkFunctionNoNull(e, getView());
		}
		// Changing the data source can default the type for a new record, and changing the type
		// swaps the full_name tip.
		if ("group".equals(proName)) {
			setDefaultTypeWhenIscHub();
		}
		if ("type".equals(proName)) {
			showTipsWhenEvtRscType();
		}
	}

	/**
	 * Gives the four accepted event source prefixes as localized text, shared by the full_name tip
	 * and the invalid-name message.
	 */
	private static String getEvtSrcTypeFullNameFormat() {
		return ResManager.loadKDString("isc_data_source/[数据源编码]；isc_data_copy_trigger/[启动方案编码]；isc_service_flow/[服务流程编码]；isc_user_defined_event/[自定义编码]", "MetadataSchemaFormPlugin_52", "isc-iscb-platform-formplugin", new Object[0]);
	}
}
