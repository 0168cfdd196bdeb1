/*
 * Edits the settings of a message-publishing node in a service flow: a publish variable (a flow
 * variable of category isc_metadata_schema), a publish topic (a flow resource of category
 * isc_mq_publisher), a title, a batch size and a grid of fields to publish. beforeBindData fills
 * the form from the caller's custom parameters. When the editable flag is set it builds the combo
 * lists from the flow; otherwise each combo shows a single item. Fields enter the grid from the
 * property-tree form through closedCallBack, or from the variable's schema through the confirmed
 * auto-fill. getSelectedSchema and getSelectedRes turn the chosen names back into id/name/var maps
 * by searching the flow named by the flow parameter, and getReturnData returns those maps with the
 * grid rows and title. On OK, beforeDoOperation stops at the first failing check, while
 * getValidators gathers every failure.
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
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Also listens for cell events on the field grid so that double-clicking a row's field_name can
 * replace that row.
 */
public class MQPublisherEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener {

	private static final String VAR_NAME = "var_name";
	private static final String VAR_DESC = "var_desc";
	private static final String PUB_TOPIC = "pub_topic";
	private static final String META_DATA = "meta_data";
	private static final String VAR_CATEGORY = "var_category";
	private static final String RES_CATEGORY = "res_category";
	private static final String RES_ALIAS = "res_alias";
	private static final String FIELD_NAME = "field_name";
	private static final String FIELD_TYPE = "field_type";
	private static final String FIELD_DESC = "field_desc";
	private static final String BATCH_SIZE = "batch_size";
	/**
	 * Key of the grid of fields to publish, and also the custom-parameter key under which rows
	 * arrive in loadFieldEntries and leave in getReturnData.
	 */
	private static final String FIELDS_ENTRY = "entryentity_field";
	/**
	 * Serves as both the operation key and the confirm callback id, which is how confirmCallBack
	 * recognises the answer to the auto-fill question.
	 */
	private static final String OP_AUTO_FILL = "auto_fill";

    /**
     * Keys of the buttons handled in click, which open the chosen topic or the chosen variable's
     * schema.
     */
    private static final String VIEW_TOPIC = "view_topic";
    private static final String VIEW_META = "view_meta";
	
	@Override
	public void registerListener(EventObject e) {
        // The grid is added as a cell-click target separately, because cellDoubleClick only fires
        // for listeners registered on the EntryGrid itself.
        this.addClickListeners(new String[] { FIELD_NAME, VIEW_TOPIC, VIEW_META });
        EntryGrid enrty = getView().getControl(FIELDS_ENTRY);
        enrty.addCellClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Changing either combo re-runs validateStruct only when the other combo also has a value,
		// since the check needs both; its result only shows a tip and does not undo the change.
		if(PUB_TOPIC.equals(key)){
			String meta = D.s(getModel().getValue(META_DATA));
			if(!StringUtil.isEmpty(meta)) {
				String topic = D.s(getModel().getValue(PUB_TOPIC));
				validateStruct(topic);
			}
		}else if(META_DATA.equals(key)){
			String topic = D.s(getModel().getValue(PUB_TOPIC));
			if(!StringUtil.isEmpty(topic)) {
				validateStruct(topic);
			}
			//清空分录
			DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
			collection.clear();
			getView().updateView(FIELDS_ENTRY);
		}
	}

	/**
	 * Returns true when the chosen topic's publisher has no data_structure, or when that structure
	 * and the chosen variable's schema have the same number of properties and every property name
	 * of the variable appears in the structure; otherwise shows a tip and returns false. Example:
	 * structure {id, name} against variable {id, code} passes the count check (2 = 2) but fails on
	 * code.
	 */
	private boolean validateStruct(String topic) {
		Map<String, Object> topicMap = getSelectedRes(topic, "isc_mq_publisher");
		DynamicObject topicData = BusinessDataServiceHelper.loadSingle(topicMap.get("id"), "isc_mq_publisher");
		DynamicObject structure = topicData.getDynamicObject("data_structure");
		if(structure != null){//检查节点中的【消息发布主题】数据结构
			DynamicObject structMeta = MetaDataSchema.get(D.l(structure.getPkValue()));
			// 检查发布变量
			String meta = D.s(getModel().getValue(META_DATA));
			Map<String, Object> metaData = getSelectedSchema(meta);
			// A missing id means the variable name matched no schema variable of the flow, because
			// getSelectedSchema then returns an empty map.
			if(null == metaData.get("id")){
				getView().showTipNotification(ResManager.loadKDString("发布变量不能为空。", "MQPublisherEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
				return false;
			}
			DynamicObject metaSchema = MetaDataSchema.get(D.l(metaData.get("id")));
			DynamicObjectCollection structProp = structMeta.getDynamicObjectCollection("prop_entryentity");
			DynamicObjectCollection metaProp = metaSchema.getDynamicObjectCollection("prop_entryentity");
			// The count check catches extra or missing properties; the name set below catches
			// properties that differ in name.
			if(structProp.size() != metaProp.size()){
				getView().showTipNotification(ResManager.loadKDString("节点中【消息发布主题】设置的数据结构不为空时，需保证所选发布变量对应的集成对象与其保持一致。", "MQPublisherEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				return false;
			}
			Set<String> set = new HashSet<>();
			for (DynamicObject object : structProp) {
				String prop_name = object.getString("prop_name");
				set.add(prop_name);
			}
			for (DynamicObject object : metaProp) {
				if(!set.contains(object.getString("prop_name"))){
					getView().showTipNotification(ResManager.loadKDString("节点中【消息发布主题】设置的数据结构不为空时，需保证所选发布变量对应的集成对象与其保持一致。", "MQPublisherEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		// Editable forms list every matching variable and resource of the flow. Read-only forms
		// switch to view status and show only the items stored in the params.
		if(editable){
			long flowId = D.l(params.get("flow"));
			DynamicObject flow = getFlowPropertyData(flowId);
			if(flow != null){
				loadVariables(params,flow);
			}
		}else {
			this.getView().setStatus(OperationStatus.VIEW);
			loadVariables2(params);
		}
		// Grid rows, title and batch size come from the params in both modes.
		loadFieldEntries(params);
		this.getModel().setValue("title", params.get("title"));
		this.getModel().setValue(BATCH_SIZE, params.get(BATCH_SIZE));
		// Marks the values loaded above as unchanged, so only later user edits count as changes.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Read-only counterpart of loadVariables: each combo gets only the item stored in params, and
	 * the toolbars and OK button are hidden.
	 */
	private void loadVariables2(Map<String, Object> params) {
		viewCombo(params, META_DATA);
		this.getView().setVisible(Boolean.FALSE, "advcontoolbarap","advcontoolbarap1","advcontoolbarap11","btnok");
		viewCombo(params, PUB_TOPIC);
	}

	@SuppressWarnings("unchecked")
	private void viewCombo(Map<String, Object> params, String control) {
		Map<String, Object> res = (Map<String, Object>)params.get(control);
		String title = null;
		String name = null;
		if(res != null){
			title = D.s(res.get("name"));
			name = D.s(res.get("var"));
		}
		ComboItem itemRes = new ComboItem();
		ComboEdit comboRes = this.getView().getControl(control);
		itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
		itemRes.setValue(name);
		comboRes.setComboItems(Collections.singletonList(itemRes));
		this.getModel().setValue(control,name);
	}

	@SuppressWarnings("unchecked")
	private void loadFieldEntries(Map<String, Object> params) {
		List<Map<String, Object>> array = (List<Map<String, Object>>)params.get(FIELDS_ENTRY);
		if(!CollectionUtils.isEmpty(array)){
			DynamicObjectCollection collection = this.getModel().getEntryEntity(FIELDS_ENTRY);
			collection.clear();
			int i = 1;
			for (Map<String, Object> map : array) {
				DynamicObject entry = collection.addNew();
				entry.set("seq", i);
				entry.set(FIELD_NAME, map.get(FIELD_NAME));
				entry.set(FIELD_TYPE, map.get(FIELD_TYPE));
				entry.set(FIELD_DESC, map.get(FIELD_DESC));
				i++;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void loadVariables(Map<String, Object> params,DynamicObject flow) {
		Map<String, Object> meta = (Map<String, Object>)params.get(META_DATA);
		Map<String, Object> pub = (Map<String, Object>)params.get(PUB_TOPIC);
		String pubOldName = null;
		if(pub != null){
			 pubOldName = D.s(pub.get("var"));
		}
		String metaOldName = null;
		if(meta != null) {
			metaOldName = D.s(meta.get("var"));
		}
		Object existedMetaId = null;
		//发布变量
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		List<ComboItem> varList = new ArrayList<>(variables.size());
		for (DynamicObject var : variables) {
			if("isc_metadata_schema".equals(D.s(var.get(VAR_CATEGORY)))){
				String varName = addVarToList(varList, var);
				// existedMetaId holds the name, not an id, because combo item values are names.
				if(varName.equals(metaOldName)){
					existedMetaId = metaOldName;
				}
			}
		}
		setComboItem(varList, existedMetaId, META_DATA);
		// set pub topic
		Object existedPubId = null;
		DynamicObjectCollection resource = flow.getDynamicObjectCollection("resources");
		List<ComboItem> resList = new ArrayList<>(resource.size());
		for (DynamicObject res : resource) {
			if("isc_mq_publisher".equals(D.s(res.get(RES_CATEGORY)))){
				String resName = D.s(res.get(RES_ALIAS));
				if(resName.equals(pubOldName)){
					existedPubId = pubOldName;
				}
				// The caption combines the referenced publisher's zh_CN name with the resource
				// alias.
				String desc = res.getDynamicObject("res_ref").getLocaleString("name").getLocaleValue_zh_CN();
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(Util.getVarOrResName(desc,resName)));
				comboItem.setValue(resName);
				resList.add(comboItem);
			}
		}
		setComboItem(resList, existedPubId,PUB_TOPIC);
	}

	/**
	 * Sets the model value, which is a name or null, and then replaces the combo's item list.
	 */
	private void setComboItem(List<ComboItem> variableList, Object existedMetaId,String name) {
		this.getModel().setValue(name, existedMetaId);
		ComboEdit metaComboEdit = this.getView().getControl(name);
		metaComboEdit.setComboItems(variableList);
	}

	/**
	 * Appends a combo item whose value is the variable name and whose caption comes from the
	 * description and name, then returns the name so the caller can match it against the stored
	 * selection.
	 */
	private String addVarToList(List<ComboItem> variableList, DynamicObject variable) {
		String varDesc = variable.getString(VAR_DESC);
		String varName = variable.getString(VAR_NAME);
		ComboItem comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc,varName)));
		comboItem.setValue(varName);
		variableList.add(comboItem);
		return varName;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate oper = (AbstractOperate) evt.getSource();
		String operateKey = oper.getOperateKey();
		// Row operations on the grid are refused until a publish variable is chosen, because the
		// picked properties come from that variable's schema.
		if("add".equals(operateKey) || "delete".equals(operateKey) || "insert".equals(operateKey)){
			String metadataName = D.s(getModel().getValue(META_DATA));
			if (StringUtil.isEmpty(metadataName)) {
				this.getView().showTipNotification(getTips());
				evt.setCancel(true);
			}
		} else if (operateKey.equals("btnok")) {
			//是否存在发布变量
			String metadataName = D.s(this.getModel().getValue(META_DATA));
			if(StringUtil.isEmpty(metadataName)) {
				this.getView().showTipNotification(ResManager.loadKDString("发布变量不能为空。", "MQPublisherEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			String pubName = D.s(this.getModel().getValue(PUB_TOPIC));
			if(StringUtil.isEmpty(pubName)) {
				this.getView().showTipNotification(ResManager.loadKDString("消息发布主题不能为空。", "MQPublisherEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// validateStruct shows its own tip, so this branch only cancels.
			if(!validateStruct(pubName)){
				evt.setCancel(true);
				return;
			}
			
			String value = D.s(this.getModel().getValue("title"));
			if(StringUtil.isEmpty(value)) {
				this.getView().showTipNotification(ResManager.loadKDString("标题不能为空。", "MQPublisherEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
			if(entry.isEmpty()){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要发布的属性。", "MQPublisherEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		boolean edit = D.x(getView().getFormShowParameter().getCustomParam("editable"));
		// Opens the property tree for the chosen variable's schema id; its result comes back to
		// closedCallBack under the same action id, batch_add.
		if ("batch_add".equals(operateKey)) {
			String metaschema = D.s(this.getModel().getValue(META_DATA));
			if(metaschema == null) {
				getView().showTipNotification(getTips());
				return;
			}
			long metaId = D.l(getSelectedSchema(metaschema).get("id"));
			Map<String, Object> param = new HashMap<>(2);
			param.put("operation", "batch_add");
			param.put("id", metaId);
			FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性", "MQPublisherEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), param, "batch_add");
		} else if(OP_AUTO_FILL.equals(operateKey)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_AUTO_FILL, this);
			this.getView().showConfirm(ResManager.loadKDString("自动填充将覆盖已选择字段，确认继续？", "MQPublisherEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if (operateKey.equals("btnok")){
			// A read-only form has nothing to save, so OK just closes it.
			if (!edit) {
				this.getView().close();
				return;
			}
			checkOpResultAndShowTipsMsg(evt);
		}
	}


	@Override
	public Map<String, Object> getReturnData() {
		String pubName = D.s(this.getModel().getValue(PUB_TOPIC));
		String metadataName = D.s(this.getModel().getValue(META_DATA));
		DynamicObjectCollection entryentity_field = this.getModel().getEntryEntity(FIELDS_ENTRY);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put(PUB_TOPIC, getSelectedRes(pubName, "isc_mq_publisher"));
		if(null != metadataName){
			params.put(META_DATA, getSelectedSchema(metadataName));
		}
		params.put(FIELDS_ENTRY, DynamicObjectUtil.objectCollection2List(entryentity_field));
		params.put("title", D.s(this.getModel().getValue("title")));
		params.put(BATCH_SIZE, this.getModel().getValue(BATCH_SIZE));
		return params;
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		// 校验是否存在发布变量
		String metadataName = D.s(this.getModel().getValue(META_DATA));
		if(StringUtil.isEmpty(metadataName)) {
			checkResult.addErrorInfo("meta_data", ResManager.loadKDString("发布变量不能为空。", "MQPublisherEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		}

		// 校验是否有主题
		String pubName = D.s(this.getModel().getValue(PUB_TOPIC));
		if(StringUtil.isEmpty(pubName)) {
			checkResult.addErrorInfo("pub_topic", ResManager.loadKDString("消息发布主题不能为空。", "MQPublisherEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}else {// 校验选择的主题和选择的变量数据结构是否一样
			Map<String, Object> topicMap = getSelectedRes(pubName, "isc_mq_publisher");
			DynamicObject topicData = BusinessDataServiceHelper.loadSingle(topicMap.get("id"), "isc_mq_publisher");
			DynamicObject structure = topicData.getDynamicObject("data_structure");
			if(structure != null){//检查节点中的【消息发布主题】数据结构
				DynamicObject structMeta = MetaDataSchema.get(D.l(structure.getPkValue()));
				// 检查发布变量
				String meta = D.s(getModel().getValue(META_DATA));
				Map<String, Object> metaData = getSelectedSchema(meta);
				if(null == metaData.get("id")){
					checkResult.addErrorInfo("meta_data", ResManager.loadKDString("发布变量不能为空。", "MQPublisherEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
				}else {
					DynamicObject metaSchema = MetaDataSchema.get(D.l(metaData.get("id")));
					DynamicObjectCollection structProp = structMeta.getDynamicObjectCollection("prop_entryentity");
					DynamicObjectCollection metaProp = metaSchema.getDynamicObjectCollection("prop_entryentity");
					if(structProp.size() != metaProp.size()){
						checkResult.addErrorInfo("isc_mq_publisher", ResManager.loadKDString("节点中【消息发布主题】设置的数据结构不为空时，需保证所选发布变量对应的集成对象与其保持一致。", "MQPublisherEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
					}else {
						Set<String> set = new HashSet<>();
						for (DynamicObject object : structProp) {
							String prop_name = object.getString("prop_name");
							set.add(prop_name);
						}
						for (DynamicObject object : metaProp) {
							if(!set.contains(object.getString("prop_name"))){
								checkResult.addErrorInfo("isc_mq_publisher", ResManager.loadKDString("节点中【消息发布主题】设置的数据结构不为空时，需保证所选发布变量对应的集成对象与其保持一致。", "MQPublisherEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
							}
						}
					}
				}
			}
		}

		String value = D.s(this.getModel().getValue("title"));
		if(StringUtil.isEmpty(value)) {
			checkResult.addErrorInfo("title", ResManager.loadKDString("标题不能为空。", "MQPublisherEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		}
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
		if(entry.isEmpty()){
			checkResult.addErrorInfo(FIELDS_ENTRY, ResManager.loadKDString("请选择要发布的属性。", "MQPublisherEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		}
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check",operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		// In editable mode the chosen combo name is resolved to an id through the flow; in
		// read-only mode the id is read directly from the map stored in the params.
		if(VIEW_META.equals(key)){
			if(editable){
				String varName = D.s(this.getModel().getValue(META_DATA));
				if(ObjectUtils.isEmpty(varName)) {
					this.getView().showTipNotification(getTips());
					return;
				}
				FormOpener.showView(this, "isc_metadata_schema",getSelectedSchema(varName).get("id"));
			}else {
				@SuppressWarnings("unchecked")
				Map<String, Object> meta = (Map<String, Object>)params.get(META_DATA);
				if(meta == null)
				{
					this.getView().showTipNotification(ResManager.loadKDString("发布变量为空。", "MQPublisherEditorFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
					return;
				}
				FormOpener.showView(this, "isc_metadata_schema",meta.get("id"));
			}
		}else if(VIEW_TOPIC.equals(key)){
			if(editable){
				String varName = D.s(this.getModel().getValue(PUB_TOPIC));
				if(ObjectUtils.isEmpty(varName)) {
					this.getView().showTipNotification(getTips());
					return;
				}
				FormOpener.showView(this, "isc_mq_publisher",getSelectedRes(varName, "isc_mq_publisher").get("id"));
			}else {
				@SuppressWarnings("unchecked")
				Map<String, Object> topic = (Map<String, Object>)params.get(PUB_TOPIC);
				if(topic == null)
				{
					this.getView().showTipNotification(ResManager.loadKDString("发布主题为空。", "MQPublisherEditorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
					return;
				}
				FormOpener.showView(this, "isc_mq_publisher",topic.get("id"));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
		if (result == MessageBoxResult.No) {
			return;
		}
		// A zero schema id means no publish variable was resolved, which gets the select-variable
		// tip instead of a fill.
		if (OP_AUTO_FILL.equals(evt.getCallBackId())) {
			String tarName = D.s(this.getModel().getValue(META_DATA));
			long metaId = D.l(getSelectedSchema(tarName).get("id"));
			if (metaId != 0) {
				autoFillFields(metaId, result == MessageBoxResult.Yes);
			} else {
				getView().showTipNotification(getTips());
			}
		}
	}

    /**
     * Adds one grid row per schema property, using prop_name, data_type and prop_label, and skips
     * properties of type ENTRIES. With isOverride the grid is emptied first; without it,
     * properties whose name already fills a row are skipped. Example: schema {id, items:ENTRIES,
     * name} over an overridden grid gives two rows, id and name.
     */
    private void autoFillFields(long metaId, boolean isOverride) {
        DynamicObjectCollection fieldEntries = getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
        if (isOverride) {
            fieldEntries.clear();
        }
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject item : properties) {
            if (isOverride || !fieldExistsInEntry(fieldEntries, item.getString("prop_name"))) {
                String data_type = item.getString("data_type");
                if ("ENTRIES".equals(data_type)) {
                    continue;
                }
                DynamicObject entry = fieldEntries.addNew();
                entry.set(FIELD_NAME, item.getString("prop_name"));
                entry.set(FIELD_TYPE, data_type);
                entry.set(FIELD_DESC, item.getString("prop_label"));
            }
        }
        // Rows were added to the data entity directly, so the grid control is refreshed here.
        this.getView().updateView(FIELDS_ENTRY);
    }

    @SuppressWarnings("unchecked")
	private Map<String,Object> getSelectedSchema(String varName) {
        long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        for (DynamicObject var : variables) {
        	if("isc_metadata_schema".equals(D.s(var.get(VAR_CATEGORY)))){
        		if(null != varName && varName.equals(var.getString(VAR_NAME))){
        			Map<String, Object> map = new HashMap<>(3);
        			map.put("id", var.get("var_type.id"));
        			map.put("name", var.get("var_type.name.zh_CN"));
        			map.put("var", varName);
        			return map;
        		}
        	}
        }
        return Collections.EMPTY_MAP;
    }

    @SuppressWarnings("unchecked")
	private Map<String,Object> getSelectedRes(String resName,String type) {
        long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("resources");
        for (DynamicObject var : variables) {
        	if(var.get(RES_CATEGORY).equals(type)){
        		if(resName.equals(D.s(var.get(RES_ALIAS)))){
        			Map<String, Object> map = new HashMap<>(3);
        			map.put("id", var.get("res_ref.id"));
        			map.put("name", var.get("res_ref.name.zh_CN"));
        			map.put("var", resName);
        			return map;
        		}
        	}
        }
        return Collections.EMPTY_MAP;
    }

	/**
	 * Single clicks need no handling; only double-clicks open the property picker.
	 */
	@Override
	public void cellClick(CellClickEvent evt) {
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		String fieldKey = evt.getFieldKey();
		if (FIELD_NAME.equals(fieldKey)) {
			String tarName = D.s(this.getModel().getValue(META_DATA));
			long metaId = D.l(getSelectedSchema(tarName).get("id"));
			if (metaId == 0) {
				getView().showTipNotification(getTips());
				return;
			}
			Map<String, Object> param = new HashMap<>();
			param.put("id", metaId);
			param.put("$type", fieldKey);
			param.put("$row", evt.getRow());
			param.put("operation", "batch_add");
			FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性", "MQPublisherEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), param, "get_property");
		}
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String action = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Both picker actions are handled alike; a return value that is not a List is ignored.
        if ("get_property".equals(action) || "batch_add".equals(action)) {
            if (returnData instanceof List) {
                @SuppressWarnings("unchecked")
				List<Map<String, Object>> returnList = (List<Map<String, Object>>) returnData;
                DynamicObjectCollection fieldsEntry = getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
				boolean b = setFieldEntries(returnList, fieldsEntry);
				// A rejected single-row replacement leaves the grid untouched, so no cleanup or
				// refresh follows.
				if(b) return;
				// Rows whose field_name is still blank are dropped before the grid is refreshed.
				clearNoDataRow(fieldsEntry);
                this.getView().updateView(FIELDS_ENTRY);
            }
        }
    }

	/**
	 * Returns true only when the single-row replacement was refused, which tells closedCallBack to
	 * stop.
	 */
	private boolean setFieldEntries(List<Map<String, Object>> returnList, DynamicObjectCollection fieldsEntry) {
		// A single result carrying a $row is written into that row rather than appended. It is
		// rejected when its full_number already names a row.
		if (returnList.size() == 1 && returnList.get(0).get("$row") != null) {//此处只会有1条，不需要循环
			Map<String, Object> map = returnList.get(0);
			int rowIndex = D.i(map.get("$row"));
			if (fieldExistsInEntry(fieldsEntry, map)) {
				this.getView().showTipNotification(ResManager.loadKDString("该字段在分录中已存在。", "MQPublisherEditorFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
				return true;
			}
			// The row at $row is overwritten in place instead of a new row being added.
			DynamicObject row = fieldsEntry.get(rowIndex);
			addEntry(map, row);
		} else {
			// Otherwise, properties whose full_number already names a row are skipped
			// silently.
			for (Map<String, Object> returnData : returnList) {
				if (!fieldExistsInEntry(fieldsEntry, returnData)) {
					DynamicObject row = fieldsEntry.addNew();
					addEntry(returnData, row);
				}
			}
		}
		return false;
	}

	/**
	 * Maps a picker result onto a row: full_number becomes field_name, data_type becomes
	 * field_type, and name becomes field_desc.
	 */
	private void addEntry(Map<String, Object> returnData, DynamicObject row) {
		row.set(FIELD_NAME, D.s(returnData.get("full_number")));
		row.set(FIELD_TYPE, D.s(returnData.get("data_type")));
		row.set(FIELD_DESC, D.s(returnData.get("name")));
	}

	/**
	 * Two duplicate checks on field_name: this one compares a property name, used by auto-fill,
	 * and the overload below compares a picker result's full_number.
	 */
	private boolean fieldExistsInEntry(DynamicObjectCollection entries, String field) {
        return entries.stream().anyMatch(item -> item.getString(FIELD_NAME).equals(field));
    }

	private boolean fieldExistsInEntry(DynamicObjectCollection entries, Map<String, Object> item) {
		return entries.stream().anyMatch(x -> x.getString(FIELD_NAME).equals(item.get("full_number")));
	}

	/**
	 * Deletes rows with a blank field_name through the model. After a deletion, i is stepped back
	 * because later rows shift down one slot. Example: rows [a, blank, b] delete index 1, i
	 * returns to 0 and then advances to 1, so b is still checked.
	 */
	private void clearNoDataRow(DynamicObjectCollection entity) {
		for (int i = 0; i<entity.size(); i++) {
			if (StringUtil.isEmpty(entity.get(i).getString(FIELD_NAME))) {
				this.getModel().deleteEntryRow(FIELDS_ENTRY, i);
				--i;
			}
		}
	}
    /**
     * Tip asking the user to choose a publish variable first, used wherever a schema id is needed
     * but none is resolved.
     */
    private static String getTips() {
	    return ResManager.loadKDString("请先选择发布变量。", "MQPublisherEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]);
	}
}
