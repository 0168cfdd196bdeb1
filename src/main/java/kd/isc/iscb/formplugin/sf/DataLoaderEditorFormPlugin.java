/*
 * Edits one data-load step of a service flow in a dialog: it fills the form from its show
 * parameters, lets the user choose a schema resource, a target variable, target actions and
 * candidate keys, and hands the result back as a map. beforeBindData either builds the combos from
 * the flow when editable, or freezes the saved values in view mode, and then fills both entry
 * grids. Changing data_schema rebuilds the action combo and resets both grids. Pickers open as
 * child forms and report back through closedCallBack by action id. getReturnData writes the values
 * back, and getValidators checks the combined rules.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MessageBoxUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Listens to cell clicks on the candidate_keys and actions grids once registerListener adds it.
 * cellClick does nothing; cellDoubleClick opens the pickers.
 */
public class DataLoaderEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener {

    private static final String FULL_NUMBER2 = "full_number";
    private static final String RES_ALIAS = "res_alias";
    private static final String VAR_DESC = "var_desc";
    private static final String VAR = "var";
    private static final String VAR_NAME = "var_name";
    private static final String VAR_CATEGORY = "var_category";
    private static final String OUTPUT_FIELD_DESC = "output_field_desc";
    private static final String OUTPUT_FIELD_TYPE = "output_field_type";
    private static final String CANDIDATE_KEY = "candidate_key";
    private static final String CANDIDATE_KEYS = "candidate_keys";
    private static final String TAR_ACTION_TYPE = "tar_action_type";
    private static final String TAR_ACTION_NUMBER = "tar_action_number";
    private static final String TAR_ACTION_LABEL = "tar_action_label";
    private static final String ISC_METADATA_SCHEMA2 = "isc_metadata_schema";
    private static final String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";
    private static final String ACTIONS2 = "actions";
    private static final String ISC_SERVICE_FLOW2 = "isc_service_flow";
    /**
     * propertyChanged clears this field when batch size moves from at most one to above one. It
     * clears the results field below on the reverse move, so each output field belongs to one side
     * of that threshold.
     */
    private static final String TAR_IDS_OUTPUT_VAR = "tar_ids_output_var";
    private static final String TAR_RESULTS_OUTPUT_VAR = "tar_results_output_var";
    /**
     * Saved target-variable entry in the show parameters, with keys var, desc and id as built by
     * getSelectedVar; getMapFromString also accepts a text form.
     */
    private static final String TAR_VAR_VALUE = "tar_var_value";
    /**
     * Saved schema entry in the show parameters, with keys dsName, desc and id as built by
     * getSelectedSchema, or the same text form.
     */
    private static final String DATA_SCHEMA_VALUE = "data_schema_value";
	/**
	 * Keys of the two Vector controls; clicking one opens the metadata record of the chosen schema
	 * or target variable through showMetaDetails.
	 */
	private static final String DATA_SCHEMA_LABEL = "vectorap";
	private static final String TAR_VAR_LABEL = "vectorap1";
	private static final String BATCH_SIZE = "batch_size";
	private static final String TAR_ACTION_PARAMS = "tar_action_params";
	private static final String TAR_ACT_PARAMS_DESC = "tar_act_params_desc";

	/**
	 * Fills the form before binding, reading every value from the custom show parameters. A flow
	 * id of 0 or editable false gives a read-only form whose combos hold only the saved choice.
	 * Otherwise the combos list every schema resource and schema variable of the flow.
	 */
	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        
        long flowId = D.l(params.get("flow"));
        Map<String, String> dataSchemaValue = getMapFromParams(params, DATA_SCHEMA_VALUE, "dsName");
        Map<String, String> tarVarValue = getMapFromParams(params, TAR_VAR_VALUE, VAR);
        String outPutId = D.s(params.get(TAR_IDS_OUTPUT_VAR));
        String outPutResult = D.s(params.get(TAR_RESULTS_OUTPUT_VAR));
        boolean editable = D.x(params.get("editable"));

        if (flowId == 0 || !editable) {
            setViewStatus(dataSchemaValue, outPutId, tarVarValue);
        } else {
            DynamicObject flow = getFlowPropertyData(flowId);
            initDataSchema(dataSchemaValue, flow);
            // Must run after initDataSchema, which writes data_schema. setComboEdit reads that
            // field to pick the schema whose actions fill the tar_action_label combo; an empty
            // field leaves the combo unfilled.
            setComboEdit(flow);
            initTarVar(tarVarValue, flow);
        }

        // Runs in both modes: actions and candidate keys come from the parameters, and a blank
        // starter row is added only when editable and the saved list is empty.
        loadParamEntity(params, editable);

        getModel().setValue("proxy_user", params.get("proxy_user"));
        getModel().setValue("proxy_user_var", params.get("proxy_user_var"));
        getModel().setValue(TAR_IDS_OUTPUT_VAR, outPutId);
        getModel().setValue(TAR_RESULTS_OUTPUT_VAR, outPutResult);
        getModel().setValue("title", params.get("title"));
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
        
        // Only a positive saved size is written, so 0, a negative number or a missing key leaves
        // the form's own default batch size in place.
        int batch_size = D.i(params.get(BATCH_SIZE));
        if (batch_size > 0) {
        	getModel().setValue("batch_size", batch_size);
        }
        Label firstTips = (Label) getView().getControl("first_tips");
		Label secTips = (Label) getView().getControl("sec_tips");
		firstTips.setText(ResManager.loadKDString("1、基础资料.属性不允许作为候选键字段，即：仅分录.属性（如：billentry.id）此类层级属性允许作为候选键，其他如基础资料.属性（如：createorg.id）等不允许作为候选键字段。", "DataCopyFormPlugin_21", "isc-iscb-platform-formplugin", new Object[] {}));
		secTips.setText(ResManager.loadKDString("2、目标对象的【候选键】需在数据库建立唯一索引，避免数据重复以及影响同步性能， 如果目标系统中候选键对应数据表的字段没有唯一约束，导致在集成过程中发生了数据重复、重复付款等问题时，后果由方案启用者自负。", "DataCopyFormPlugin_22", "isc-iscb-platform-formplugin", new Object[] {}));
		
        // The setValue calls above would otherwise count as user edits; clearing the flag keeps a
        // freshly opened dialog from looking modified.
        getModel().setDataChanged(false);

    }
    /**
     * Intercepts two operations. btnok is cancelled when the _UPSERT rule fails. newentry1 never
     * adds a row itself; instead it shows a confirm box whose callback id is candidate_key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    	
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();

        if ("btnok".equalsIgnoreCase(operationKey)) {
        	checkUpsertOp(args);
        } else if ("newentry1".equalsIgnoreCase(operationKey)) {
        	MessageBoxUtil.showCandidateKeyConfirm(getView(), CANDIDATE_KEY);
            // The row is added later in confirmCallBack, and only after the user answers Yes.
            args.setCancel(true);
        }
    }

    /**
     * Second half of the newentry1 flow: a Yes on the candidate_key confirm appends one blank
     * candidate-key row. Other answers or callback ids do nothing, and any exception is shown as
     * an error message instead of propagating.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
    	super.confirmCallBack(args);
        MessageBoxResult result = args.getResult();
        try {
            // 目标数据列表 新增候选键
            String callback = args.getCallBackId();
            if (CANDIDATE_KEY.equals(callback) && result.equals(MessageBoxResult.Yes)) {
                getModel().createNewEntryRow(CANDIDATE_KEYS);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Front-end form of the rule that getValidators repeats. With any _UPSERT action row, a batch
     * size of 1 cancels the operation and shows a tip; a size of 2 lets it continue.
     */
    private void checkUpsertOp(BeforeDoOperationEventArgs args) {
    	DynamicObjectCollection actions = getModel().getEntryEntity(ACTIONS2);
    	int batchSize = D.i(getModel().getValue(BATCH_SIZE));
    	if (containsUpsert(actions) && batchSize <= 1) {
    		args.setCancel(true);
    		getView().showTipNotification(ResManager.loadKDString("目标数据分批大小>1才允许使用_UPSERT操作，请重新设置。", "DataLoaderEditorFormPlugin_21", "isc-iscb-platform-formplugin",new Object[0]));
    	}
    }
    
    
    /**
     * Uses an exact, case-sensitive match on the action number column; an empty collection gives
     * false.
     */
    private boolean containsUpsert(DynamicObjectCollection actions) {
    	for (DynamicObject op: actions) {
    		if ("_UPSERT".equals(op.get(TAR_ACTION_NUMBER))) {
    			return true;
    		}
    	}
    	return false;
	}

	/**
     * 集成数据使用数据(字典格式，key:dsName , desc , id)
     * 
     * @param params
     * @param key
     * @param varName
     * @return
     */
    private Map<String, String> getMapFromParams(Map<String, Object> params, String key, String varName) {
        // Starts as an empty map, so a missing key, or a value that is neither a Map nor a String,
        // yields an empty map, never null.
        Map<String, String> map = new HashMap<>(3);
        Object obj = params.get(key);
        if (obj instanceof Map) {
            // A saved Map is used as it is, without a check, and its values are taken to be
            // strings.
            map = (Map<String, String>) obj;
        } else if (obj instanceof String) {
            map = getMapFromString(params, key, varName);
        }
        return map;
    }
    
    /**
     * Parses the text form name(desc)$/id into three keys: id, desc and the caller's name key.
     * Example: 'ds1(Orders)$/123' with varName dsName gives id 123, front ds1(Orders), dsName ds1
     * and desc Orders. Text without the '$/' separator, without '(' or without a later ')' makes
     * an index or substring call throw.
     */
    private Map<String, String> getMapFromString(Map<String, Object> params, String key, String varName) {
    	Map<String, String> map = new HashMap<>(3);
		String s = D.s(params.get(key));
		// 解析格式为 name(desc)$/id 的字符串
		String id = s.split("\\$/")[1];
		String front = s.split("\\$/")[0];
		String name = front.split("\\(")[0];
		String desc = front.split("\\(")[1].substring(0,
								front.split("\\(")[1].lastIndexOf(')'));
		map.put("id", id);
		map.put("desc", desc);
		map.put(varName, name);
		return map;
	}
    
    /**
     * 方案查看时，数据集成对象和目标数据
     * 
     * @param dataSchemaValue
     * @param outPutId
     * @param tarVar
     */
    private void setViewStatus(Map<String, String> dataSchemaValue, String outPutId,
            Map<String, String> tarVar) {
        // View mode: each combo gets exactly one item built from the saved map, so the saved
        // choice shows without reading the flow's resources or variables.
        getView().setStatus(OperationStatus.VIEW);
        ComboEdit combo = (ComboEdit) getView().getControl("data_schema");
        ComboItem item = new ComboItem();
        if (dataSchemaValue != null) {
            String dsName = dataSchemaValue.get("dsName");
            String desc = dataSchemaValue.get("desc");
            item.setCaption(new LocaleString(Util.getVarOrResName(desc, dsName)));
            item.setValue(dsName);
            combo.setComboItems(Collections.singletonList(item));
            getModel().setValue("data_schema", dsName);

        }
        if (tarVar != null) {
            combo = (ComboEdit) getView().getControl("tar_var");
            item = new ComboItem();
            String varName = tarVar.get(VAR);
            String desc = tarVar.get("desc");
            item.setCaption(new LocaleString(Util.getVarOrResName(desc, varName)));
            item.setValue(varName);
            combo.setComboItems(Collections.singletonList(item));
            getModel().setValue("tar_var", varName);
        }
        getModel().setValue(TAR_IDS_OUTPUT_VAR, outPutId);
    }
    /**
     * 加载目标动作和候选键的实体数据
     * 
     * @param params
     * @param editable
     */
    private void loadParamEntity(Map<String, Object> params, boolean editable) {
        // Both lists come straight from the show parameters. A missing key gives null, which
        // leaves that grid as the form built it.
        List<Map<String, Object>> actions = (List<Map<String, Object>>) params.get(ACTIONS2);
        Map<String, String> dataSchemaValue = getMapFromParams(params, DATA_SCHEMA_VALUE, "dsName");

        // 装配目标操作的实体单据体
        setParamEntity(params, editable, actions, dataSchemaValue);

        // 装配候选键的实体单据体
        List<Map<String, Object>> candidateKeys = (List<Map<String, Object>>) params
                .get("candidateKeys");

        // Three cases. Null leaves the grid unchanged. An empty list in editable mode gives one
        // blank row to fill. Anything else, including an empty list in view mode, replaces the
        // rows with the saved ones, which means no rows for an empty list.
        if (candidateKeys != null) {
            if (candidateKeys.size() == 0 && editable) {
                addEmptyCankeysRow();
            } else {
                setCandidates(candidateKeys);
            }

        }

    }

    /**
     * 装配目标动作的实体数据
     * 
     * @param params
     * @param editable
     * @param actions
     * @param dataSchemaValue
     */
    private void setParamEntity(Map<String, Object> params, boolean editable,
            List<Map<String, Object>> actions, Map<String, String> dataSchemaValue) {
        // Action rows need the flow to resolve the schema alias. When the flow id is 0, the tip is
        // shown and the actions grid is left untouched.
        if (dataSchemaValue != null) {
            // 获取流程id
            long flowId = getFlowId(params, editable);
            if (flowId == 0) {
                getView().showTipNotification(ResManager.loadKDString("相应流程在系统中不存在。",
                        "DataLoaderEditorFormPlugin_0", "isc-iscb-platform-formplugin",
                        new Object[0]));
                return;
            }
            innerSetParamEntitiy(editable, actions, dataSchemaValue, flowId);
        }
    }

    /**
     * Editable dialogs use the flow parameter directly. View dialogs load the released record from
     * isc_service_flow_r by released_id and take its flow field. A released_id of 0 gives 0, which
     * setParamEntity reports as a missing flow.
     */
    private long getFlowId(Map<String, Object> params, boolean editable) {
        long flowId = 0;
        if (editable) {
            flowId = D.l(params.get("flow"));
        } else {
            long released_id = D.l(params.get("released_id"));
            if (released_id != 0) {
                DynamicObject rFlow = BusinessDataServiceHelper.loadSingle(released_id,
                        ISC_SERVICE_FLOW2 + "_r");
                flowId = D.l(rFlow.get("flow"));
            }
        }
        return flowId;
    }

    /**
     * 内部装配目标动作的实体数据
     * 
     * @param editable
     * @param actions
     * @param dataSchemaValue
     * @param flowId
     */
    private void innerSetParamEntitiy(boolean editable, List<Map<String, Object>> actions,
            Map<String, String> dataSchemaValue, long flowId) {
        // Maps the saved alias to a schema id through the flow's resources. An unmatched alias
        // gives id 0, so no schema is loaded and the actions grid keeps its existing rows.
        DynamicObject flow = getFlowPropertyData(flowId);
        String dsName = dataSchemaValue.get("dsName");
        if (dsName != null) {
            long schemaId = D.l(getResDsByName(flow, dsName));

            // 获取数据集成对象元数据
            DynamicObject schema = schemaId != 0
                    ? BusinessDataServiceHelper.loadSingle(schemaId, ISC_METADATA_SCHEMA2)
                    : null;
            if (schema != null && actions != null) {
                // Uses the same starter-row rule as the candidate keys: an empty saved list gives
                // one blank row only when editable. Otherwise the saved rows are copied, with
                // captions taken from this schema.
                if (actions.size() == 0 && editable) {
                    addEmptyActionsRow();
                } else {
                        setTargetActions(actions, schema);
                }
            }
        }
    }

    /**
     * Replaces all action rows with one blank row at seq 1 so the user has a row to fill;
     * updateView is needed for the grid to show the change.
     */
    private void addEmptyActionsRow() {
        DynamicObjectCollection collection = getModel().getDataEntity(true)
                .getDynamicObjectCollection(ACTIONS2);
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set("seq", 1);
        object.set(TAR_ACTION_LABEL, null);
        object.set(TAR_ACTION_NUMBER, "");
        object.set(TAR_ACTION_TYPE, "");
        object.set(TAR_ACTION_PARAMS, "");
        object.set(TAR_ACT_PARAMS_DESC,"");
        getView().updateView(ACTIONS2);
    }

    /**
     * Candidate-key counterpart of addEmptyActionsRow: clears the grid, leaves one blank row at
     * seq 1 and refreshes the grid.
     */
    private void addEmptyCankeysRow() {
        DynamicObjectCollection collection = getModel().getDataEntity(true)
                .getDynamicObjectCollection(CANDIDATE_KEYS);
        collection.clear();
        DynamicObject object = collection.addNew();
        object.set("seq", 1);
        object.set(CANDIDATE_KEY, null);
        object.set(OUTPUT_FIELD_TYPE, "");
        object.set(OUTPUT_FIELD_DESC, "");
        getView().updateView(CANDIDATE_KEYS);
    }

    
    /**
     * 装配目标动作
     * 
     * @param actions
     * @param schema
     */
    private void setTargetActions(List<Map<String, Object>> actions, DynamicObject schema) {
        // The current schema's combo items are built first so each saved label value, such as
        // _SAVE-save, can be turned back into its caption. seq is renumbered from 1 in list order.
        List<ComboItem> comboItems = getComboItems(schema);
        DynamicObjectCollection collection = getModel().getDataEntity(true)
                .getDynamicObjectCollection(ACTIONS2);
        collection.clear();
        int i = 1;
        for (Map<String, Object> action : actions) {
            DynamicObject object = collection.addNew();
            object.set("seq", i);
            object.set(TAR_ACTION_LABEL,
                    getCaption(comboItems, D.s(action.get(TAR_ACTION_LABEL))));
            object.set(TAR_ACTION_NUMBER, action.get(TAR_ACTION_NUMBER));
            object.set(TAR_ACTION_TYPE, action.get(TAR_ACTION_TYPE));
            object.set(TAR_ACTION_PARAMS, action.get(TAR_ACTION_PARAMS));
            object.set(TAR_ACT_PARAMS_DESC, action.get(TAR_ACT_PARAMS_DESC));
            i++;
        }
        getView().updateView(ACTIONS2);
    }

    /**
     * Searches the items one by one by combo value. When no item matches, the raw value is
     * returned, so a saved action that the schema no longer offers still shows its stored text.
     */
    private String getCaption(List<ComboItem> list, String value) {
        for (ComboItem item : list) {
            if (item.getValue().equals(value)) {
                return D.s(item.getCaption());
            }
        }
        return value;
    }



    /**
     * Rebuilds the candidate-key rows from the saved maps, copying key, field type and
     * description, and numbers seq from 1 in list order.
     */
    private void setCandidates(List<Map<String, Object>> candidateKeys) {
        DynamicObjectCollection collection = getModel().getDataEntity(true)
                .getDynamicObjectCollection(CANDIDATE_KEYS);
        collection.clear();
        int i = 1;
        for (Map<String, Object> action : candidateKeys) {
            DynamicObject object = collection.addNew();
            object.set("seq", i);
            object.set(CANDIDATE_KEY, action.get(CANDIDATE_KEY));
            object.set(OUTPUT_FIELD_TYPE, action.get(OUTPUT_FIELD_TYPE));
            object.set(OUTPUT_FIELD_DESC, action.get(OUTPUT_FIELD_DESC));
            i++;
        }
        getView().updateView(CANDIDATE_KEYS);
    }

    /**
     * Click listeners cover the two output-variable fields, the two Vector labels, the proxy
     * variable and the two wait-for script fields, all handled in click. The two grids get this
     * plugin as their cell listener so cellDoubleClick can open the property and parameter
     * pickers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(TAR_RESULTS_OUTPUT_VAR, TAR_IDS_OUTPUT_VAR, DATA_SCHEMA_LABEL, TAR_VAR_LABEL, "proxy_user_var", "wait_for_premise", "wait_for_on_failed");
        EntryGrid mappingEntries = (EntryGrid) getView().getControl(CANDIDATE_KEYS);
        mappingEntries.addCellClickListener(this);
        EntryGrid filterEntries = (EntryGrid) getView().getControl(ACTIONS2);
		filterEntries.addCellClickListener(this);
    }

    /**
	 * 加载目标对象元数据的ComboEdit
	 * 
	 * @param tarVarValue
	 *            Map<String, String>
	 * @param flow
	 *            DynamicObject
	 */
	private void initTarVar(Map<String, String> tarVarValue, DynamicObject flow) {
		// 加载目标数据下拉框
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		// Builds the tar_var combo from flow variables of category isc_metadata_schema only. The
		// saved choice is kept when its var name is among them and cleared to null otherwise, for
		// example when the saved variable no longer exists in the flow.
		List<ComboItem> items = new ArrayList<>(variables.size());
		Map<String, String> currentId = null;
		ComboEdit combo = (ComboEdit) getView().getControl("tar_var");
		for (DynamicObject variable : variables) {
			if (!ISC_METADATA_SCHEMA2.equals(variable.get(VAR_CATEGORY))) {
				continue;
			}
			String varDesc = D.s(variable.get(VAR_DESC));
			String varName = D.s(variable.get(VAR_NAME));
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			item.setValue(varName);
			items.add(item);
			if (tarVarValue != null && varName.equals(tarVarValue.get(VAR))) {
				currentId = tarVarValue;
			}
		}
		getModel().setValue("tar_var", currentId != null ? currentId.get(VAR) : null);
		combo.setComboItems(items);
	}

	
	/**
	 * 加载数据集成对象的ComboEdit
	 * 
	 * @param dataSchemaValue
	 *            Map<String, String>
	 * @param flow
	 *            DynamicObject
	 */
	private void initDataSchema(Map<String, String> dataSchemaValue, DynamicObject flow) {

		// Follows the same pattern for the data_schema combo. Only resources of category
		// isc_metadata_schema are listed, keyed by res_alias with res_ref.name in the caption. The
		// saved dsName survives only when one alias matches it.
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		List<ComboItem> items = new ArrayList<>(resources.size());
		ComboEdit combo = (ComboEdit) getView().getControl("data_schema");

		Map<String, String> currentId = null;
		for (DynamicObject resource : resources) {
			if (ISC_METADATA_SCHEMA2.equals(D.s(resource.get("res_category")))) {
				String desc = D.s(resource.get("res_ref.name"));
				String resAlias = D.s(resource.get(RES_ALIAS));

				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(Util.getVarOrResName(desc, resAlias)));
				item.setValue(resAlias);
				items.add(item);
				if (dataSchemaValue != null && resAlias.equals(dataSchemaValue.get("dsName"))) {
					currentId = dataSchemaValue;
				}
			}
		}
		getModel().setValue("data_schema", currentId != null ? currentId.get("dsName") : null);
		combo.setComboItems(items);
	}

    

	/**
	 * Handles three kinds of change. A new data_schema reloads the action combo and resets both
	 * grids. A new action label updates that row's number and type. A batch size change across 1
	 * clears the output variable that no longer applies.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        if ("data_schema".equals(prop)) {
            setComboEdit(changeSet);
            // Rows chosen for the old schema would not fit the new one, so both grids restart with
            // one blank row.
            resetEntries();
        }

        if (TAR_ACTION_LABEL.equals(prop)) {
            setTarActions(e);
        } else if (changeSet.length > 0 && BATCH_SIZE.equals(prop)) {
        	long oldSize = D.l(changeSet[0].getOldValue());
        	long newSize = D.l(changeSet[0].getNewValue());
        	String tar_ids = D.s(getModel().getValue(TAR_IDS_OUTPUT_VAR));
        	String tar_results = D.s(getModel().getValue(TAR_RESULTS_OUTPUT_VAR));
        	if (oldSize <= 1 && newSize > 1 && tar_ids != null) {
        		getModel().setValue(TAR_IDS_OUTPUT_VAR, null);
        		getView().showTipNotification(ResManager.loadKDString("目标单输出变量发生了变化，请重新设置。", "DataLoaderEditorFormPlugin_1", "isc-iscb-platform-formplugin",new Object[0]), 3000);
        	} else if (oldSize > 1 && newSize <= 1 && tar_results != null) {
        		getModel().setValue(TAR_RESULTS_OUTPUT_VAR, null);
        		getView().showTipNotification(ResManager.loadKDString("目标单输出变量发生了变化，请重新设置。", "DataLoaderEditorFormPlugin_1", "isc-iscb-platform-formplugin",new Object[0]), 3000);
        	}
        }
    }

    /**
     * Clears each grid, adds one new blank row and then refreshes both; a null collection is
     * skipped.
     */
    private void resetEntries() {
        DynamicObjectCollection actions = getModel().getDataEntity(true)
                .getDynamicObjectCollection(ACTIONS2);
        DynamicObjectCollection candidateKeys = getModel().getDataEntity(true)
                .getDynamicObjectCollection(CANDIDATE_KEYS);
        if (actions != null) {
            actions.clear();
            actions.addNew();
        }
        if (candidateKeys != null) {
            candidateKeys.clear();
            candidateKeys.addNew();
        }
        getView().updateView(ACTIONS2);
        getView().updateView(CANDIDATE_KEYS);

    }

    /**
     * Works on the row named by the first change. An empty label blanks number, type, params and
     * params description. Otherwise the raw stored combo value is read from the row's data storage
     * and split at '-': '_UPSERT-save' gives number _UPSERT and type save, and 'u1-update' gives
     * u1 and update.
     */
    private void setTarActions(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject row = getModel().getEntryRowEntity(ACTIONS2, changeSet[0].getRowIndex());

        IDataStorage dataStorage = row.getDataStorage();
        if (StringUtil.isEmpty(row.getString(TAR_ACTION_LABEL))) {
            row.set(TAR_ACTION_NUMBER, "");
            row.set(TAR_ACTION_TYPE, "");
        	row.set(TAR_ACTION_PARAMS, "");
        	row.set(TAR_ACT_PARAMS_DESC, "");
            getView().updateView(ACTIONS2, changeSet[0].getRowIndex());
            return;
        }
        ComboEdit combo = (ComboEdit) getView().getControl(TAR_ACTION_LABEL);
        IDataEntityProperty property = combo.getProperty();
        String localValue = D.s(dataStorage.getLocalValue(property));

        // An empty stored value leaves number and type as they were; only the grid row is
        // refreshed.
        if (!StringUtil.isEmpty(localValue)) {
            String[] split = localValue.split("-");
            row.set(TAR_ACTION_NUMBER, split[0]);
            row.set(TAR_ACTION_TYPE, split[1]);
        }

        getView().updateView(ACTIONS2, changeSet[0].getRowIndex());
    }

    /**
     * Variant used for change events. An empty data_schema empties the action combo. Otherwise the
     * flow is loaded again from the flow parameter, and items are rebuilt only when a change entry
     * exists, the alias resolves to a nonzero id and that id differs from the change's old value.
     */
    private void setComboEdit(ChangeData[] changeSet) {
        String schemaField = D.s(getModel().getValue("data_schema"));
        ComboEdit combo = (ComboEdit) getView().getControl(TAR_ACTION_LABEL);
        if (StringUtil.isEmpty(schemaField)) {
            combo.setComboItems(null);
            return;
        }

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        long flowId = D.l(params.get("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);

        String schemaId = getResDsByName(flow, schemaField);
        if (changeSet.length > 0 && D.l(schemaId) != 0
                && !schemaId.equals(changeSet[0].getOldValue())) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId,
                    ISC_METADATA_SCHEMA2);
            List<ComboItem> items = getComboItems(schema);
            combo.setComboItems(items);
        }
    }

    /**
     * Variant used at bind time, taking the flow that is already loaded. An empty data_schema, or
     * an alias that resolves to no id, leaves the combo as it is.
     */
    private void setComboEdit(DynamicObject flow) {
        String schemaField = D.s(getModel().getValue("data_schema"));
        if (StringUtil.isEmpty(schemaField)) {
            return;
        }

        String schemaId = getResDsByName(flow, schemaField);
        if (D.l(schemaId) != 0) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId,
                    ISC_METADATA_SCHEMA2);
            List<ComboItem> items = getComboItems(schema);
            ComboEdit combo = (ComboEdit) getView().getControl(TAR_ACTION_LABEL);
            combo.setComboItems(items);
        }
    }

    /**
     * Returns res_ref.id of the first schema resource whose res_alias equals the name. It returns
     * an empty string when nothing matches or the name is null, and most callers test the result
     * with D.l(...) against 0.
     */
    private static String getResDsByName(DynamicObject flow, String schemaField) {
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject resource : resources) {
            if (ISC_METADATA_SCHEMA2.equals(resource.get("res_category"))
                    && null != schemaField && schemaField.equals(resource.get("res_alias"))) {
                return resource.getString("res_ref.id");
            }
        }
        return "";
    }

    /**
     * Variable counterpart keyed by var_name, returning var_type.id or an empty string. The name
     * is dereferenced here, so it must not be null; showMetaDetails checks for an empty value
     * before calling.
     */
    private static String getVarDsByName(DynamicObject flow, String schemaField) {
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        for (DynamicObject variable : variables) {
            if (ISC_METADATA_SCHEMA2.equals(variable.get(VAR_CATEGORY))
                    && schemaField.equals(variable.get(VAR_NAME))) {
                return variable.getString("var_type.id");
            }
        }
        return "";
    }


   

    /**
     * 根据集成对象类型和其操作分录生成目标操作下拉项
     * @param schema
     * @return
     */
    private List<ComboItem> getComboItems(DynamicObject schema) {
        // Builds the action choices as 'number-type' values that setTarActions later splits.
        // Example: a TABLE schema with op rows of type insert and (u1, update) yields _SAVE-save,
        // _INSERT-insert, _UPDATE-update, _UPSERT-save and u1-update. The insert row is skipped,
        // and _DELETE-delete is not added because op rows exist.
        List<ComboItem> items = new ArrayList<>();
        
        boolean isTable = schema.getString("type").equals("TABLE");
        if (isTable) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 保存）", "DataLoaderEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0])), "_SAVE-save"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 新增）", "DataLoaderEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0])), "_INSERT-insert"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 修改）", "DataLoaderEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0])), "_UPDATE-update"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - UPSERT）", "DataLoaderEditorFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0])), "_UPSERT-save"));
        }
        boolean hasOperations = false;
        for (DynamicObject operation : (DynamicObjectCollection) schema.get("op_entryentity")) {
            String op_type = operation.getString("op_type");
            String op_number = operation.getString("op_number");
            String op_label = operation.getString("op_label");
            // Set before the insert skip, so a TABLE whose only op rows are inserts still counts
            // as having operations and gets no _DELETE item.
            hasOperations = true;
            if (isTable && "insert".equals(op_type)) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(op_label), op_number + "-" + op_type));
        }
        if (isTable && !hasOperations) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 删除）", "DataLoaderEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0])), "_DELETE-delete"));
        }
        return items;
    }

    /**
     * TextEdit clicks open pickers. The three variable fields open isc_sf_var_selector with the
     * flow id and field key, each with its own callback id so closedCallBack knows which field to
     * fill. The two wait-for fields open the script editor only when editable. Vector clicks show
     * metadata details.
     */
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
        Object src = evt.getSource();
        boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));

        if (src instanceof TextEdit) {

            String key = ((TextEdit) src).getKey();
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            long flowId = D.l(params.get("flow"));

            // The key sent here comes back in the returned map, and closedCallBack uses it as the
            // field name to set.
            if (TAR_IDS_OUTPUT_VAR.equals(key)) {
                Map<String, Object> param = new HashMap<>();
                param.put("flow_id", flowId);
                param.put("key", key);
                EditorUtil.variableSelectorAddNewFlowProp(this, param);
                FormOpener.showForm(this, "isc_sf_var_selector",
                        ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6",
                                "isc-iscb-platform-formplugin", new Object[0]),
                        param,
                        "set_tarIds_property");
            } else if (TAR_RESULTS_OUTPUT_VAR.equals(key)) {
                Map<String, Object> param = new HashMap<>();
                param.put("flow_id", flowId);
                param.put("key", key);
                EditorUtil.variableSelectorAddNewFlowProp(this, param);
                FormOpener.showForm(this, "isc_sf_var_selector",
                        ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6",
                                "isc-iscb-platform-formplugin", new Object[0]),
                        param,
                        "set_tarResults_property");

            } else if ("proxy_user_var".equals(key)) {
                Map<String, Object> param = new HashMap<>();
                param.put("flow_id", flowId);
                param.put("key", key);
                EditorUtil.variableSelectorAddNewFlowProp(this, param);
                FormOpener.showForm(this, "isc_sf_var_selector",
                        ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6",
                                "isc-iscb-platform-formplugin", new Object[0]),
                        param,
                        "set_proxy_var");
            } else if (editable && ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
            	ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
            }

        } else if (src instanceof Vector) {
            String key = ((Control) src).getKey();
            if (DATA_SCHEMA_LABEL.equals(key)) { // 数据对象标签
                showMetaDetails("data_schema", ResManager.loadKDString("请选择集成对象。",
                        "DataLoaderEditorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
            } else if (TAR_VAR_LABEL.equals(key)) { // 目标数据标签
                showMetaDetails("tar_var", ResManager.loadKDString("请选择目标数据。",
                        "DataLoaderEditorFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
            } 
        }
    }

    /**
     * A read-only dialog closes after any operation. In edit mode, only a successful btnok goes on
     * to checkOpResultAndShowTipsMsg.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
    	super.afterDoOperation(evt);
    	
        boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
        if (!editable) {
            getView().close();
            return;
        }

        if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess()
                && evt.getOperateKey().equals("btnok")) {
           checkOpResultAndShowTipsMsg(evt);
        }
    }

    /**
     * Writes the edited values into the map from getCustomParams and returns it, so keys not set
     * here, such as flow or editable, pass through. The schema and variable maps use the same keys
     * (dsName or var, desc, id) that beforeBindData reads the next time the dialog opens.
     */
    @Override
    public Map<String, Object> getReturnData() {
        String title = D.s(getModel().getValue("title"));
        String dataSchema = D.s(getModel().getValue("data_schema"));
        String tarVar = D.s(getModel().getValue("tar_var"));
        int batchSize = D.i(getModel().getValue(BATCH_SIZE));

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title", title);
        params.put("proxy_user_var", D.s(getModel().getValue("proxy_user_var")));
        params.put("proxy_user", getModel().getValue("proxy_user"));
        params.put(TAR_IDS_OUTPUT_VAR, D.s(getModel().getValue(TAR_IDS_OUTPUT_VAR)));
        String tarResults = D.s(getModel().getValue(TAR_RESULTS_OUTPUT_VAR));
        params.put(TAR_RESULTS_OUTPUT_VAR, tarResults);
        Map<String, Object> selectedSchema = getSelectedSchema(dataSchema);
        params.put(DATA_SCHEMA_VALUE, selectedSchema);
        params.put(TAR_VAR_VALUE, getSelectedVar(tarVar));

        DynamicObjectCollection actions = getModel().getEntryEntity(ACTIONS2);
        DynamicObjectCollection candidateKeys = getModel().getEntryEntity(CANDIDATE_KEYS);

        // 去除添加候选键时，未填写时出现的空行
        clearNoDataRow(candidateKeys, CANDIDATE_KEY, CANDIDATE_KEYS);
        
        // Action rows are not filtered, so a blank action row is returned as a map of empty or
        // null values.
        List<Map<String, Object>> list = getActionsList(actions);

        params.put("data_schema", dataSchema);
        params.put("tar_var", tarVar);
        params.put(BATCH_SIZE, batchSize);
        params.put(ACTIONS2, list);

        List<Map<String, Object>> candidateKeysList = getCandidateKeysList(candidateKeys);

        params.put("save_state_on_success", getModel().getValue("save_state_on_success"));


        params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
        params.put("candidateKeys", candidateKeysList);
        
        return params;
    }
    
   
	// 做后端校验
    @Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
    
        // Collects every failing rule into one result instead of stopping at the first. The rules
        // are: _UPSERT with batch size at most 1, a results variable of the wrong kind, more than
        // one action row, no candidate keys for an ENTITY or TABLE schema, and any error already
        // in the operation result.
        CheckResult checkResult = new CheckResult();
        
        DynamicObjectCollection actions = getModel().getEntryEntity(ACTIONS2);
        int batchSize = D.i(getModel().getValue(BATCH_SIZE));
	    if (containsUpsert(actions) && batchSize <= 1) {
	    	checkResult.addErrorInfo(ACTIONS2, ResManager.loadKDString("目标数据分批大小>1才允许使用_UPSERT操作，请重新设置。", "DataLoaderEditorFormPlugin_21", "isc-iscb-platform-formplugin",new Object[0]));
	    }
	    
	    Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String tarResults = D.s(getModel().getValue(TAR_RESULTS_OUTPUT_VAR));
        long flowId = D.l(params.get("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        // Finds the first variable named like the results field and checks that it is a simple
        // value of type variant marked as an array. A null field, or a name that matches no
        // variable, adds no error.
        for (DynamicObject next : variables) {
        	if (tarResults == null) {
        		break;
        	}
        	if (!tarResults.equals(next.get(VAR_NAME))) {
        		continue;
        	}
        	if (!ISC_TYPE_SIMPLE_VALUE.equals(next.get(VAR_CATEGORY)) ||
        			!"variant".equals(next.get("var_type.number")) ||
        			!D.x(next.get("is_array"))) {
        		checkResult.addErrorInfo("flow", ResManager.loadKDString("批量目标单输出变量：变量类别必须是简单值的“任意值”数据类型，且需要勾选“多值”。", "DataLoaderEditorFormPlugin_10",
                        "isc-iscb-platform-formplugin", new Object[0]));
        	}
        	break;
        }
        
        DynamicObjectCollection candidateKeys = getModel().getEntryEntity(CANDIDATE_KEYS);
        // Blank candidate rows are removed first so they do not count toward the emptiness check
        // below.
        clearNoDataRow(candidateKeys, CANDIDATE_KEY, CANDIDATE_KEYS);
        
        List<Map<String, Object>> list = getActionsList(actions);
        // Counts every action row, blank ones included, so two rows fail even if one of them is
        // empty.
        if (list.size() > 1) {
        	checkResult.addErrorInfo(CANDIDATE_KEY, ResManager.loadKDString("加载节点当前仅支持单操作。", "DataLoaderEditorFormPlugin_11", "isc-iscb-platform-formplugin",new Object[0]));
        }


        String dataSchema = D.s(getModel().getValue("data_schema"));
        Map<String, Object> selectedSchema = getSelectedSchema(dataSchema);
        List<Map<String, Object>> candidateKeysList = getCandidateKeysList(candidateKeys);

        // 获取数据集成对象元数据
        String schemaId = getResDsByName(flow, dataSchema);
        // The alias must resolve through the flow, while the schema itself is loaded from the
        // cache by the id in getSelectedSchema's map. Both ids come from the first resource row
        // with that alias.
        if (D.l(schemaId) > 0) {

            DynamicObject schema = BusinessDataServiceHelper
                    .loadSingleFromCache(D.l(selectedSchema.get("id")), ISC_METADATA_SCHEMA2);
            String type = schema.getString("type");
            if (("ENTITY".equals(type) || "TABLE".equals(type)) && candidateKeysList.isEmpty()) {
                checkResult.addErrorInfo("data_schema",
                        ResManager.loadKDString("目标集成对象类型为实体或数据表时，候选键不允许为空。",
                                "DataLoaderEditorFormPlugin_12", "isc-iscb-platform-formplugin",
                                new Object[0]));
                // After the error is recorded, a blank candidate row is added so the user has a
                // row to double-click and fill.
                DynamicObject item = candidateKeys.addNew();
                item.set(CANDIDATE_KEY, "");
                item.set(OUTPUT_FIELD_TYPE, "");
                item.set(OUTPUT_FIELD_DESC, "");
                getView().updateView(CANDIDATE_KEYS);
            }
        }

        OperationResult operationResult = evt.getOperationResult();

        // Errors already present in the operation's own result are merged in under front_check.
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }

        return checkResult;
    }

	/**
	 * Returns id (var_type.id), desc and var for the first schema variable with this name. When
	 * none matches or the name is null, it returns an immutable empty map.
	 */
	private Map<String, Object> getSelectedVar(String varName) {
		long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        for (DynamicObject var : variables) {
            if (!ISC_METADATA_SCHEMA2.equals(var.get(VAR_CATEGORY))) {
                continue;
            }
            if (null != varName && varName.equals(D.s(var.get(VAR_NAME)))) {
                Map<String, Object> map = new HashMap<>(3);
                map.put("id", var.get("var_type.id"));
                map.put("desc", var.get(VAR_DESC));
                map.put(VAR, varName);
                return map;
            }
        }
        return Collections.emptyMap();
	}

    /**
     * Does the same for resources: id is res_ref.id, desc is the zh_CN name and dsName is the
     * alias. No match gives an immutable empty map.
     */
    private Map<String, Object> getSelectedSchema(String dsName) {
        long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject resource : resources) {
            if (!ISC_METADATA_SCHEMA2.equals(resource.get("res_category"))) {
                continue;
            }
            if (null != dsName && dsName.equals(D.s(resource.get(RES_ALIAS)))) {
                Map<String, Object> map = new HashMap<>(3);
                map.put("id", resource.get("res_ref.id"));
                map.put("desc", D.s(resource.get("res_ref.name.zh_CN")));
                map.put("dsName", dsName);
                return map;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Deletes the rows whose check field is empty. After each deletion i is stepped back so the
     * same index is tested again: rows [a, '', '', b] delete index 1 twice and leave [a, b].
     */
    private void clearNoDataRow(DynamicObjectCollection entity, String checkField, String entityName) {
        for (int i = 0; i < entity.size(); i++) {
            if (StringUtil.isEmpty(entity.get(i).getString(checkField))) {
                getModel().deleteEntryRow(entityName, i);
                i -= 1;
            }
        }
    }

    /**
     * 查看集成对象和目标数据的详细信息
     * 
     * @param key
     * @param s
     */
    private void showMetaDetails(String key, String s) {

        // Editable: resolves the current combo value through the flow (resources for data_schema,
        // variables for tar_var) and opens that isc_metadata_schema record. An empty value shows
        // message s, and an unresolved id returns silently. Read-only: opens the id stored in the
        // saved map, or shows a tip when the saved value is not a Map, such as the text form.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));

        if (editable) {
            String value = D.s(getModel().getValue(key));
            if (value != null && !value.isEmpty()) {
                long flowId = D.l(params.get("flow"));
                DynamicObject flow = getFlowPropertyData(flowId);
                String dsId = null;
                if ("data_schema".equals(key)) {
                    dsId = getResDsByName(flow, value);
                } else if ("tar_var".equals(key)) {
                    dsId = getVarDsByName(flow, value);
                }
                if (D.l(dsId) <= 0) {
                    return;
                }
                FormOpener.showView(this, ISC_METADATA_SCHEMA2, dsId);
            } else {
                getView().showMessage(s);
            }
        } else {

            if ("tar_var".equals(key)) {
                Object tarVarValue = params.get(TAR_VAR_VALUE);
                if (tarVarValue instanceof Map) {
                    Object id = ((Map<?, ?>) tarVarValue).get("id");
                    FormOpener.showView(this, ISC_METADATA_SCHEMA2, id);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("目标数据变量为空或者数据格式不是Map。",
                            "DataLoaderEditorFormPlugin_14", "isc-iscb-platform-formplugin",
                            new Object[0]));
                }
            } else if ("data_schema".equals(key)) {
                Object dataSchema = params.get(DATA_SCHEMA_VALUE);
                if (dataSchema instanceof Map) {
                    Object id = ((Map<?, ?>) dataSchema).get("id");
                    FormOpener.showView(this, ISC_METADATA_SCHEMA2, id);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("目标集成对象为空或者数据格式不是Map。",
                            "DataLoaderEditorFormPlugin_15", "isc-iscb-platform-formplugin",
                            new Object[0]));
                }
            }

        }

    }

    /**
     * 装配候选键
     * 
     * @param candidateKeys
     * @return
     */
    private List<Map<String, Object>> getCandidateKeysList(DynamicObjectCollection candidateKeys) {
        // An empty grid gives an immutable empty list, which getValidators treats as missing
        // candidate keys.
        List<Map<String, Object>> list = new ArrayList<>();
        if (candidateKeys.isEmpty()) {
            return Collections.emptyList();
        }
        for (DynamicObject candidateKey : candidateKeys) {
            Map<String, Object> map = new HashMap<>();
            map.put(CANDIDATE_KEY, candidateKey.get(CANDIDATE_KEY));
            map.put(OUTPUT_FIELD_TYPE, candidateKey.get(OUTPUT_FIELD_TYPE));
            map.put(OUTPUT_FIELD_DESC, candidateKey.get(OUTPUT_FIELD_DESC));
            list.add(map);
        }
        return list;
    }

    /**
     * 装配目标动作
     * 
     * @param actions
     * @return
     */
    private List<Map<String, Object>> getActionsList(DynamicObjectCollection actions) {
        // Copies all five action columns of every row, in grid order, into one map per row.
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject action : actions) {
            Map<String, Object> map = new HashMap<>();
            map.put(TAR_ACTION_LABEL, action.get(TAR_ACTION_LABEL));
            map.put(TAR_ACTION_NUMBER, action.get(TAR_ACTION_NUMBER));
            map.put(TAR_ACTION_TYPE, action.get(TAR_ACTION_TYPE));
            map.put(TAR_ACTION_PARAMS, action.get(TAR_ACTION_PARAMS));
            map.put(TAR_ACT_PARAMS_DESC, action.get(TAR_ACT_PARAMS_DESC));
            list.add(map);
        }
        return list;
    }

    /**
     * Single clicks are ignored; only double clicks open pickers.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    /**
     * A double-click on a candidate_key cell opens isc_meta_property_tree for the chosen schema in
     * batch_add mode, passing the row so a single pick can fill it. A tar_action_params cell opens
     * isc_op_params_selecor with the row's current text. Both results come back through
     * closedCallBack.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        if (CANDIDATE_KEY.equals(fieldKey)) {
            String schema = D.s(getModel().getValue("data_schema"));
            if (schema == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择目标集成对象。", "DataLoaderEditorFormPlugin_16",
                                "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            long flowId = D.l(params.get("flow"));
            DynamicObject flow = getFlowPropertyData(flowId);
            // 获取候选键的集成对象id
            String resDsByName = getResDsByName(flow, schema);
            Assert.notNull(resDsByName,
                    ResManager.loadKDString("集成对象ID为空，无法选择属性。",
                            "DataLoaderEditorFormPlugin_17", "isc-iscb-platform-formplugin",
                            new Object[0]));

            Map<String, Object> param = new HashMap<>();
            param.put("id", resDsByName);
            param.put("$type", "tar");
            param.put("$row", row);
            param.put("operation", "batch_add");
            FormOpener.showForm(this, "isc_meta_property_tree",
                    ResManager.loadKDString("选择属性", "DataLoaderEditorFormPlugin_6",
                            "isc-iscb-platform-formplugin", new Object[0]),
                    param, "get_property");

        } else if (TAR_ACTION_PARAMS.equals(fieldKey)) {

        	Map<String, Object> params = new HashMap<>();
        	params.put("$row", row);
			params.put("op_param", getModel().getDataEntity(true).getDynamicObjectCollection(ACTIONS2).get(row).getString("tar_action_params"));
			FormOpener.showForm(this, "isc_op_params_selecor",
					ResManager.loadKDString("选择操作参数", "DataCopyFormPlugin_62", "isc-iscb-platform-formplugin", new Object[] {}),
					params, "tar_action_params");
		}
    }

    /**
     * Routes child-form results by action id: candidate-key picks, the three variable pickers, the
     * two wait-for scripts and the action parameters.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	super.closedCallBack(evt);
        String action = evt.getActionId();
        Object returnData = evt.getReturnData();
        if ("get_property".equals(action)) {
            if (returnData instanceof List) {
                List<Map<String, Object>> returnLists = (List<Map<String, Object>>) returnData;
                // 获取候选键实体
                DynamicObjectCollection candidateKeys = getModel().getDataEntity(true).getDynamicObjectCollection(CANDIDATE_KEYS);
                // A single pick fills the double-clicked row, given by $row in the returned map.
                // ENTRIES fields and keys already present are refused. Date or datetime fields
                // only trigger a warning, and the row is still filled.
                if (returnLists.size() == 1) {
                    Map<String, Object> map = returnLists.get(0);
                    String data_type = D.s(map.get("data_type"));
                    if ("ENTRIES".equals(data_type)) {
						getView().showTipNotification(ResManager.loadKDString("数据加载节点不支持字段类型为“ENTRIES”的候选键。",
								"ServiceFlowEditorV2FormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                        return;
                    }
                    if ("date".equalsIgnoreCase(data_type) || "datetime".equalsIgnoreCase(data_type)) {
                        getView().showMessage(ResManager.loadKDString("不建议使用日期类型的字段作为候选键，可能由于精度丢失导致数据重复写入或执行异常。",
                        		"DataLoaderEditorFormPlugin_22", "isc-iscb-platform-formplugin", new Object[] {}));
                    }
                    int rowIndex = D.i(map.get("$row"));
                    if (hasField(candidateKeys, map)) {
						getView().showTipNotification(ResManager.loadKDString("该字段在分录中已存在。",
								"DataLoaderEditorFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
						return;
					}

                    DynamicObject rowData = candidateKeys.get(rowIndex);
                    rowData.set(CANDIDATE_KEY, map.get(FULL_NUMBER2));
                    rowData.set(OUTPUT_FIELD_TYPE, map.get("data_type"));
                    rowData.set(OUTPUT_FIELD_DESC, map.get("name"));
                } else {
                	// Several picks append new rows instead. Duplicates are skipped, including
                	// repeats within the same pick, because rows added earlier in the loop are
                	// checked too. Each ENTRIES field is refused with its own tip, and a single
                	// date warning is shown after the loop.
                	boolean isShowTips = false;
                    for (Map<String, Object> returnList : returnLists) {
                    	if (hasField(candidateKeys, returnList)) {
    						continue;
    					}
						String data_type = D.s(returnList.get("data_type"));
						if ("ENTRIES".equals(data_type)) {
							getView().showTipNotification(ResManager.loadKDString("数据加载节点不支持字段类型为“ENTRIES”的候选键。",
									"ServiceFlowEditorV2FormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
							continue;
						}
						if ("date".equalsIgnoreCase(data_type) || "datetime".equalsIgnoreCase(data_type)) {
							isShowTips = true;
						}
						DynamicObject row = candidateKeys.addNew();
                        row.set(CANDIDATE_KEY, D.s(returnList.get(FULL_NUMBER2)));
                        row.set(OUTPUT_FIELD_TYPE, data_type);
                        row.set(OUTPUT_FIELD_DESC, D.s(returnList.get("name")));
                    }
                    if (isShowTips) {
                    	getView().showMessage(ResManager.loadKDString("不建议使用日期类型的字段作为候选键，可能由于精度丢失导致数据重复写入或执行异常。",
                        		"DataLoaderEditorFormPlugin_22", "isc-iscb-platform-formplugin", new Object[] {}));
                    }
                }
                // Removes rows that still have no key, such as the double-clicked blank row when
                // several picks were appended as new rows.
                clearNoDataRow(candidateKeys, CANDIDATE_KEY, CANDIDATE_KEYS);
                getView().updateView(CANDIDATE_KEYS);
            }
        } else if ("set_tarIds_property".equals(action)) {
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                String key = D.s(data.get("key"));
                String value = D.s(data.get(FULL_NUMBER2));
                getModel().setValue(key, value);
            }
        } else if ("set_tarResults_property".equals(action)) {
        	// The results variable is kept only if the first flow variable with that name is a
        	// simple value of type variant marked as an array. Otherwise the field is cleared and
        	// a tip is shown, including when no variable has that name. Example: a var rs with
        	// category isc_type_simple_value, type variant and is_array true is accepted.
        	if (returnData instanceof Map) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				String key = D.s(data.get("key"));
				String value = D.s(data.get(FULL_NUMBER2));
				Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
				long flowId = D.l(params.get("flow"));
				DynamicObject flow = getFlowPropertyData(flowId);
				DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
				boolean hasError = true;
				for (DynamicObject next : variables) {
					if (!value.equals(next.get(VAR_NAME))) {
						continue;
					}
					if (ISC_TYPE_SIMPLE_VALUE.equals(next.get(VAR_CATEGORY))
							&& "variant".equals(next.get("var_type.number")) && D.x(next.get("is_array"))) {
						getModel().setValue(key, value);
						hasError = false;
					}
					break;
				}
				if (hasError) {
					getModel().setValue(key, null);
					getView().showTipNotification(ResManager.loadKDString("批量目标单输出变量：变量类别必须是简单值的“任意值”数据类型，且需要勾选“多值”。",
							"DataLoaderEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
				}
			}
        } else if ("set_proxy_var".equals(action)) {
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                String key = D.s(data.get("key"));
                String value = D.s(data.get(FULL_NUMBER2));
                getModel().setValue(key, value);
            }
        } else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
            ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
        } else if ("tar_action_params".equals(action)) {
        	// Writes the returned op_param text into the action row named by $row and refreshes
        	// the grid.
        	if (returnData instanceof Map) {
				Map<?,?> map = (Map<?,?>)returnData;
				Object rowValue = map.get("$row");
				Object expression = map.get("op_param");
				DynamicObject row = getView().getModel().getEntryRowEntity(ACTIONS2, D.i(rowValue));
				row.set(TAR_ACTION_PARAMS, D.s(expression));
				getView().updateView(ACTIONS2);
			}
		}
    }
    
	/**
	 * True when any row's candidate_key equals the item's full_number. Comparing with
	 * Objects.equals avoids a null dereference on either side.
	 */
	private boolean hasField(DynamicObjectCollection entries, Map<String, Object> item) {
		return entries.stream().anyMatch(x -> Objects.equals(x.getString(CANDIDATE_KEY), item.get(FULL_NUMBER2)));
	}
}
