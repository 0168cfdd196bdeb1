/*
 * Fills the combo boxes and output-field entry of a service-flow configuration form from a flow's
 * resources and variables, and writes edited entries back into the params map. loadGroup and
 * loadValue each return the selectable items together with the previously saved choice, provided
 * that choice is still offered. viewCombo shows a saved choice as a single item. loadOutputEntry
 * and setParamsEntries convert between the params "output_entries" map and the entry rows, while
 * getSelectedSchema and getSelectedVar rebuild the map stored for a chosen resource or variable.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.formplugin.sf.ServiceFlowConfigItemCommonFormPlugin;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class EmailUtil {
    /**
     * Offers only data-source resources whose connection is an instance of connectionType, each
     * captioned through Util.getVarOrResName and valued by its alias. The saved choice in params
     * "group" is returned only if its "var" equals one of the offered aliases, and null otherwise,
     * so a choice whose connection type no longer fits is dropped.
     */
    public static Pair<String, List<ComboItem>> loadGroup(DynamicObject flow, Map<String, Object> params, Class<?> connectionType) {
        Map<String, Object> schema = (Map<String, Object>) params.get("group");
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Map<String, Object> existedSchema = null;
        List<ComboItem> items = new ArrayList<>(resources.size());
        for (DynamicObject resource : resources) {
            // Other resource categories are skipped before any connection is looked up.
            if (D.s(resource.get("res_category")).equals("isc_data_source")) {
                DynamicObject obj = (DynamicObject) resource.get("res_ref");
                Object id = obj.get("id");
                DataSource dataSource = DataSource.get(D.l(id));
                long dbLink = dataSource.getDbLink();
                ConnectionWrapper connection = ConnectionManager.getConnection(dbLink);
                if (!connectionType.isInstance(connection)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                String resAlias = D.s(resource.get("res_alias"));
                ComboItem item = new ComboItem();
                String desc = D.s(resource.get("res_ref.name.zh_CN"));
                item.setCaption(new LocaleString(Util.getVarOrResName(desc, resAlias)));
                item.setValue(resAlias);
                items.add(item);
                map.put("var", resAlias);
                map.put("id", D.s(resource.get("res_ref.id")));
                if (schema != null && resAlias.equals(schema.get("var"))) {
                    existedSchema = map;
                }
            }
        }
        String selectedVar = existedSchema != null ? D.s(existedSchema.get("var")) : null;
        return new Pair<>(selectedVar, items);
    }

    /**
     * Rebuilds the entry from params. A missing or empty output map creates a single row with
     * field CONTENT and no variable; otherwise one row is created per map entry, in the map's
     * iteration order.
     */
    public static void loadOutputEntry(DynamicObjectCollection entries, Map<String, Object> params) {
        Map<Object, Object> outputEntries = (Map<Object, Object>) params.get("output_entries");
        entries.clear();
        if (null == outputEntries || outputEntries.isEmpty()) {
            DynamicObject addNew = entries.addNew();
            addNew.set("filed_desc", "CONTENT");
        } else {
            for (Map.Entry<Object, Object> entry : outputEntries.entrySet()) {
                DynamicObject newEntry = entries.addNew();
                newEntry.set("filed_desc", entry.getKey());
                newEntry.set("param_var", entry.getValue());
            }
        }
    }

    /**
     * Reads the saved choice stored under the same key as the control id, shows it as the only
     * combo item, then sets it as the model value. Missing data leaves the control unchanged.
     */
    public static void viewCombo(ServiceFlowConfigItemCommonFormPlugin plugin, IDataModel model, Map<String, Object> params, String control) {
        Map<String, Object> res = (Map<String, Object>) params.get(control);
        if (res == null) {
            return;
        }
        String name = D.s(res.get("var"));
        String title = D.s(res.get("name"));
        ComboEdit comboRes = (ComboEdit) plugin.getView().getControl(control);
        ComboItem itemRes = new ComboItem();
        itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
        itemRes.setValue(name);
        comboRes.setComboItems(Collections.singletonList(itemRes));
        model.setValue(control, name);
    }

    /**
     * Inverse of loadOutputEntry: replaces params "output_entries" with field-to-variable pairs
     * taken from the rows. When two rows share a field, the later row's variable is kept.
     */
    public static void setParamsEntries(DynamicObjectCollection outputEntries, Map<String, Object> params) {
        Map<Object, Object> entryMap = new HashMap<>(outputEntries.size());
        for (DynamicObject entry : outputEntries) {
            entryMap.put(entry.get("filed_desc"), entry.get("param_var"));
        }
        params.put("output_entries", entryMap);
    }

    /**
     * Lists the flow variables except those of category isc_metadata_schema. Here params is the
     * saved choice itself. It is returned as selected only when its "var" names a listed variable,
     * and null params gives no selection.
     */
    public static Pair<String, List<ComboItem>> loadValue(DynamicObject flow, Map<String, Object> params) {
        Map<String, Object> existed = null;
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        List<ComboItem> items = new ArrayList<>(variables.size());
        for (DynamicObject value : variables) {
            if ("isc_metadata_schema".equals(value.get("var_category"))) {
                continue;
            }

            String varName = value.getString("var_name");
            String varDesc = value.getString("var_desc");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
            item.setValue(varName);
            items.add(item);
            if (params != null && varName.equals(params.get("var"))) {
                existed = params;
            }
        }
        String selectedVar = existed == null ? null : D.s(existed.get("var"));
        return new Pair<>(selectedVar, items);
    }

    public static Map<String, Object> getSelectedSchema(ServiceFlowConfigItemCommonFormPlugin plugin, String var) {
        // When the "editable" parameter does not pass the check, the schema handed in with the
        // form is returned unchanged, without loading the flow.
        if (!D.x(plugin.getView().getFormShowParameter().getCustomParam("editable"))) {
            return (Map<String, Object>) plugin.getView().getFormShowParameter().getCustomParam("schema");
        }
        long flowId = D.l(plugin.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = plugin.getFlowPropertyData(flowId);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        // Otherwise the flow is reloaded and the first resource whose alias equals var is
        // described, with schema_type always isc_data_source. No match yields an immutable empty
        // map.
        for (DynamicObject res : resources) {
            if (D.s(res.get("res_alias")).equals(var)) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("id", res.get("res_ref.id"));
                map.put("name", res.get("res_ref.name.zh_CN"));
                map.put("var", var);
                map.put("schema_type", "isc_data_source");
                return map;
            }
        }
        return Collections.<String, Object>emptyMap();
    }

    /**
     * Describes the first flow variable named varName by its type id and Chinese type name.
     * varName must not be null, and no match yields an immutable empty map.
     */
    public static Map<String, Object> getSelectedVar(ServiceFlowConfigItemCommonFormPlugin plugin, String varName) {
        long flowId = D.l(plugin.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = plugin.getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        for (DynamicObject var : variables) {
            if (!varName.equals(D.s(var.get("var_name")))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(3);
            map.put("id", var.get("var_type.id"));
            map.put("name", var.get("var_type.name.zh_CN"));
            map.put("var", varName);
            return map;
        }
        return Collections.<String, Object>emptyMap();
    }

}
