/*
 * Drives the tree list of value conversion rules. afterDoOperation dispatches on the operation key
 * once an operation succeeds: it can open a test form, export or import rule definitions, list
 * records that reference the selected rule through relation tables, open the data-matching view,
 * or show import history. listRowClick sets the view-schema buttons and the data-matching button
 * each time a row is clicked, using the clicked rule's schemas and type. openDataMapView is
 * static, so other forms can open the same matching view for a rule id.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MappingSchemaUtil;
import kd.isc.iscb.formplugin.util.ShowEnableUtil;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;

public class MappingSchemaListPlugin extends AbstractTreeListPlugin {

	private static final String TARGET_DATA_SCHEMA_ID = "target_data_schema_id";
	private static final String SOURCE_DATA_SCHEMA_ID = "source_data_schema_id";
	private static final String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The data-matching button starts hidden; listRowClick shows it only when a single
		// mapping-type rule is selected.
		this.getView().setVisible(Boolean.FALSE, "data_map_btn");

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();

		// A missing or failed result stops every branch below, so no follow-up form opens after an
		// error.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		} else if ("test".equals(operateKey)) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			Map<String, Object> params = new HashMap<>();
			params.put("id", selectedId);
			// The selected rule id goes to the test form as custom parameter id.
			FormOpener.showForm(this, "isc_val_conver_rule_test",
					ResManager.loadKDString("测试", "MappingSchemaListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
					params, "donothing");
		} else if ("export_rule".equals(operateKey)) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			ExportUtil.exportDts(this, pkIds, ISC_VALUE_CONVER_RULE);
		} else if ("exportzip".equals(operateKey)) {
			ExportUtil.exportZip(this,args, ISC_VALUE_CONVER_RULE);
		} else if ("import_rule".equals(operateKey)) {
			FormOpener.openImportForm(this, getView(), ISC_VALUE_CONVER_RULE);
		}

		else if ("find_dc_schema".equals(args.getOperateKey())) {
			Object selectedId = FormOpener.getSelectedId(this, args);
			if (selectedId == null) {
				return;
			}
			// Collects, from the given table and column, the ids related to the selected rule,
			// then opens the target entity's list filtered to those ids. The two branches below
			// follow the same pattern with other tables.
			List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_iscb_data_copy_mapping",
					"fvalue_conver_rule");
			openBill("isc_data_copy", ids);
		} else if ("find_composite_rule".equals(args.getOperateKey())) {
			Object selectedId = FormOpener.getSelectedId(this, args);
			if (selectedId == null) {
				return;
			}
			List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_isc_value_conv_sub_rule", "fsub_rule");
			openBill(ISC_VALUE_CONVER_RULE, ids);
		} else if ("find_service_flow".equals(args.getOperateKey())) {
			Object selectedId = FormOpener.getSelectedId(this, args);
			if (selectedId == null) {
				return;
			}
			List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_isc_service_flow_res", "fresouce");
			openBill("isc_service_flow", ids);
		} else if ("data_map".equals(operateKey)) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			openDataMapView(selectedId, this);
		} else if ("view_rule_imp".equals(operateKey)) {
			// The like pattern matches import records whose res_type ends with this entity name in
			// parentheses.
			QFilter filter = new QFilter("res_type", "like", "%(" + ISC_VALUE_CONVER_RULE + ")");
			FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter),
					ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * Refuses with a tip unless the rule's rule_type is mapping. It ensures a base schema exists
	 * for the rule's source and target data schemas, creating them when missing. Their primary
	 * keys and the rule id are then passed to the isc_data_mapping tab.
	 */
	public static void openDataMapView(Object selectedId, AbstractFormPlugin form) {
		DynamicObject rule = DynamicObjectCacheProxy.getById(selectedId, ISC_VALUE_CONVER_RULE);
		if (!"mapping".equals(rule.get("rule_type"))) {
			form.getView().showTipNotification(ResManager.loadKDString("数据匹配只支持人工映射类型的值转换规则。",
					"MappingSchemaListPlugin_1", "isc-iscb-platform-formplugin", new Object[]{}));
			return;
		}
		long source_data_schema_id = rule.getLong(SOURCE_DATA_SCHEMA_ID);
		DynamicObject srcBaseSchema = MapDataUtil.createBaseSchemaIfNotExists(source_data_schema_id);

		long target_data_schema_id = rule.getLong(TARGET_DATA_SCHEMA_ID);
		DynamicObject tarBaseSchema = MapDataUtil.createBaseSchemaIfNotExists(target_data_schema_id);

		Map<String, Object> params = new HashMap<>();
		params.put("src_id", srcBaseSchema.getPkValue());
		params.put("tar_id", tarBaseSchema.getPkValue());
		params.put("rule_id", selectedId);

		FormOpener.showTabForm(form, "isc_data_mapping",
				ResManager.loadKDString("数据匹配", "MappingSchemaListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), params,
				null);
	}

	/**
	 * Opens the entity's list with a single in filter on id.
	 */
	private void openBill(String entity, List<Object> ids) {
		QFilter qf = new QFilter("id", "in", ids);
		List<QFilter> qfs = new ArrayList<>();
		qfs.add(qf);
		FormOpener.openBillList(this, entity, qfs);
	}



	/**
	 * Returns the id FormOpener reports as selected for this operation, or null when there is
	 * none.
	 */
	private Object getObject(AfterDoOperationEventArgs args) {
		Object selectedId = FormOpener.getSelectedId(this, args);
		if (selectedId == null) {
			return null;
		}
		return selectedId;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// After a schema import closes, the list is refreshed so the imported rules appear. After
		// an export task closes, its return data is passed to ExportUtil.
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			this.getView().invokeOperation("refresh");
		} else if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
		}
	}

	/**
	 * The body is empty and does not call super, so the base class's pre-operation handling does
	 * not run for this list.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// With no current row, or with zero or several rows selected, both view buttons are
		// disabled and the data-matching button is hidden.
		if (evt.getCurrentListSelectedRow() == null || evt.getListSelectedRowCollection().size() != 1) {
			this.getView().setEnable(Boolean.FALSE, "btn_view_src");
			this.getView().setEnable(Boolean.FALSE, "btn_view_tar");
			this.getView().setVisible(Boolean.FALSE, "data_map_btn");
			return;
		}
		Object primaryKeyValue = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
		evt.getCurrentListSelectedRow().getNumber();

		long source_id = 0;
		long target_id = 0;

		// Loads only the three fields needed to decide button states, not the whole rule.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, ISC_VALUE_CONVER_RULE,
				"source_data_schema_id,target_data_schema_id,rule_type");

		source_id = object.getLong(SOURCE_DATA_SCHEMA_ID);
		target_id = object.getLong(TARGET_DATA_SCHEMA_ID);

		// Each view button is enabled only when a base schema exists for its data schema id.
		this.getView().setEnable(ShowEnableUtil.IsBaseSchemaExist(source_id), "btn_view_src");
		this.getView().setEnable(ShowEnableUtil.IsBaseSchemaExist(target_id), "btn_view_tar");
		this.getView().setVisible("mapping".equals(object.getString("rule_type")), "data_map_btn");

	}

	/**
	 * Cancels the default hyperlink handling and opens the clicked rule in view mode instead.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showView(this, ISC_VALUE_CONVER_RULE, selectedId);
	}


}
