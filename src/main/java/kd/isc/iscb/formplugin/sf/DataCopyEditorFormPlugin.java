/*
 * Drives the editor dialog for a data-copy step of a service flow. beforeBindData picks one of two
 * paths from the "editable" custom param: the editable path builds schema choices from the stored
 * flow record and merges saved parameter bindings into the schema's current parameter rows, while
 * the read-only path builds choices from the released flow's resources. The form show parameter's
 * custom params map is the shared state: it supplies the saved values, caches the read-only
 * schema, and getReturnData writes the edits back into it. Clicks and grid double clicks open
 * selector popups whose results come back through closedCallBack by action id. Changing the schema
 * type or the schema rebuilds the combo items or the parameter grid.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.EntryFilterUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * Implements CellClickListener so that both the filter grid and the parameter grid send their
 * double clicks to cellDoubleClick.
 */
public class DataCopyEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, CellClickListener {

    /**
     * Action id shared by every variable-selector popup. closedCallBack uses it to write the
     * picked property's full_number into the field whose key the popup returns.
     */
    private static final String GET_PROPERTY = "get_property";
    private static final String PARAMS_DATA_TYPE = "params_data_type";
    private static final String PARAMS_LABEL = "params_label";
    private static final String PARAMS_VAR_FIXED = "params_var_fixed";
    private static final String PARAMS_VAR = "params_var";
    private static final String PARAMS_NAME = "params_name";
    private static final String PARAM_ENTRIES = "param_entries";
    private static final String SCHEMA = "schema";
    private static final String FILTERS = "filters";
    private static final String SCHEMA_TYPE = "schema_type";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FILTER_ENTRY = "filter_entries";
    /**
     * Keys of the four header fields whose click opens the variable selector. registerListener
     * adds click listeners for them and click() matches against this set.
     */
    private static final Set<String> CTL = new HashSet<>(Arrays.asList("src_var", "tar_var", "execution_var", "state_var"));


    /**
     * Editable mode builds schema choices from the stored flow and merges saved parameters with
     * the schema's current ones. Otherwise the form goes to VIEW status and the choices come from
     * the released flow. Field values are copied afterwards, and the data-changed flag is reset
     * last so that filling the form is not counted as a user edit.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (editable) {
            long flowId = D.l(params.get("flow"));
            DynamicObject flow = getFlowPropertyData(flowId);
            String schemaType = D.s(params.get(SCHEMA_TYPE));
            // A missing schema type falls back to the trigger type, so loadSchema's null check is
            // never reached from here.
            if (schemaType == null) {
                schemaType = "isc_data_copy_trigger";
            }
            loadSchema(flow, schemaType, params);

        } else {
            getView().setStatus(OperationStatus.VIEW);
            viewSchema(params);
        }
        setControlValue(params);
        setDefaultValue();
        getModel().setDataChanged(false);
    }

    /**
     * Gives the title a localized default only when setControlValue left it null, for example when
     * the saved params had no title.
     */
    private void setDefaultValue() {
        if(getModel().getValue("title") == null){
            getModel().setValue("title", ResManager.loadKDString("数据集成","DataCopyEditorFormPlugin_7",
                                                               "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Without a saved filter_type the mode is inferred. For example, two param_entries and no
     * filter_entries gives params. Every other combination, including both lists empty, gives
     * filters.
     */
    private void setControlValue(Map<String, Object> params) {
        String filterType = D.s(params.get("filter_type"));
        if (filterType == null) {
            // No explicit filter type: use parameters only when there are parameters but no filters
            List<?> param_entries = (List<?>) params.getOrDefault(PARAM_ENTRIES, Collections.emptyList());
            List<?> filter_entries = (List<?>) params.getOrDefault(FILTER_ENTRY, Collections.emptyList());
            if (filter_entries.isEmpty() && !param_entries.isEmpty()) {
                filterType = "params";
            } else {
                filterType = FILTERS;
            }
        }
        getModel().setValue("filter_type", filterType);
        getModel().setValue("title", params.get("title"));
        getModel().setValue("src_var", params.get("src_var"));
        getModel().setValue("tar_var", params.get("tar_var"));
        getModel().setValue("execution_var", params.get("execution_var"));
        getModel().setValue("state_var", params.get("state_var"));
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

        // Replaces the filter rows only when the saved list is non-empty. An empty or missing list
        // leaves the existing rows as they are.
        loadFilters((List<Map<String, Object>>) params.get("filter_entries"));

    }

    /**
     * Each saved map becomes a new row, numbered from 1. Keys that are not properties of the row
     * type are skipped rather than set, so extra keys in a saved map do not break the copy.
     */
    private void loadFilters(List<Map<String, Object>> filters) {
        if (!CollectionUtils.isEmpty(filters)) {
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRY);
            collection.clear();
            DynamicObjectType type = collection.getDynamicObjectType();
            int i = 1;
            for (Map<String, Object> map : filters) {
                DynamicObject item = collection.addNew();
                item.set("seq", i);
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (type.getProperty(key) != null) {
                        item.set(key, entry.getValue());
                    }
                }
                i++;
            }

            getView().updateView("filter_type");
        }
    }

    /**
     * Read-only path. It offers only the released flow's resources whose category entity type
     * equals the saved schema type. It keeps the saved schema only if a resource has both the same
     * alias and the same id.
     */
    private void viewSchema(Map<String, Object> params) {

        Map<String, Object> schema = (Map<String, Object>) params.get(SCHEMA);
        if (schema == null) {
            // Without a saved schema, the combo and the parameter grid stay empty.
            return;
        }
        String schemaType = D.s(params.get(SCHEMA_TYPE));

        // The released flow is looked up by the released_id custom param, not by the flow id that
        // the editable path uses.
        Flow releasedFLow = ServiceFlowParser.getFlow(D.l(params.get("released_id")));

        Map<String, Object> resources = (Map<String, Object>) releasedFLow.getAttribute("resources");

        Map<String, Object> existedSchema = null;

        List<ComboItem> items = new ArrayList<>(resources.size());

        // A resource object that has already been offered is skipped, so it appears in the combo
        // only once.
        Set<Object> checkRepeatSet = new HashSet<>();


        for (Map.Entry<String, Object> entry : resources.entrySet()) {
            // Attribute entries that are not Resource instances are ignored.
            if(!(entry.getValue() instanceof Resource)){
                continue;
            }
            Resource r = (Resource) entry.getValue();
            if (!r.getCategory().getEntityType().equals(schemaType) || !checkRepeatSet.add(r)) {
                continue;
            }
            String resAlias = r.name();
            ComboItem item = new ComboItem();
            String desc = D.s(r.getTitle());
            item.setCaption(new LocaleString(Util.getVarOrResName(desc, resAlias)));
            item.setValue(resAlias);
            items.add(item);
            // On a match the loop stops, so resources after the saved one are not added to the
            // combo items.
            if (resAlias.equals(schema.get("var")) && r.getId() == D.l(schema.get("id"))) {
                existedSchema = new HashMap<>();
                existedSchema.put("var", resAlias);
                existedSchema.put("id", D.s(Long.valueOf(r.getId())));
                break;
            }
        }

        // Writes the matched schema, or null when nothing matched, back into the show parameter
        // and caches it. getSelectedSchema returns exactly this custom param in read-only mode.
        getView().getFormShowParameter().setCustomParam(SCHEMA, existedSchema);
        getView().cacheFormShowParameter();
        getModel().setValue(SCHEMA, existedSchema != null ? D.s(existedSchema.get("var")) : null);
        getModel().setValue(SCHEMA_TYPE, schemaType);
        ((ComboEdit) getView().getControl(SCHEMA)).setComboItems(items);
        loadParams((List<Map<String, Object>>) params.get(PARAM_ENTRIES));
    }


    /**
     * Rebuilds the parameter grid from maps, copying only the five known param keys and numbering
     * rows from 1. A null or empty list leaves the existing rows untouched.
     */
    private void loadParams(List<Map<String, Object>> array) {
        if (!CollectionUtils.isEmpty(array)) {
            DynamicObjectCollection collection = getEntryCollection();
            collection.clear();
            int i = 1;
            for (Map<String, Object> map : array) {
                DynamicObject object = collection.addNew();
                object.set("seq", i);
                object.set(PARAMS_NAME, map.get(PARAMS_NAME));
                object.set(PARAMS_LABEL, map.get(PARAMS_LABEL));
                object.set(PARAMS_DATA_TYPE, map.get(PARAMS_DATA_TYPE));
                object.set(PARAMS_VAR, map.get(PARAMS_VAR));
                object.set(PARAMS_VAR_FIXED, map.get(PARAMS_VAR_FIXED));
                i++;
            }
            getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * Editable path. Fills the schema combo with every flow resource whose res_category equals the
     * schema type, and remembers the one whose alias matches the saved schema's var. Only when
     * such a match exists are the schema's current parameter rows loaded, merged with the saved
     * bindings by refreshParams.
     */
    private void loadSchema(DynamicObject flow, String schemaType, Map<String, Object> params) {
        if (schemaType == null) {
            getView().showTipNotification(ResManager.loadKDString("方案类型不能为空。","DataCopyEditorFormPlugin_0",
                                                                  "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> schema = (Map<String, Object>) params.get(SCHEMA);

        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");

        Map<String, Object> existedSchema = null;

        List<ComboItem> items = new ArrayList<>(resources.size());

        for (DynamicObject resource : resources) {
            if (D.s(resource.get("res_category")).equals(schemaType)) {
                Map<String, Object> map = new HashMap<>();
                String resAlias = D.s(resource.get("res_alias"));
                ComboItem item = new ComboItem();
                String desc = D.s(resource.get("res_ref.name.zh_CN"));
                item.setCaption(new LocaleString(Util.getVarOrResName(desc, resAlias)));
                item.setValue(resAlias);
                items.add(item);

                map.put("var", resAlias);
                map.put("id", D.s(resource.get("res_ref.id")));
                // Matching here is by alias only; unlike viewSchema, the saved id is not compared.
                // If several resources match, the last one wins.
                if (schema != null && resAlias.equals(schema.get("var"))) {
                    existedSchema = map;
                }
            }

        }

        getModel().setValue(SCHEMA_TYPE, schemaType);
        getModel().setValue(SCHEMA, existedSchema != null ? D.s(existedSchema.get("var")) : null);
        ((ComboEdit) getView().getControl(SCHEMA)).setComboItems(items);

        if (existedSchema != null) {
            List<Map<String, Object>> p = (List<Map<String, Object>>) params.get(PARAM_ENTRIES);
            // A missing saved list is treated as empty, so every schema parameter keeps its own
            // var values.
            List<Map<String, Object>> existedParamList = p == null ? Collections.emptyList() : p;

            List<Map<String, Object>> paramsList = getParamsList(D.l(existedSchema.get("id")), schemaType);

            refreshParams(existedParamList, paramsList);


        }
    }

    /**
     * The schema's parameter list becomes the row set. params_var and params_var_fixed are copied
     * from the saved row with the same params_name. Example: saved rows a and b with schema rows b
     * and c gives a grid of b with its saved binding and c with the schema's values, and a is
     * dropped. When a saved name appears twice, the later map wins. The schema maps are changed in
     * place.
     */
    private void refreshParams(List<Map<String, Object>> existedParamList, List<Map<String, Object>> schemaParamsList) {

        Map<String, Map<String, Object>> existed = new HashMap<>(existedParamList.size());
        for (Map<String, Object> map : existedParamList) {
            existed.put(D.s(map.get(PARAMS_NAME)), map);
        }

        for (Map<String, Object> map : schemaParamsList) {
            String name = D.s(map.get(PARAMS_NAME));
            Map<String, Object> original = existed.get(name);
            if (original != null) {
                map.put(PARAMS_VAR, original.get(PARAMS_VAR));
                map.put(PARAMS_VAR_FIXED, original.get(PARAMS_VAR_FIXED));
            }

        }
        loadParams(schemaParamsList);
    }


    /**
     * Routes header clicks. The four variable fields open the selector with the flow id and the
     * clicked key. vectorap opens the selected schema's record, but only when a schema is chosen.
     * The two retry script fields open the script editor only when the form is editable.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String schema = null;
        boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));

        if (CTL.contains(key)) {
            Map<String, Object> param = new HashMap<>();
            param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
            param.put("key", key);
            EditorUtil.variableSelectorAddNewFlowProp(this, param);
            FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性","DataCopyEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);

        } else if ("vectorap".equals(key) && (schema = D.s(getModel().getValue(SCHEMA))) != null) {
            String type = D.s(getModel().getValue(SCHEMA_TYPE));
            Map<String, Object> map = getSelectedSchema(type, schema);
            // Opens the record in the form named by schema_type, using the id from
            // getSelectedSchema.
            FormOpener.showView(this, type, map.get("id"));

        } else if (editable && ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))){
            ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
        }
    }

    /**
     * Popup results arrive by action id. Property picks write full_number into the model field
     * named by the returned key, which may be a header field or a grid column such as params_var.
     * Filter column picks go to setSelectedFilterColumn, and script edits go back to
     * ScriptTextUtil. Return data that is not a Map is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String action = evt.getActionId();
        if (GET_PROPERTY.equals(action)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                String key = D.s(((Map<?, ?>) returnData).get("key"));
                String value = D.s(((Map<?, ?>) returnData).get("full_number"));
                getModel().setValue(key, value);
            }
        } else if ("get_filter_column".equals(action)) {
            Object returnData = evt.getReturnData();
            setSelectedFilterColumn(returnData);
        } else if("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)){
            ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
        }
    }

    /**
     * Writes the chosen column, as built by EntryFilterUtil from the map, and its name as the
     * label, then refreshes the filter grid.
     */
    private void setSelectedFilterColumn(Object returnData) {

        if (returnData instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) returnData;
            getModel().setValue("filter_column", EntryFilterUtil.getFilterColumn(map));
            getModel().setValue("filter_label", map.get("name"));
            getView().updateView(FILTER_ENTRY);
        }
    }

    /**
     * A new schema type reloads the flow record by the flow param and rebuilds the schema choices
     * against the original custom params. A new schema replaces the parameter grid with that
     * schema's parameters. Clearing either value empties the grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        if (SCHEMA_TYPE.equals(prop)) {
            String flow = D.s(getView().getFormShowParameter().getCustomParam("flow"));
            // Loads the isc_service_flow record directly here, while beforeBindData goes through
            // getFlowPropertyData.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(flow, "isc_service_flow");
            loadSchema(object, D.s(getModel().getValue(SCHEMA_TYPE)), getView().getFormShowParameter().getCustomParams());
        } else if (SCHEMA.equals(prop)) {

            String schemaType = D.s(getModel().getValue(SCHEMA_TYPE));
            String schema = D.s(getModel().getValue(SCHEMA));

            if (schema == null || schemaType == null) {
                getEntryCollection().clear();
                getView().updateView(ENTRY_ENTITY);
                return;
            }
            Map<String, Object> map = getSelectedSchema(schemaType, schema);
            List<Map<String, Object>> params = getParamsList(map.get("id"), schemaType);

            // The warning appears only outside filters mode, since filters mode needs no
            // parameters. The grid is emptied in both cases.
            if (params.isEmpty()) {
                if (!FILTERS.equals(getModel().getValue("filter_type"))) {
                    getView().showTipNotification(ResManager.loadKDString("该方案没有参数，请重新配置。","DataCopyEditorFormPlugin_2",
                                                                          "isc-iscb-platform-formplugin", new Object[0]));
                }
                getEntryCollection().clear();
                getView().updateView(ENTRY_ENTITY);
            }
            loadParams(params);
        }
    }

    /**
     * A read-only form closes after any operation. In editable mode only the returndata operation
     * is checked by checkOpResultAndShowTipsMsg.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        if (!D.x(getView().getFormShowParameter().getCustomParam("editable"))) {
            getView().close();
            return;
        }
        if ("returndata".equals(evt.getOperateKey())) {
            checkOpResultAndShowTipsMsg(evt);
        }
    }

    /**
     * Writes the edited values into the show parameter's own custom params map and returns that
     * same map, so keys not touched here keep their incoming values. Only one of filter_entries or
     * param_entries is refreshed, chosen by filter_type; the other keeps whatever it held before.
     */
    @Override
    public Map<String, Object> getReturnData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        params.put("title", getModel().getValue("title"));
        params.put("src_var", getModel().getValue("src_var"));
        params.put("tar_var", getModel().getValue("tar_var"));
        params.put("execution_var", getModel().getValue("execution_var"));
        params.put("state_var", getModel().getValue("state_var"));
        String filterType = D.s(getModel().getValue("filter_type"));
        params.put("filter_type", filterType);
        String schemaType = D.s(getModel().getValue(SCHEMA_TYPE));

        params.put(SCHEMA_TYPE, schemaType);

        String schema = D.s(getModel().getValue(SCHEMA));
        // Stores the full schema map from getSelectedSchema, not just the alias. In editable mode,
        // an alias that is no longer in the flow gives an empty map.
        params.put(SCHEMA, schema == null ? null : getSelectedSchema(schemaType, schema));
        if (FILTERS.equals(filterType)) {
            DynamicObjectCollection filterEntry = getEntryCollection(FILTER_ENTRY);
            params.put("filter_entries", DynamicObjectUtil.objectCollection2List(filterEntry));
        } else {
            DynamicObjectCollection entryEntity = getEntryCollection();
            params.put(PARAM_ENTRIES, DynamicObjectUtil.objectCollection2List(entryEntity));
        }
        params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
        params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
        return params;
    }

    /**
     * Params mode needs at least one parameter row, and filters mode needs at least one filter
     * row. The operation result's errors are added under front_check. Example: a null filter_type
     * with no parameter rows counts as params mode and yields one error on filter_type.
     */
    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        String filterType = D.s(getModel().getValue("filter_type"));
        if (!FILTERS.equals(filterType) && getEntryCollection().isEmpty()) {
            checkResult.addErrorInfo("filter_type", ResManager.loadKDString("该方案没有参数，请重新配置。","DataCopyEditorFormPlugin_2",
                                                                            "isc-iscb-platform-formplugin", new Object[0]));
        }
        if (FILTERS.equals(filterType) && getEntryCollection(FILTER_ENTRY).isEmpty()) {
            checkResult.addErrorInfo(FILTER_ENTRY, ResManager.loadKDString("请配置过滤条件。","DataCopyEditorFormPlugin_3",
                                                                           "isc-iscb-platform-formplugin", new Object[0]));
        }

        OperationResult operationResult = evt.getOperationResult();
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }

        return checkResult;
    }

    /**
     * Sends the edited map to the parent view before closing this one.
     */
    private void returnData() {
        Map<String, Object> params = getReturnData();
        getView().returnDataToParent(params);
        getView().close();
    }


    /**
     * Read-only mode returns the schema map cached by viewSchema, which holds only var and id.
     * Editable mode searches the flow's resources for the alias and returns id, name, var and
     * schema_type; the first matching alias wins. No match gives an immutable empty map.
     */
    private Map<String, Object> getSelectedSchema(String schemaType, String var) {
        if (!D.x(getView().getFormShowParameter().getCustomParam("editable"))) {
            return (Map<String, Object>) getView().getFormShowParameter().getCustomParam(SCHEMA);
        }
        long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject res : resources) {
            if (var.equals(D.s(res.get("res_alias")))) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("id", res.get("res_ref.id"));
                map.put("name", res.get("res_ref.name.zh_CN"));
                map.put("var", var);
                map.put("schema_type", schemaType);
                return map;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * When D.l yields zero for the id, or the type is null, an immutable empty list is returned
     * without loading anything. The entry name depends on the type: isc_data_copy records use
     * param_entries, and every other type uses params_entryentity.
     */
    private List<Map<String, Object>> getParamsList(Object id, String schemaType) {
        if (D.l(id) == 0 || schemaType == null) {
            return Collections.emptyList();
        }

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, schemaType);
        DynamicObjectCollection paramEntries = obj.getDynamicObjectCollection(schemaType.equals("isc_data_copy") ? "param_entries" : "params_entryentity");
        return DynamicObjectUtil.objectCollection2List(paramEntries);
    }


    /**
     * Defaults to the parameter grid.
     */
    private DynamicObjectCollection getEntryCollection() {
        return getEntryCollection(ENTRY_ENTITY);
    }

    private DynamicObjectCollection getEntryCollection(String entryEntity) {
        return getModel().getDataEntity(true).getDynamicObjectCollection(entryEntity);
    }


    /**
     * Both grids send cell events to this plugin. Click listeners cover OK, the two retry script
     * fields, the four variable fields, vectorap and params_var. Item click listeners cover the
     * schema type and schema combos.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid mappingEntries = (EntryGrid) getView().getControl(FILTER_ENTRY);
        mappingEntries.addCellClickListener(this);
        addClickListeners("btnok", "wait_for_premise", "wait_for_on_failed");
        addClickListeners(CTL.toArray(new String[0]));
        addItemClickListeners(SCHEMA_TYPE, SCHEMA);
        addClickListeners("vectorap");

        EntryGrid entries = (EntryGrid) getView().getControl(ENTRY_ENTITY);
        entries.addCellClickListener(this);
        addClickListeners(PARAMS_VAR);
    }

    /**
     * Single clicks take no action; selection happens on double click.
     */
    @Override
    public void cellClick(CellClickEvent event) {
    }

    /**
     * Ignored in read-only mode. Double-clicking filter_column opens the column picker.
     * Double-clicking params_var or filter_value_var opens the variable selector for that column
     * key.
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {
        if (!D.x(getView().getFormShowParameter().getCustomParams().get("editable"))) {
            return;
        }
        String fieldKey = event.getFieldKey();
        if ("filter_column".equals(fieldKey)) {
            selectFilterColumn(event);
        } else if (PARAMS_VAR.equals(fieldKey) || "filter_value_var".equals(fieldKey)) {
            selectVariableProperty(fieldKey);
        }
    }

    /**
     * Uses the same popup and action id as the header fields, with the grid column key as the key,
     * so closedCallBack writes the result into that column.
     */
    private void selectVariableProperty(String fieldKey) {
        Map<String, Object> param = new HashMap<>();
        param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
        param.put("key", fieldKey);
        EditorUtil.variableSelectorAddNewFlowProp(this, param);
        FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性","DataCopyEditorFormPlugin_1",
                                                                                 "isc-iscb-platform-formplugin", new Object[0]), param, GET_PROPERTY);
    }

    /**
     * Needs both a schema and a type. It resolves the source schema id behind the chosen schema,
     * then opens a column picker for it, whose result returns under get_filter_column.
     */
    private void selectFilterColumn(CellClickEvent event) {

        String schema = D.s(getModel().getValue(SCHEMA));
        String type = D.s(getModel().getValue(SCHEMA_TYPE));
        if (schema == null || type == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择方案类型或者方案。","DataCopyEditorFormPlugin_4",
                                                                  "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> map = getSelectedSchema(type, schema);


        Map<String, Object> param = new HashMap<>();
        long srcId = D.l(getSrcMetaIdBySchema(type, map.get("id")));
        param.put("id", srcId);
        param.put("notExpandMultiLangNode", true);
        EntryFilterUtil.showFormByConnType(this, srcId, param, "get_filter_column");
    }

    /**
     * A trigger schema is first resolved to its data_copy id, and any other type is taken as a
     * data copy id itself. Both routes end at the source_schema id of the isc_data_copy record. An
     * id that D.l reads as zero fails the assertion.
     */
    private Object getSrcMetaIdBySchema(String type, Object id) {
        Assert.isTrue(D.l(id) != 0, ResManager.loadKDString("获取的方案ID为空。","DataCopyEditorFormPlugin_6",
                                                            "isc-iscb-platform-formplugin", new Object[0]));
        if ("isc_data_copy_trigger".equals(type)) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, type, "data_copy.id");
            return getSrcMetaIdByDataCopy(object.get("data_copy.id"));
        } else {
            return getSrcMetaIdByDataCopy(id);
        }
    }

    /**
     * Loads only the source_schema.id field of the isc_data_copy record.
     */
    private Object getSrcMetaIdByDataCopy(Object id) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy", "source_schema.id");
        return object.get("source_schema.id");
    }
}
