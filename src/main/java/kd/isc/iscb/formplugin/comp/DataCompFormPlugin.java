/*
 * Backs the edit form of a data comparison scheme, which is tied to a data integration scheme
 * ("data copy") picked either directly or through one of its triggers. Picking a scheme or trigger
 * checks it, fills an empty name and number, and copies its parameters and filter rows into the
 * params and data-scope entries. Buttons and grid double-clicks open picker forms, and
 * `closedCallBack` routes each picker's reply by action id into timestamp fields, compared-field
 * lists, the digest template or the judgement expression. Every picker needs `data_copy_id` to be
 * set first. Save and modify are blocked while the stored scheme is enabled, and a confirm dialog
 * offers to disable it first.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.AutoMappingUtil;
import kd.isc.iscb.formplugin.util.CompareUtil;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Listens for cell clicks only on the data-scope grid, where a double-click on a filter column
 * opens a property picker.
 */
public class DataCompFormPlugin extends AbstractFormPlugin implements CellClickListener {
	private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\(\\d+\\))");
	private static final String ISC_DATA_COMP_EXE = "isc_data_comp_exe";
	private static final String ACTION_GET_TS_FIELD = "get_ts_field";
	private static final String ACTION_GET_FILTER = "get_filter";
	private static final String ISC_DATA_COPY = "isc_data_copy";
	private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	private static final String DATA_COPY_ID = "data_copy_id";
	private static final String TARGET_SCHEMA_ID = "target_schema_id";
	private static final String SOURCE_SCHEMA_ID = "source_schema_id";
	private static final String FILTER_VALUE_VAR = "filter_value_var";
	private static final String NUMBER = "number";
	private static final String ISC_DATA_COMP = "isc_data_comp";
	private static final String NAME = "name";
	private static final String DATA_COPY = "data_copy";
	private static final String PARAM_NAME = "param_name";
	private static final String PARAMS_ENTRYENTITY = "params_entryentity";
	/**
	 * Strategy value that shows the timestamp fields, their picker buttons and the judgement
	 * expression; with any other strategy they are hidden and the expression is not required on
	 * save.
	 */
	private static final String STRATEGY_CHECK_UPDATE = "CheckUpdate";
	private static final String STRATEGY = "strategy";
	private static final String DATA_SCOPE = "data_scope";
	private static final String TS_EXPR = "ts_expr";
	private static final String TAR_TS_FIELD = "tar_ts_field";
	private static final String SRC_TS_FIELD = "src_ts_field";
	private static final String BTN_VECTORAP1 = "vectorap1";
	private static final String BTN_VECTORAP = "vectorap";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_LABEL = "filter_label";
	/**
	 * Same key as `DATA_SCOPE`, so both constants address the one source-data scope entry.
	 */
	private static final String FILTER_ENTRIES = "data_scope";
	private static final String SRC_FIELD = "src_field";
	private static final String TAR_FIELD = "tar_field";

	/**
	 * The grid listener feeds `cellDoubleClick`, and the click listeners route the buttons and the
	 * field, digest and expression editors to `click`, which opens the matching picker.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid filterEntries = getView().getControl(FILTER_ENTRIES);
		filterEntries.addCellClickListener(this);
		addClickListeners("vectorap", "vectorap1", "src_field", "tar_field", "digest", "ts_expr");
	}

	/**
	 * Sets the starting visibility of the timestamp controls from the loaded strategy;
	 * `propertyChanged` keeps it in step after that.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String strategy = D.s(getModel().getValue(STRATEGY));
		if (!STRATEGY_CHECK_UPDATE.equals(strategy)) {
			getView().setVisible(Boolean.FALSE, SRC_TS_FIELD, TAR_TS_FIELD, TS_EXPR, BTN_VECTORAP, BTN_VECTORAP1);
		}
	}

	/**
	 * The combo items for a filter's variable value come from the current parameter rows, so they
	 * are rebuilt after each bind.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initFilterParamsCombo();
	}

	/**
	 * Save passes through four checks in order: scheme not enabled in the database, no scope row
	 * with both a variable and a fixed value, no duplicate parameter name, and a non-empty
	 * expression under CheckUpdate. The first three return as soon as they cancel.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();

		// Save is recognised by the operation's type, while modify is recognised by its key.
		if (args.getSource() instanceof Save) {
			// The operation is cancelled whatever the user answers. A Yes only disables the scheme
			// through `confirmCallBack`, and the user must then save again.
			if (checkEnable()) {
				showConfirm("save_disable_datacomp",
						ResManager.loadKDString("数据对比方案禁用后才能保存，是否禁用？", "DataCompFormPlugin_31",
								"isc-iscb-platform-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}
			if(checkDataScope()) {
				args.setCancel(true);
				return;
			}
			if (CustomFunctionUtil.isEntryDuplicate(PARAMS_ENTRYENTITY, PARAM_NAME, getModel(), getView())) {
				args.setCancel(true);
				return;
			}

			String strategy = D.s(getModel().getValue(STRATEGY));
			if (STRATEGY_CHECK_UPDATE.equals(strategy) && StringUtil.isEmpty(D.s(getModel().getValue(TS_EXPR)))) {
				getView().showTipNotification(
						ResManager.loadKDString("\"判断表达式\"不能为空。", "DataCompFormPlugin_2", "isc-iscb-platform-formplugin",
								new Object[] {}),
						10000);
				args.setCancel(true);
			}
			getModel().setValue("status", 'C');
		} else if ("modify".equals(operationKey)) {
			if (checkEnable()) {
				showConfirm("modify_disable_datacomp",
						ResManager.loadKDString("数据对比方案禁用后才能修改，是否禁用？", "DataCompFormPlugin_30",
								"isc-iscb-platform-formplugin", new Object[] {}));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Returns true at the first scope row whose variable and fixed value are both filled, naming
	 * that row 1-based. For example, if only the second row has both, the tip names row 2 and
	 * later rows are not checked.
	 */
	private boolean checkDataScope() {
		DynamicObjectCollection dataScope = getModel().getDataEntity(true).getDynamicObjectCollection(DATA_SCOPE);
		int i =1;
		for (DynamicObject row : dataScope) {
			if(!StringUtil.isEmpty(row.getString(FILTER_VALUE_VAR)) && !StringUtil.isEmpty(row.getString("filter_value_fixed"))) {
				getView().showTipNotification(
						ResManager.loadKDString("源单数据范围的第%s行，比较值变量和固定比较值不能同时存在。", "DataCompFormPlugin_36",
								"isc-iscb-platform-formplugin", new Object[] {i}),
						10000);
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Reads the `enable` flag from the stored record, not from the form, so an unsaved record (id
	 * 0) or a missing row never counts as enabled.
	 */
	private boolean checkEnable() {
		long dataCompId = D.l(getModel().getValue("id"));
		if (dataCompId != 0) {
			DynamicObject queryOne = QueryServiceHelper.queryOne(ISC_DATA_COMP, "enable",
					new QFilter[] { new QFilter("id", "=", dataCompId) });
			if (queryOne != null && D.x(queryOne.get("enable"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The callback id passed here is what `confirmCallBack` matches to choose between the modify
	 * and save follow-ups.
	 */
	private void showConfirm(String callbackId, String tips) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callbackId, this);
		getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
	}

	/**
	 * Only a Yes answer acts. For modify, the scheme is disabled and modify is invoked again,
	 * which now passes `checkEnable`. For save, the scheme is disabled and the user is told to
	 * save again, because save is not re-invoked. Any exception is shown as an error on the view.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callback = evt.getCallBackId();
		try {
			if (MessageBoxResult.Yes != evt.getResult()) {
				return;
			}
			if ("modify_disable_datacomp".equals(callback)) {
				OperationResult disable_op_res = getView().invokeOperation("disable");
				if (disable_op_res.isSuccess()) {
					getView().invokeOperation("modify");
				}
			} else if ("save_disable_datacomp".equals(callback)) {
				OperationResult operationResult = getView().invokeOperation("disable");
				if (operationResult.isSuccess()) {
					getView().showMessage(
							ResManager.loadKDString("对比方案已禁用，请再次尝试保存。", "DataCompFormPlugin_32",
									"isc-iscb-platform-formplugin", new Object[] {}));
				}
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}

	}

	/**
	 * Only the first change in the change set is read. When the set is empty the row index stays
	 * -1 and the new value stays null.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = null;
		int rowIndex = -1;
		if (changeSet.length > 0) {
			newValue = changeSet[0].getNewValue();
			rowIndex = e.getChangeSet()[0].getRowIndex();
		}
		if ("strategy".equals(name)) {
			if ("CheckUpdate".equals(newValue)) {
				getView().setVisible(Boolean.TRUE, SRC_TS_FIELD, TAR_TS_FIELD, TS_EXPR, BTN_VECTORAP, BTN_VECTORAP1);
			} else {
				getView().setVisible(Boolean.FALSE, SRC_TS_FIELD, TAR_TS_FIELD, TS_EXPR, BTN_VECTORAP, BTN_VECTORAP1);
			}
		} else if (PARAM_NAME.equals(name)) {
			checkSameParamName(newValue, rowIndex);
			initFilterParamsCombo();
		} else if (DATA_COPY.equals(name)) {

			// A picked scheme is validated first, and its parameters and filters replace the
			// current ones only if it passes. A cleared scheme wipes the digest, the compared
			// fields, the parameters and the scope rows.
			if (newValue instanceof DynamicObject) {
				if (checkDataCopy(((DynamicObject) newValue).getPkValue())) {
					setFiltersFromDataCopy(true);
				}
			} else {
				clearDigest();
				DynamicObjectCollection params = getModel().getDataEntity(true)
						.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
				DynamicObjectCollection dataScopes = getModel().getDataEntity(true)
						.getDynamicObjectCollection(DATA_SCOPE);
				params.clear();
				dataScopes.clear();
				getView().updateView();
			}
		} else if ("data_copy_trigger".equals(name)) {
			if (newValue instanceof DynamicObject) {
				DynamicObject object = (DynamicObject) newValue;
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(object.getPkValue(),
						ISC_DATA_COPY_TRIGGER, DATA_COPY);
				if (!checkDataCopy(Long.valueOf(trigger.getLong(DATA_COPY_ID)))) {
					getModel().setValue("data_copy_trigger", null);
					return;
				}
				getModel().setValue(DATA_COPY, Long.valueOf(trigger.getLong(DATA_COPY_ID)));
				getView().setEnable(Boolean.FALSE, new String[] { DATA_COPY });
				getModel().setValue("trigger", null);
				setFiltersFromTrigger();
			} else {
				getModel().setValue(DATA_COPY, null);
				getModel().setValue(NUMBER, null);
				getModel().setValue(NAME, null);
				getView().setEnable(Boolean.TRUE, new String[] { DATA_COPY });
				DynamicObjectCollection params = getModel().getDataEntity(true)
						.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
				DynamicObjectCollection dataScopes = getModel().getDataEntity(true)
						.getDynamicObjectCollection(DATA_SCOPE);
				params.clear();
				dataScopes.clear();
				getView().updateView();
			}
		} else if ("filter_value_fixed".equals(name)) {
			if(!StringUtil.isEmpty(D.s(newValue))) {
				DynamicObject row = getModel().getDataEntity(true).getDynamicObjectCollection(DATA_SCOPE).get(rowIndex);
				row.set(FILTER_VALUE_VAR, null);
				getView().updateView(DATA_SCOPE);
			}
		} else if ("filter_value_var".equals(name)) {
			if(!StringUtil.isEmpty(D.s(newValue))) {
				DynamicObject row = getModel().getDataEntity(true).getDynamicObjectCollection(DATA_SCOPE).get(rowIndex);
				row.set("filter_value_fixed", null);
				getView().updateView(DATA_SCOPE);
			}
		}
	}

	/**
	 * Replaces the parameters with the trigger's, including their values, and replaces the scope
	 * with the trigger's filters. The scheme's own filters are then appended without clearing, so
	 * a trigger with 2 filters and a scheme with 3 gives 5 scope rows. The scheme's parameters are
	 * skipped because a trigger is set.
	 */
	private void setFiltersFromTrigger() {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(getModel().getValue("data_copy_trigger_id"),
				ISC_DATA_COPY_TRIGGER);
		DynamicObjectCollection triggerParams = trigger.getDynamicObjectCollection("params_entryentity");
		DynamicObjectCollection triggerFilters = trigger.getDynamicObjectCollection("filter_entries");
		DynamicObjectCollection params = getModel().getDataEntity(true).getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection dataScopes = getModel().getDataEntity(true).getDynamicObjectCollection(DATA_SCOPE);
		params.clear();
		for (DynamicObject tp : triggerParams) {
			DynamicObject cp = params.addNew();
			cp.set(PARAM_NAME, tp.get("params_name"));
			cp.set("param_title", tp.get("params_label"));
			cp.set("param_type", tp.get("params_data_type"));
			cp.set("param_value", tp.get("params_value"));
			cp.set("param_remark", tp.get("params_remark"));
		}
		dataScopes.clear();
		for (DynamicObject tf : triggerFilters) {
			DynamicObject ds = dataScopes.addNew();
			ds.set("filter_left_bracket", tf.get("filter_left_bracket"));
			ds.set(FILTER_COLUMN, tf.get(FILTER_COLUMN));
			ds.set(FILTER_LABEL, tf.get(FILTER_LABEL));
			ds.set("filter_compare", tf.get("filter_compare"));
			ds.set(FILTER_VALUE_VAR, tf.get(FILTER_VALUE_VAR));
			ds.set("filter_value_fixed", tf.get("filter_value_fixed"));
			ds.set("filter_right_bracket", tf.get("filter_right_bracket"));
			ds.set("filter_link", tf.get("filter_link"));
		}
		setFiltersFromDataCopy(false);
		getView().updateView();
		// The scope tab is brought forward only when the trigger brought filters.
		if (!triggerFilters.isEmpty()) {
			Tab tab = (Tab) getView().getControl("tabap");
			tab.activeTab("tabpageap");
		}
	}

	/**
	 * `clear` is true for a direct scheme pick, which replaces both entries, and false when called
	 * after a trigger fill, which appends. Parameters come from the scheme only when no trigger is
	 * set, and their values are not copied.
	 */
	private void setFiltersFromDataCopy(boolean clear) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(getModel().getValue("data_copy_id"),
				ISC_DATA_COPY);
		DynamicObjectCollection dcParams = trigger.getDynamicObjectCollection("param_entries");
		DynamicObjectCollection dcFilters = trigger.getDynamicObjectCollection("filter_entries");
		DynamicObjectCollection params = getModel().getDataEntity(true).getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection dataScopes = getModel().getDataEntity(true).getDynamicObjectCollection(DATA_SCOPE);
		if (clear) {
			params.clear();
		}
		if (getModel().getValue("data_copy_trigger") == null) {
			for (DynamicObject dp : dcParams) {
				DynamicObject cp = params.addNew();
				cp.set(PARAM_NAME, dp.get("params_name"));
				cp.set("param_title", dp.get("params_label"));
				cp.set("param_type", dp.get("params_data_type"));
				cp.set("param_remark", dp.get("params_remark"));
			}
		}
		if (clear) {
			dataScopes.clear();
		}
		for (DynamicObject df : dcFilters) {
			DynamicObject ds = dataScopes.addNew();
			ds.set("filter_left_bracket", df.get("filter_left_bracket"));
			ds.set(FILTER_COLUMN, df.get(FILTER_COLUMN));
			ds.set(FILTER_LABEL, df.get(FILTER_LABEL));
			ds.set("filter_compare", df.get("filter_compare"));
			ds.set(FILTER_VALUE_VAR, df.get(FILTER_VALUE_VAR));
			ds.set("filter_value_fixed", df.get("filter_value_fixed"));
			ds.set("filter_right_bracket", df.get("filter_right_bracket"));
			ds.set("filter_link", df.get("filter_link"));
		}
		getView().updateView();
		if (!dcFilters.isEmpty()) {
			Tab tab = (Tab) getView().getControl("tabap");
			tab.activeTab("tabpageap");
		}
	}

	/**
	 * Accepts a scheme only when its source schema is ENTITY, TABLE or VIEW and it has at least
	 * one candidate-key mapping. A candidate key whose target column has no '.' (char 46) must
	 * also have a source column. On success an empty name and number are filled; on failure a tip
	 * is shown, the scheme field is cleared and false is returned.
	 */
	private boolean checkDataCopy(Object dataCopyId) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(dataCopyId, ISC_DATA_COPY);
		DynamicObject sourceSchema = (DynamicObject) schema.get("source_schema");
		DynamicObject src = BusinessDataServiceHelper.loadSingle(sourceSchema.getPkValue(), "isc_metadata_schema");
		String type = D.s(src.get("type"));
		if (("ENTITY".equalsIgnoreCase(type) || "TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type))) {
			DynamicObjectCollection mapping_collection = (DynamicObjectCollection) schema.get("mapping_entries");
			boolean b = false;
			for (DynamicObject obj : mapping_collection) {
				if (obj.getBoolean("candidate_key")) {
					b = true;
					String srcColumn = D.s(obj.get("mapping_src_column"));
					String tarColumn = D.s(obj.get("mapping_tar_column"));
					// Example: a target column "org.id" with no source column passes, while "id"
					// with no source column rejects the whole scheme.
					if (tarColumn != null) {
						int indexOf = tarColumn.indexOf(46);
						if ((indexOf < 0) && (srcColumn == null)) {
							getView().showTipNotification(ResManager.loadKDString(
									"不支持候选键字段对应的源单字段为空的集成方案。", "DataCompFormPlugin_5",
									"isc-iscb-platform-formplugin", new Object[0]), 10000);
							getModel().setValue(DATA_COPY, null);
							return false;
						}
					}
				}
			}
			if (!b) {
				getView().showTipNotification(ResManager.loadKDString("不支持没有候选键字段的集成方案。", "DataCompFormPlugin_6",
						"isc-iscb-platform-formplugin", new Object[0]), 10000);
				getModel().setValue(DATA_COPY, null);
				return false;
			}
			setName(schema);
			setNumber(schema);
			return true;
		}
		getView().showTipNotification(String.format(
				ResManager.loadKDString("不支持源集成对象类型为 \"%s \" 的集成方案。", "DataCompFormPlugin_15",
						"isc-iscb-platform-formplugin", new Object[0]),
				new Object[] { type }), 10000);
		getModel().setValue(DATA_COPY, null);
		return false;
	}

	/**
	 * Clears the digest template together with the compared-field lists, since these were chosen
	 * against the scheme being dropped.
	 */
	private void clearDigest() {
		getModel().setValue("digest", null);
		getModel().setValue(SRC_FIELD, null);
		getModel().setValue(TAR_FIELD, null);
	}

	/**
	 * Compares the new name with every other row, skipping the edited row by its 0-based index. It
	 * warns on the first match and leaves the value in place.
	 */
	private void checkSameParamName(Object newValue, int rowIndex) {
		DynamicObjectCollection param_entries = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
		int i = -1;
		for (DynamicObject param_entry : param_entries) {
			i++;
			String paramsName = param_entry.getString(PARAM_NAME);
			String s = D.s(newValue);
			if ((s != null) && (i != rowIndex) && (s.equals(paramsName))) {
				getView().showTipNotification(
						String.format(
								ResManager.loadKDString("参数名%s重复,请重新输入。", "DataCompFormPlugin_16",
										"isc-iscb-platform-formplugin", new Object[0]),
								new Object[] { newValue }),
						Integer.valueOf(5000));
				return;
			}
		}
	}

	/**
	 * Fills only an empty name, using the scheme's name, '_' and a hash of the current time in
	 * milliseconds, so the same scheme can be compared under several distinct names.
	 */
	private void setName(DynamicObject schema) {
		String name = D.s(getModel().getValue(NAME));
		if (StringUtil.isEmpty(name)) {
			String schemaName = schema.getString("name");
			String encode = Hash.mur16(new Object[] { Long.valueOf(System.currentTimeMillis()) });
			String compName = schemaName + '_' + encode;
			getModel().setValue(NAME, compName);
		}
	}

	/**
	 * Fills only an empty number, built the same way from the scheme's number and a time hash.
	 */
	private void setNumber(DynamicObject schema) {
		String number = D.s(getModel().getValue(NUMBER));
		if (StringUtil.isEmpty(number)) {
			String encode = Hash.mur16(new Object[] { Long.valueOf(System.currentTimeMillis()) });
			String schemaNumber = schema.getString("number") + '_' + encode;
			getModel().setValue(NUMBER, schemaNumber);
		}
	}

	/**
	 * Deleting a parameter row rebuilds the combo so the deleted name is no longer offered as a
	 * filter variable.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		if (PARAMS_ENTRYENTITY.equals(e.getEntryProp().getName())) {
			initFilterParamsCombo();
		}
	}

	/**
	 * Rows with a blank name are skipped, and each remaining name serves as both value and caption
	 * of a combo item.
	 */
	private void initFilterParamsCombo() {
		DynamicObjectCollection param_entries = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
		ComboEdit filter_value_var = (ComboEdit) getView().getControl(FILTER_VALUE_VAR);
		List<ComboItem> items = new ArrayList<ComboItem>();
		for (DynamicObject param_entry : param_entries) {
			ComboItem comboItem = new ComboItem();
			String paramsName = param_entry.getString(PARAM_NAME);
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
	 * The two timestamp buttons pass a marker of 1 for the source side and 2 for the target side,
	 * which comes back as `$row` and tells `setTimeStamp` which field to fill.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if (BTN_VECTORAP.equals(key)) {
			getTsField(SOURCE_SCHEMA_ID, 1);
		} else if (BTN_VECTORAP1.equals(key)) {
			getTsField(TARGET_SCHEMA_ID, 2);
		} else if ("src_field".equals(key)) {
			chooseSchemaField(SOURCE_SCHEMA_ID, "get_src_field");
		} else if ("tar_field".equals(key)) {
			chooseSchemaField(TARGET_SCHEMA_ID, "get_tar_field");
		} else if ("digest".equals(key)) {
			chooseDigest();
		} else if (TS_EXPR.equals(key)) {
			chooseExpr();
		}

	}

	/**
	 * Opens the condition designer on the scheme, seeded with the current expression. Its reply
	 * arrives as `get_expr`.
	 */
	private void chooseExpr() {
		long srcId = ((Long) getModel().getValue(DATA_COPY_ID)).longValue();
		if (srcId == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择数据集成方案。", "DataCompFormPlugin_10", "isc-iscb-platform-formplugin"));
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("concise_compare", "true");
		param.put("condition", getModel().getValue(TS_EXPR));
		param.put("is_from_ts_expr", "true");
		param.put("resp_type", "is_from_datacopy");
		param.put("dc_id", Long.valueOf(srcId));
		param.put("tree_mode", Boolean.valueOf(true));
		String caption = ResManager.loadKDString("判断表达式", "DataCompFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]);
		FormOpener.showForm(this, "assert_condition_design", caption, param, "get_expr");
	}

	/**
	 * Opens the condition designer in template mode on the scheme's source schema, seeded with the
	 * current digest. Its reply arrives as `get_digest`.
	 */
	private void chooseDigest() {
		long srcId = ((Long) getModel().getValue(DATA_COPY_ID)).longValue();
		if (srcId == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择数据集成方案。", "DataCompFormPlugin_10", "isc-iscb-platform-formplugin"));
			return;
		}
		DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcId), ISC_DATA_COPY);
		Object source_schema_id = dataCopy.get(SOURCE_SCHEMA_ID);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("resp_type", "is_from_metaschema");
		param.put("metaschema_id", source_schema_id);
		param.put("is_from_digest", "true");
		param.put("hide_compare", "true");
		param.put("template_mode", "true");
		param.put("condition", getModel().getValue("digest"));
		param.put("tree_mode", Boolean.valueOf(true));
		String caption = ResManager.loadKDString("摘要模板", "DataCompFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]);
		FormOpener.showForm(this, "assert_condition_design", caption, param, "get_digest");
	}

	/**
	 * `schema_id` selects the scheme's source or target schema. The picker's limit of 5 matches
	 * the cap that `setFieldValue` applies to each field list.
	 */
	private void chooseSchemaField(String schema_id, String callback) {
		long srcId = ((Long) getModel().getValue(DATA_COPY_ID)).longValue();
		if (srcId == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择数据集成方案。", "DataCompFormPlugin_10", "isc-iscb-platform-formplugin"));
			return;
		}
		DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcId), ISC_DATA_COPY);
		Object source_schema_id = dataCopy.get(schema_id);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", source_schema_id);
		params.put("limit", 5);
		FormOpener.showForm(this, "isc_sf_field_slected",
				ResManager.loadKDString("选择元数据属性", "DataCompFormPlugin_11", "isc-iscb-platform-formplugin"), params,
				callback);
	}

	/**
	 * `i` here is the side marker, not a grid row; the reply action is always `get_ts_field`.
	 */
	private void getTsField(String schema_id, int i) {
		long srcId = ((Long) getModel().getValue(DATA_COPY_ID)).longValue();
		if (srcId == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择数据集成方案。", "DataCompFormPlugin_10", "isc-iscb-platform-formplugin"));
			return;
		}
		DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcId), ISC_DATA_COPY);
		Object source_schema_id = object.get(schema_id);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("id", source_schema_id);
		param.put("$row", Integer.valueOf(i));
		FormOpener.showForm(this, "isc_meta_properties",
				ResManager.loadKDString("选择元数据属性", "DataCompFormPlugin_11", "isc-iscb-platform-formplugin"), param,
				"get_ts_field");
	}

	/**
	 * Single clicks are ignored; only double-clicks open the picker.
	 */
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	/**
	 * Acts only on the filter column or label cells, and only when the scheme has a source schema.
	 * The clicked grid row travels as `$row`, so the reply fills that same row.
	 */
	@SuppressWarnings("boxing")
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		long srcId = D.l(getModel().getValue(DATA_COPY_ID));
		if (srcId == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择数据集成方案。", "DataCompFormPlugin_12", "isc-iscb-platform-formplugin"));
			return;
		}
		String fieldKey = cellClickEvent.getFieldKey();

		DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcId), ISC_DATA_COPY);
		Object source_schema_id = object.get("source_schema_id");
		if (((fieldKey.equals(FILTER_COLUMN)) || (fieldKey.equals(FILTER_LABEL)))
				&& (D.l(source_schema_id) != 0)) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("id", source_schema_id);
			param.put("$row", Integer.valueOf(cellClickEvent.getRow()));
			FormOpener.showForm(this, "isc_meta_properties",
					ResManager.loadKDString("选择元数据属性", "DataCompFormPlugin_11", "isc-iscb-platform-formplugin"), param,
					"get_filter");
		}
	}

	/**
	 * Routes each picker reply by action id. Replies that are not of the expected type are
	 * ignored, except for `get_ts_field`, which still rebuilds the expression.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String action = evt.getActionId();

		if (action.equals(ACTION_GET_FILTER)) {
			Object returnData = evt.getReturnData();
			// A list reply is handed to `AutoMappingUtil`, and a single map reply is written into
			// the row named by its `$row`.
			if ((returnData instanceof List)) {
				List<Map<String, Object>> data = (List<Map<String, Object>>) returnData;
				AutoMappingUtil.setReturnListValues(data, getView());
			} else {
				setReturnValues(returnData, action);
			}
		} else if (ACTION_GET_TS_FIELD.equals(action)) {
			Object returnData = evt.getReturnData();
			if ((returnData instanceof Map)) {
				Map<?, ?> map = (Map<?, ?>) returnData;
				Object rowValue = map.get("$row");
				if (rowValue != null) {
					setTimeStamp(map, rowValue);
				}
			}
			// Runs after every timestamp pick, but it only writes once both sides hold a value.
			autoCreateExpr();
		} else if (StringUtils.equals(evt.getActionId(), "data_comp")) {
			getView().setStatus(OperationStatus.VIEW);
		} else if (StringUtils.equals(evt.getActionId(), "data_comp_param")) {
			getView().setStatus(OperationStatus.VIEW);
		} else if ("get_src_field".equals(action)) {
			Object returnData = evt.getReturnData();
			if ((returnData instanceof Map)) {
				Map<?, ?> map = (Map<?, ?>) returnData;
				setChooseField(map, SRC_FIELD);
			}
		} else if ("get_tar_field".equals(action)) {
			Object returnData = evt.getReturnData();
			if ((returnData instanceof Map)) {
				Map<?, ?> map = (Map<?, ?>) returnData;
				setChooseField(map, TAR_FIELD);
			}
		} else if ("get_digest".equals(action)) {
			Object returnData = evt.getReturnData();
			if ((returnData instanceof Map)) {
				Map<?, ?> map = (Map<?, ?>) returnData;
				String digest = D.s(map.get("assert_condition"));
				this.getView().getModel().setValue("digest", digest);
				// The digest's referenced source fields are merged into `src_field`, under the
				// same cap of 5 fields.
				for (String f : (List<String>) map.get("src_field")) {
					setFieldValue(f, SRC_FIELD);
				}
			}
		} else if ("get_expr".equals(action)) {
			Object returnData = evt.getReturnData();
			if ((returnData instanceof Map)) {
				Map<?, ?> map = (Map<?, ?>) returnData;
				// Fields used by the expression are merged into the source and target field lists
				// before the expression itself is stored.
				for (String f : (List<String>) map.get("src_field")) {
					setFieldValue(f, SRC_FIELD);
				}
				for (String f : (List<String>) map.get("tar_field")) {
					setFieldValue(f, TAR_FIELD);
				}
				this.getView().getModel().setValue(TS_EXPR, map.get("assert_condition"));
			}
		}
	}

	/**
	 * Splits each stored value at its parentheses. For example, "modifytime(datetime)" and
	 * "lastupdate(datetime)" give "src.modifytime <= tar.lastupdate"; any other type pair, even a
	 * mismatched one, gives "==". A mismatch only warns and the expression is still written. Both
	 * fields are also merged into the compared-field lists.
	 */
	@SuppressWarnings("boxing")
	private void autoCreateExpr() {
		// timestamp fields are stored as "field(type)"
		String src = D.s(getModel().getValue(SRC_TS_FIELD));
		String tar = D.s(getModel().getValue(TAR_TS_FIELD));
		if ((src != null) && (tar != null)) {
			int index = src.indexOf('(');
			String srcField = src.substring(0, index);
			String srcFieldType = src.substring(index + 1, src.indexOf(')'));
			index = tar.indexOf('(');
			String tarField = tar.substring(0, index);
			String tarFieldType = tar.substring(index + 1, tar.indexOf(')'));
			if (!srcFieldType.equalsIgnoreCase(tarFieldType)) {
				getView().showTipNotification(ResManager.loadKDString(
						"源单时间戳属性类型与目标单时间戳属性类型不一样，请检查确认。", "DataCompFormPlugin_13",
						"isc-iscb-platform-formplugin"), Integer.valueOf(10000));
			}
			if (("datetime".equalsIgnoreCase(srcFieldType)) && ("datetime".equalsIgnoreCase(tarFieldType))) {
				getModel().setValue(TS_EXPR, "src." + srcField + " <= " + "tar." + tarField);
			} else {
				getModel().setValue(TS_EXPR, "src." + srcField + " == " + "tar." + tarField);
			}
			setFieldValue(srcField, "src_field");
			setFieldValue(tarField, "tar_field");
		}
	}

	/**
	 * Stores the picked property as "number(type)", for example "modifytime(datetime)". A type
	 * containing REF, or a type of ml_string, ENUM or ENTRIES, stores null instead, which clears
	 * that side. A marker of 1 fills the source field and anything else fills the target field.
	 */
	private void setTimeStamp(Map<?, ?> map, Object rowValue) {
		int index = Integer.parseInt(rowValue.toString());
		Object number = map.get(NUMBER);
		String dataType = D.s(map.get("data_type"));
		String field = number + "(" + dataType + ")";
		if ((dataType.contains("REF")) || ("ml_string".equalsIgnoreCase(dataType))
				|| ("ENUM".equalsIgnoreCase(dataType)) || ("ENTRIES".equalsIgnoreCase(dataType))) {
			getView().showTipNotification(ResManager.loadKDString(
					"时间戳属性不支持REF、分录、多语言、枚举的类型。", "DataCompFormPlugin_14",
					"isc-iscb-platform-formplugin"));
			field = null;
		}
		if (index == 1) {
			this.getModel().setValue(SRC_TS_FIELD, field);
		} else {
			this.getModel().setValue(TAR_TS_FIELD, field);
		}
	}

	/**
	 * A non-empty selection first clears the field, so it replaces the old list rather than adding
	 * to it. Processing stops at the first REF or entries field, keeping the fields added before
	 * it. For example, with [a, refField, b], only a is kept.
	 */
	private void setChooseField(Map<?, ?> data, String key) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("resultList");
		if (!list.isEmpty()) {
			this.getModel().setValue(key, null);
		}
		for (Map<String, Object> map : list) {
			String number = D.s(map.get("full_number"));
			String dataType = D.s(map.get("data_type"));
			if (dataType.contains("REF")) {
				getView().showTipNotification(ResManager.loadKDString(
						"所选字段%s是REF类型，请选择其下级字段。", "DataCompFormPlugin_21",
						"isc-iscb-platform-formplugin", new Object[] { number }));
				return;
			}
			if (isEntries(number, key)) {
				getView().showTipNotification(ResManager.loadKDString(
						"所选字段%s是分录字段，不支持选择。", "DataCompFormPlugin_22",
						"isc-iscb-platform-formplugin", new Object[] { number }));
				return;
			}
			setFieldValue(number, key);
		}
	}

	/**
	 * Checks only the top-level segment, so "entry.qty" looks up "entry" among the source or
	 * target schema properties, depending on `key`. A name with no '.' is looked up whole.
	 */
	private boolean isEntries(String fullNumber, String key) {
		if (StringUtil.isEmpty(fullNumber)) {
			return false;
		}
		long srcId = ((Long) getModel().getValue(DATA_COPY_ID)).longValue();

		DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcId), ISC_DATA_COPY);
		Object metaId;
		if (SRC_FIELD.equals(key)) {
			metaId = dataCopy.get("source_schema_id");
		} else {
			metaId = dataCopy.get("target_schema_id");
		}
		String field;
		if (fullNumber.indexOf('.') > 0) {
			field = fullNumber.substring(0, fullNumber.indexOf('.'));
		} else {
			field = fullNumber;
		}
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject p : properties) {
			String propName = p.getString("prop_name");
			if ((field.equals(propName)) && ("ENTRIES".equals(p.getString("data_type")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Treats the field as a comma-separated set: a name already present is not added twice. If
	 * adding would exceed 5 names, a tip is shown and the stored value is left unchanged. For
	 * example, "a,b,c,d,e" plus "f" is rejected, while plus "c" stays the same.
	 */
	private void setFieldValue(String number, String key) {
		String existed = D.s(getModel().getValue(key));
		String[] split = StringUtil.isEmpty(existed) ? new String[] {} : existed.split(",");
		List<String> fields = new ArrayList<String>(Arrays.asList(split));
		if (!fields.contains(number)) {
			fields.add(number);
		}
		if (fields.size() > 5) {
			getView().showTipNotification(ResManager.loadKDString(
					"所选字段的数量不能超过5个。", "DataCompFormPlugin_20", "isc-iscb-platform-formplugin"));
			return;
		}
		String join = String.join(",", fields);
		this.getModel().setValue(key, join);
	}

	/**
	 * Without a `$row` in the reply there is no target row, so nothing is written.
	 */
	private void setReturnValues(Object data, String action) {
		if ((data instanceof Map)) {
			Map<?, ?> map = (Map<?, ?>) data;
			Object rowValue = map.get("$row");
			if (rowValue != null) {
				int index = Integer.parseInt(rowValue.toString());
				if (action.equals(ACTION_GET_FILTER)) {
					setFilterColumnValues(map, index);
				}
			}
		}
	}

	/**
	 * Copies the picked property's number and name into the filter row, then refreshes the grid to
	 * show values set directly on the row object.
	 */
	private void setFilterColumnValues(Map<?, ?> data, int index) {
		DynamicObject row = this.getModel().getEntryRowEntity(FILTER_ENTRIES, index);
		row.set(FILTER_COLUMN, data.get(NUMBER));
		row.set(FILTER_LABEL, data.get(NAME));
		getView().updateView(FILTER_ENTRIES);
	}

	/**
	 * The key branches come first. After them, any successful Save or Modify swaps the modify and
	 * save buttons, switches between view and edit state, and caches the show parameters so the
	 * state is kept.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("save".equals(operateKey)) {
			setPageView(args);
		} else if ("exec_comp1".equals(operateKey)) {
			// The comparison runs on the record reloaded from storage, not on the form's in-memory
			// data, and only when the operation succeeded and the record has a key.
			if (args.getOperationResult().isSuccess()) {
				Object pkValue = getModel().getDataEntity().getPkValue();
				if (pkValue != null) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "isc_data_comp");
					CompareUtil.comp(this, dynamicObject);
				}
			}
		} else if ("comp_result1".equals(operateKey)) {
			// Opens the execution-result list with action `data_comp`, whose close
			// `closedCallBack` also maps to view state.
			FormOpener.showList(this, ISC_DATA_COMP_EXE, "data_comp", args);

			setPageView(args);
		}
		OperationResult operationResult = args.getOperationResult();
		if ((operationResult != null) && (operationResult.isSuccess())) {
			if (args.getSource() instanceof Save) {
				getView().setVisible(true, new String[] { "bar_modify" });
				getView().setVisible(false, new String[] { "bar_save" });
				getView().setStatus(OperationStatus.VIEW);
				getView().cacheFormShowParameter();
			} else if ((args.getSource() instanceof Modify)) {
				getView().setVisible(false, new String[] { "bar_modify" });
				getView().setVisible(true, new String[] { "bar_save" });
				getView().setStatus(OperationStatus.EDIT);
				getView().cacheFormShowParameter();
			}
		}
	}

	/**
	 * Switches to view state only on success; a failed operation leaves the current state as it
	 * is.
	 */
	private void setPageView(AfterDoOperationEventArgs args) {
		boolean success = args.getOperationResult().isSuccess();
		if (success)
			getView().setStatus(OperationStatus.VIEW);
	}
}
