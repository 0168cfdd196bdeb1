/*
 * Configures an SMTP mail-sending item of a service flow in a form, and hands the settings back to
 * the opener as a map. beforeBindData reads the custom params passed in when the form was shown.
 * In editable mode it fills the group, data schema, bill id, recipient and sender combos from the
 * flow's variables. Otherwise it puts the form in view status and shows the stored selections
 * through EmailUtil.viewCombo. Picking a data schema rebuilds the attachment panel and attachment
 * field combos from that entity's metadata. getReturnData turns the model values back into param
 * entries, expanding chosen variable names into maps.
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
import kd.isc.iscb.formplugin.util.EmailUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.SmtpSender;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class SmtpSendFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String,Object> params = getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		// When not editable, the OK button is hidden so the read-only view cannot return data.
		if(editable)
		{
			setModelValues(params);
		}else
		{
			getView().setStatus(OperationStatus.VIEW);
			getView().setVisible(Boolean.FALSE, "btnok");
			EmailUtil.viewCombo(this,getModel(),params,"group");
			EmailUtil.viewCombo(this,getModel(),params,"bill_id");
			EmailUtil.viewCombo(this,getModel(),params,"data_schema");
			EmailUtil.viewCombo(this,getModel(),params,"mail_recipient");
			EmailUtil.viewCombo(this,getModel(),params,"mail_sender");
			// The stored data_schema param is a map shaped like the one getSelectedBillVar builds,
			// and its fullname entry names the entity whose attachment lists are loaded.
			Map<String,Object> dataSchema = (Map<String,Object>)params.get("data_schema");
			if(dataSchema!=null)
			{
				String entity = D.s(dataSchema.get("fullname"));
				initAttachmentComboList(entity);			
			}
		}
		// Base values are set after both branches, so attach_panel and attach_field get their
		// values only once their combo items exist.
		loadBaseValues(params);
		// Clears the changed flag, so values loaded here are not treated as user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * Order matters: the data schema step also fills the attachment combos, and each of the three
	 * variable combos reads its own map from params.
	 */
	private void setModelValues(Map<String, Object> params) {
		long flowId = D.l(params.get("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		loadGroup(flow, params);
		initDataSchemaCombo(flow,params);
		loadValue(flow,(Map<String, Object>) params.get("bill_id"),"bill_id");
		loadValue(flow,(Map<String, Object>) params.get("mail_recipient"),"mail_recipient");
		loadValue(flow,(Map<String, Object>) params.get("mail_sender"),"mail_sender");
	}

	private void loadValue(DynamicObject flow, Map<String, Object> params,String key) {
		// The pair holds the selected variable name (A) and the combo items (B); items are set
		// before the value so the value matches an item.
		Pair<String, List<ComboItem>> result = EmailUtil.loadValue(flow, params);
		String selectedVar = result.getA();
		List<ComboItem> items = result.getB();
		ComboEdit combo = (ComboEdit) getView().getControl(key);
		combo.setComboItems(items);
		getModel().setValue(key, selectedVar);		
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if("data_schema".equals(e.getProperty().getName()))
		{
			// Only the first change entry is read; an empty or null new value means the schema
			// selection was cleared.
			String varName = D.s(e.getChangeSet()[0].getNewValue());
			if(varName ==null || varName.isEmpty())
			{
			    //清空附件栏位
                ComboEdit attachPanel = (ComboEdit)getView().getControl("attach_panel");
                // Clearing the schema empties both attachment combos, resets their values, and
                // also clears the bill id selection.
                attachPanel.setComboItems(Collections.emptyList());
                ComboEdit attachField = (ComboEdit)getView().getControl("attach_field");
                attachField.setComboItems(Collections.emptyList());
                getModel().setValue("attach_panel",null);
                getModel().setValue("attach_field",null);
                
                //清空数据实体
                getModel().setValue("data_schema",null);
                //清空单据
                getModel().setValue("bill_id",null);
			}else
			{
				// If the variable is not found, the map is empty and entity has no fullname to
				// look up.
				Map<String,Object> dataSchemaMap = getSelectedBillVar(varName);
				String entity = D.s(dataSchemaMap.get("fullname"));
				// The lists are rebuilt for the new entity, then both attachment values are
				// cleared, since the old keys may not exist on it.
				initAttachmentComboList(entity);
			    //清空已选附件
                getModel().setValue("attach_panel",null);
                getModel().setValue("attach_field",null);
			}
		}
		
	}
	
	//根据变量名获取变量映射数据
	private Map<String, Object> getSelectedBillVar(String varName) {
		// Reads the flow id from the same "flow" custom param that setModelValues uses, and
		// reloads the flow's variables.
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = getFlowPropertyData(flowId);
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for(DynamicObject variable:variables)
		{
			// The first variable whose var_name equals varName wins; its type id, zh_CN type name,
			// the name itself and the metadata full name go into the map.
			if(varName.equals(D.s(variable.get("var_name"))))
			{
				Map<String,Object> map = new HashMap<>(3);
				map.put("id", variable.get("var_type.id"));
				map.put("name", variable.get("var_type.name.zh_CN"));
				map.put("var", varName);
				map.put("fullname", getMetaFullname(variable.get("var_type.id")));
				return map;
			}
		}
		// No match gives an empty map, so callers storing it as data_schema save a map with no
		// keys.
		return Collections.emptyMap();
	}

    private String getMetaFullname(Object metaId) {
        // Returns the full_name of the isc_metadata_schema record with this id, or null when no
        // such record exists.
        if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
            DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "full_name", new QFilter("id", "=", metaId).toArray());
            return meta.getString("full_name");
        }
        return null;
    }
	
	private void initAttachmentComboList(String entity) {
		// Lists start empty, so if either lookup throws, the error is shown and the combos get
		// whatever keys were read before the failure, possibly none.
		List<String> panelKeys = new ArrayList<>(0);
		List<String> fieldKeys = new ArrayList<>(0);
		try {
			panelKeys = AttachmentUtil.getAttachmentPanelKeys(entity);
			fieldKeys = AttachmentUtil.getAttachmentFieldKeys(entity);
		} catch (Exception e) {
			String tips = ResManager.loadKDString("获取实体%s的附件信息失败。", "GetFileFromIerpFormPlugin_1", "isc-iscb-platform-formplugin", new Object[] { entity });
			FormOpener.showErrorMessage(getView(), new IscBizException(tips, e));
		}

		List<ComboItem> panelItems = new ArrayList<>(panelKeys.size());
		List<ComboItem> fieldItems = new ArrayList<>(fieldKeys.size());
		// Panel captions come from form metadata and field captions from entity property names;
		// each has its key appended, e.g. name "Files" with key "p1" gives "Files(p1)".
		for (String key : panelKeys) {
			LocaleString caption = getEntityAttachmentName(entity, key);
			panelItems.add(new ComboItem(caption, key));
		}
		for (String key : fieldKeys) {
			LocaleString caption = getEntityControlName(entity, key);
			fieldItems.add(new ComboItem(caption, key));
		}
		ComboEdit attachPanel = (ComboEdit)getView().getControl("attach_panel");
		attachPanel.setComboItems(panelItems);
		ComboEdit attachField = (ComboEdit)getView().getControl("attach_field");
		attachField.setComboItems(fieldItems);
	}

	/**
	 * 获取附件属性的名称
	 * 
	 * @param entity
	 *            基础实体标识
	 * @param key
	 *            字段标识
	 * @return 本地化名称
	 */
	private LocaleString getEntityControlName(String entity, String key) {
		// Looks the key up as a property of the entity's main type and uses its display name in
		// the current locale.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		LocaleString name = entityType.getProperty(key).getDisplayName();
		return new LocaleString(name.getLocaleValue() + '(' + key + ')');
	}

	/**
	 * 获取附件面板的名称
	 * 
	 * @param entity
	 *            基础实体标识
	 * @param key
	 *            面板标识
	 * @return 本地化名称
	 */
	private LocaleString getEntityAttachmentName(String entity, String key) {
		// Finds the form by the entity number, then scans its controls for an attachment panel
		// with the same key; the caption is null when none matches or the panel has no name.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entity, MetaCategory.Form), MetaCategory.Form);
		List<ControlAp<?>> items = formMeta.getItems();
		for (ControlAp<?> item : items) {
			if (item instanceof AttachmentPanelAp && StringUtil.equals(key, item.getKey())) {
				LocaleString name = item.getName();
				return name == null ? name : new LocaleString(name.getLocaleValue() + '(' + key + ')');
			}
		}
		return null;
	}
	
	private void initDataSchemaCombo(DynamicObject flow,Map<String,Object> params) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		// Only variables whose var_category is isc_metadata_schema become items, each valued by
		// its var_name.
		List<ComboItem> schemaItems = new ArrayList<>(variables.size());
		for(DynamicObject variable:variables)
		{
			String varName = variable.getString("var_name");
			String varDesc = variable.getString("var_desc");
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			item.setValue(varName);
			if(!"isc_metadata_schema".equals(variable.get("var_category")))
			{
			    continue;
			}else
			{
			    schemaItems.add(item);
			}
		}
		ComboEdit combo = (ComboEdit)getView().getControl("data_schema");
		combo.setComboItems(schemaItems);
		Map<String,Object> dataSchema = (Map<String,Object>)params.get("data_schema");
		// A stored schema is reselected by its var name, and its entity's attachment lists are
		// loaded so the later attach_panel and attach_field values have matching items.
		if(dataSchema!=null)
		{
			getModel().setValue("data_schema",dataSchema.get("var"));
			String entity = D.s(dataSchema.get("fullname"));
			initAttachmentComboList(entity);			
		}
	}	
	
	private void loadBaseValues(Map<String, Object> params) {
		// Copies the five plain fields straight from params, with no conversion.
		getModel().setValue("title", params.get("title"));
		getModel().setValue("subject", params.get("subject"));
		getModel().setValue("content", params.get("content"));
		getModel().setValue("attach_field", params.get("attach_field"));
		getModel().setValue("attach_panel", params.get("attach_panel"));
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Only the "retrundata" operation shows the result tips.
		if("retrundata".equals(operateKey)){
			checkOpResultAndShowTipsMsg(args);
		}
	}
	
	@Override
	public Map<String, Object> getReturnData()
	{
		// Writes the model values into the map returned by getCustomParams and returns that same
		// map, so keys not touched here keep the values passed in.
		Map<String,Object> params = getView().getFormShowParameter().getCustomParams();
		setParamsFromModelValues(params);
		return params;
	}
	
	private void setParamsFromModelValues(Map<String,Object> params) {
		// The group combo value is passed to EmailUtil.getSelectedSchema, and its result is stored
		// under "group".
		String schema = D.s(getModel().getValue("group"));
		params.put("group",EmailUtil.getSelectedSchema(this,schema));
		params.put("title", getModel().getValue("title"));
		params.put("subject", getModel().getValue("subject"));
		params.put("content", getModel().getValue("content"));
		params.put("attach_panel", getModel().getValue("attach_panel"));
		params.put("attach_field", getModel().getValue("attach_field"));
		
		String billIdentifier = D.s(getModel().getValue("data_schema"));
		// data_schema and bill_id are set to null when D.s gives null; mail_recipient and
		// mail_sender keep their incoming entries in that case.
		if(null != billIdentifier){
			Map<String,Object> dataSchemaMap = getSelectedBillVar(billIdentifier);
			params.put("data_schema", dataSchemaMap);
		}
		else{
			params.put("data_schema",null);
		}
		
		String billId = D.s(getModel().getValue("bill_id"));
		if(null != billId)
		{
		    Map<String,Object> outputValueMap = EmailUtil.getSelectedVar(this,billId);
		    params.put("bill_id", outputValueMap);
		}else
		{
		    params.put("bill_id",null);
		}
		
		String mailRecipient = D.s(getModel().getValue("mail_recipient"));
		if(null != mailRecipient)
		{
		    Map<String,Object> outputValueMap = EmailUtil.getSelectedVar(this,mailRecipient);
            params.put("mail_recipient", outputValueMap);
		}
		
		String mailSender = D.s(getModel().getValue("mail_sender"));
		if(null != mailSender)
		{
		    Map<String,Object> outputValueMap = EmailUtil.getSelectedVar(this,mailSender);
            params.put("mail_sender", outputValueMap);
		}
		
	}
	
	private void loadGroup(DynamicObject flow, Map<String, Object> params) {
	    // The group combo is filled with SmtpSender as the connector class; the value is set
	    // before the items here, unlike in loadValue.
	    Pair<String,List<ComboItem>> result = EmailUtil.loadGroup(flow,params,SmtpSender.class);
	    String selectedVar = result.getA();
	    List<ComboItem> items = result.getB();
		getModel().setValue("group", selectedVar);
		((ComboEdit)getView().getControl("group")).setComboItems(items);		
	}
	
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
        OperationResult operationResult = evt.getOperationResult();
        // A failed operation puts all its error and validation messages under "front_check"; a
        // successful one yields an empty CheckResult.
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }


}
