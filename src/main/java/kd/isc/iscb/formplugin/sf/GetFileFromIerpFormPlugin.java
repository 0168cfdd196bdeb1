/*
 * Backs the settings dialog for a service-flow step that takes a file attached to a record: the
 * user picks an entity variable, an attachment panel or attachment field of that entity, and a
 * file-stream result variable. beforeBindData fills the combos, full lists from the flow in edit
 * mode or single stored items in view mode, and then builds the attachment combos from the
 * entity's full name. propertyChanged rebuilds those attachment combos whenever the entity
 * variable changes and clears the chosen panel and field. Schema type, full name and group
 * connection type are each read from isc_metadata_schema by id, and getReturnData packs the
 * selections into descriptor maps.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class GetFileFromIerpFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		if(editable) {
			//编辑
			long flowId = D.l(params.get("flow"));
			initComboList(flowId);
			Map<String,Object> dataSchema = (Map)params.get("data_schema");
			if(dataSchema != null) {
				Map<String, Object> selectedBillVar = getSelectedBillVar(D.s(dataSchema.get("var")));
				// The stored schema id must still equal the id of the variable's type; only then
				// is the choice kept and the attachment lists built from the stored fullname.
				// Otherwise, also when the variable is gone, the choice is cleared and the
				// attachment combos are left unfilled.
				if(D.l(selectedBillVar.get("id")) == D.l(dataSchema.get("id"))) {
					getModel().setValue("data_schema", dataSchema.get("var"));
					String entity = D.s(dataSchema.get("fullname"));
					initAttachmentComboList(entity);
				}else{
					getModel().setValue("data_schema", null);
				}
			}

			Map<String,Object> resultVarMap = (Map)params.get("result_var");
			if(resultVarMap != null) {
				getModel().setValue("result_var", resultVarMap.get("var"));
			}
		} else {
			//查看
			getView().setStatus(OperationStatus.VIEW);
			getView().setVisible(false, new String[] { "btnok" });
			viewCombo(params, "data_schema");
			// View mode still loads the real panel and field keys for the stored entity, so the
			// attach_panel and attach_field values set below get captions.
			Map<String,Object> dataSchema = (Map)params.get("data_schema");
			if(dataSchema != null) {
				String entity = D.s(dataSchema.get("fullname"));
				initAttachmentComboList(entity);
			}
			viewCombo(params, "result_var");
		}

		getModel().setValue("title", params.get("title"));
		// The attachment keys are written after data_schema and its lists are set, so a reset made
		// by propertyChanged on data_schema happens before, not after, they are restored.
		getModel().setValue("attach_panel", params.get("attach_panel"));
		getModel().setValue("attach_field", params.get("attach_field"));
		getModel().setValue("keep_breakpoint", params.get("keep_breakpoint"));

		// Clears the changed flag so the loaded values are not taken as unsaved edits.
		getModel().setDataChanged(false);
	}

	/**
	 * Shows the saved descriptor as the only combo item, captioned from its "name" and "var",
	 * without reading the flow; a missing descriptor is skipped.
	 */
	private void viewCombo(Map<String, Object> params, String control) {
		Map<String,Object> res = (Map)params.get(control);
		if(res == null) {
			return;
		}
		String name = D.s(res.get("var"));
		String title = D.s(res.get("name"));
		ComboEdit comboRes = (ComboEdit)getView().getControl(control);
		ComboItem itemRes = new ComboItem();
		itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
		itemRes.setValue(name);
		comboRes.setComboItems(Collections.singletonList(itemRes));
		getModel().setValue(control, name);
	}

	private void initComboList(long flowId) {
		// If the flow record is missing, no combo is filled from the flow.
		if(!QueryServiceHelper.exists("isc_service_flow", flowId)) {
			return;
		}

		DynamicObject flow = EditorUtil.getFlowPropertyData(this, flowId);
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");

		List<ComboItem> schemaItems = new ArrayList<>(variables.size());
		List<ComboItem> resultItems = new ArrayList<>(variables.size());
		for (DynamicObject variable : variables) {
			String varName = variable.getString("var_name");
			String varDesc = variable.getString("var_desc");
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			item.setValue(varName);
			// This test runs database queries for each metadata-schema variable, so building the
			// list costs queries per such variable.
			if(isAddDataSchemaCombo(variable)) {
				schemaItems.add(item);
			}

			String varCategory = variable.getString("var_category");
			String varType = variable.getDynamicObject("var_type").getString("number");
			// Result choices are simple-value variables typed file_stream, compared without regard
			// to case.
			if("isc_type_simple_value".equals(varCategory) && "file_stream".equalsIgnoreCase(varType)) {
				resultItems.add(item);
			}
		}
		ComboEdit combo1 = (ComboEdit)getView().getControl("data_schema");
		combo1.setComboItems(schemaItems);
		ComboEdit combo2 = (ComboEdit)getView().getControl("result_var");
		combo2.setComboItems(resultItems);
	}

	/**
	 * True only when the variable is of metadata-schema category, its schema's group has
	 * connection type "self" and the schema type is ENTITY. The category test comes first, so
	 * other variables run no queries; a missing schema record yields false.
	 */
	private boolean isAddDataSchemaCombo(DynamicObject variable) {
		//元数据&实体
		if("isc_metadata_schema".equals(variable.get("var_category"))
				&& dataSourceIsCurrIERP(variable.get("var_type.id"))) {
			String metaType = getMetaType(variable.get("var_type.id"));
			if("ENTITY".equals(metaType)){
				return true;
			}
		}

		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		// A read-only dialog closes on any operation.
		if(!isEditable()) {
			getView().close();
			return;
		}

		if("returndata".equals(evt.getOperateKey())) {
			checkOpResultAndShowTipsMsg(evt);
		}
	}

	private boolean isEditable() {
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	@Override
	public Map<String, Object> getReturnData() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		String dataSchema = D.s(getModel().getValue("data_schema"));
		if(dataSchema != null) {
			// The descriptor carries fullname, which beforeBindData later hands to the attachment
			// lookup.
			Map<String, Object> dataSchemaMap = getSelectedBillVar(dataSchema);
			params.put("data_schema", dataSchemaMap);
		}
		// Unlike data_schema and result_var, which keep their old entries when empty, these three
		// are always overwritten, possibly with null.
		params.put("attach_panel", getModel().getValue("attach_panel"));
		params.put("attach_field", getModel().getValue("attach_field"));
		params.put("keep_breakpoint", getModel().getValue("keep_breakpoint"));
		String resultVar = D.s(getModel().getValue("result_var"));
		if(resultVar != null) {
			Map<String, Object> resultVarMap = getSelectedResultVar(resultVar);
			params.put("result_var", resultVarMap);
		}
		return params;
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		// A failed operation is reported as one "front_check" error; a successful one gives an
		// empty result.
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}

	/**
	 * Finds the variable by name and describes its type: schema id, Chinese schema name, alias and
	 * the schema's full name (null if the schema row is gone). No match gives an immutable empty
	 * map, so callers reading "id" or "fullname" get null.
	 */
	private Map<String, Object> getSelectedBillVar(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for (DynamicObject var : variables) {
			if(varName.equals(D.s(var.get("var_name")))) {
				Map<String,Object> map = new HashMap<>(3);
				map.put("id", var.get("var_type.id"));
				map.put("name", var.get("var_type.name.zh_CN"));
				map.put("var", varName);
				map.put("fullname", getMetaFullname(var.get("var_type.id")));
				return map;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Same lookup, returning description, alias and type number for the result variable.
	 */
	private Map<String, Object> getSelectedResultVar(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for (DynamicObject var : variables) {
			if(varName.equals(D.s(var.get("var_name")))) {
				Map<String,Object> map = new HashMap<>(3);
				map.put("name", var.get("var_desc"));
				map.put("var", varName);
				map.put("type", var.get("var_type.number"));
				return map;
			}
		}
		return Collections.emptyMap();
	}

	private String getMetaType(Object metaId) {
		// Existence is checked by a separate query first; a missing id returns null without
		// calling queryOne.
		if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
			DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "type",
					new QFilter("id", "=", metaId).toArray());
			return meta.getString("type");
		}
		return null;
	}

	private String getMetaFullname(Object metaId) {
		// As in getMetaType, a missing schema id gives null.
		if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
			DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "full_name",
					new QFilter("id", "=", metaId).toArray());
			return meta.getString("full_name");
		}
		return null;
	}

	private boolean dataSourceIsCurrIERP(Object metaId) {
		// True only for a schema whose group has connection type "self"; a missing schema id gives
		// false.
		if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
			DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "group.connection_type",
					new QFilter("id", "=", metaId).toArray());
			return "self".equals(meta.getString("group.connection_type"));
		}
		return false;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//处理元数据字段改变的情况
		if("data_schema".equals(e.getProperty().getName())) {
			// Only the first entry of the change set is read.
			String varName = D.s(e.getChangeSet()[0].getNewValue());
			if (varName != null) {
				Map<String,Object> dataSchemaMap = getSelectedBillVar(varName);

				String entity = D.s(dataSchemaMap.get("fullname"));
				// The fullname comes from a fresh lookup, so an unknown variable passes null here.
				initAttachmentComboList(entity);
			} else {
				((ComboEdit)getView().getControl("attach_panel")).setComboItems(new ArrayList<>(0));
				((ComboEdit)getView().getControl("attach_field")).setComboItems(new ArrayList<>(0));
			}

			// Both selections are reset in every case, because keys of the old entity may not
			// exist on the new one.
			getModel().setValue("attach_panel", null);
			getModel().setValue("attach_field", null);
		}
	}

	/**
	 * Fills attach_panel and attach_field with the entity's attachment panel and field keys. If a
	 * lookup throws, an error message is shown and the combos are still set: keys fetched before
	 * the failure stay and the rest are empty, e.g. panels found but the field lookup failing
	 * gives a panel list and an empty field list.
	 */
	private void initAttachmentComboList(String entity) {
		List<String> panelKeys = new ArrayList<>(0);
		List<String> fieldKeys = new ArrayList<>(0);
		try {
			panelKeys = AttachmentUtil.getAttachmentPanelKeys(entity);
			fieldKeys = AttachmentUtil.getAttachmentFieldKeys(entity);
		} catch (Exception e) {
			String tips = ResManager.loadKDString("获取实体%s的附件信息失败。", "GetFileFromIerpFormPlugin_1", "isc-iscb-platform-formplugin", new Object[]{ entity });
			FormOpener.showErrorMessage(getView(), new IscBizException(tips, e));
		}


		List<ComboItem> panelItems = new ArrayList<>(panelKeys.size());
		List<ComboItem> fieldItems = new ArrayList<>(fieldKeys.size());
		for(String k : panelKeys) {
			// The caption can be null when no matching panel is found in the form layout.
			LocaleString caption = getEntityAttachmentName(entity, k);
			panelItems.add(new ComboItem(caption, k));
		}

		for(String k : fieldKeys) {
			LocaleString caption = getEntityControlName(entity, k);
			fieldItems.add(new ComboItem(caption, k));
		}

		ComboEdit attachPanel = (ComboEdit)getView().getControl("attach_panel");
		attachPanel.setComboItems(panelItems);

		ComboEdit attachField = (ComboEdit)getView().getControl("attach_field");
		attachField.setComboItems(fieldItems);
	}

	//获取控件名称
	private LocaleString getEntityControlName(String entity, String key){
		// The caption is the field's display name followed by its key, e.g. display name
		// "Attachment" and key "attfield" give "Attachment(attfield)".
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		LocaleString name = entityType.getProperty(key).getDisplayName();
		return new LocaleString(name.getLocaleValue() + '(' + key + ')');
	}

	//获取附件面板名称
	private LocaleString getEntityAttachmentName(String entity, String key){
		// Reads the runtime form metadata on each call, so it runs once per panel key in
		// initAttachmentComboList. It captions the first attachment-panel item with this key as
		// name(key), returns the item's null name unchanged, and returns null when no panel has
		// the key.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entity, MetaCategory.Form), MetaCategory.Form);
		List<ControlAp<?>> items = formMeta.getItems();
		for(ControlAp<?> item : items) {
			if(item instanceof AttachmentPanelAp && StringUtil.equals(key, item.getKey())){
				LocaleString name = item.getName();
				return name != null ? new LocaleString(name.getLocaleValue() + '(' + key + ')') : name;
			}
		}
		return null;
	}
}
