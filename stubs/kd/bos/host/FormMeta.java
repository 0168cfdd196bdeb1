// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A form description, /forms/FORMID.json: caption, plugins (class names), entity (a table of
 * /host/entities.json, if the form has one), list (true for a list form of that entity), fields
 * and entries (entry key to its fields) of the model, defaults (field to its value in a new record, or in a new row of its entry),
 * and controls (key to control type; "Type:arg" configures it, "ref:entity" marks a reference field,
 * "MultiLang" a multilingual text field), and operations (operate key to the class of the product
 * that does its work, a BiConsumer of the view and the operation's result).
 */
public final class FormMeta {
    final String id;
    final String caption;
    final List<String> plugins = new ArrayList<>();
    final String entity;
    final boolean list;
    /** A list's group tree, "field:entity" (the field that holds a record's group and the groups' entity). */
    final String tree;
    final List<String> fields = new ArrayList<>();
    /** A list's columns whose text its plugins compute (packageData). */
    final List<String> textColumns = new ArrayList<>();
    final Map<String, List<String>> entries = new LinkedHashMap<>();
    final Map<String, String> controls = new LinkedHashMap<>();
    final Map<String, Object> defaults = new LinkedHashMap<>();
    /** The form's own operations: operate key to the class that does the work (its operation service). */
    final Map<String, String> operations = new LinkedHashMap<>();

    private FormMeta(String id, JSONObject d) {
        this.id = id;
        this.caption = d.getString("caption");
        this.entity = d.getString("entity");
        this.list = d.getBooleanValue("list");
        this.tree = d.getString("tree");
        addAll(plugins, d.getJSONArray("plugins"));
        addAll(fields, d.getJSONArray("fields"));
        addAll(textColumns, d.getJSONArray("textColumns"));
        JSONObject e = d.getJSONObject("entries");
        if (e != null) {
            for (String k : e.keySet()) {
                List<String> f = new ArrayList<>();
                addAll(f, e.getJSONArray(k));
                entries.put(k, f);
            }
        }
        if (d.getJSONObject("defaults") != null) {
            defaults.putAll(d.getJSONObject("defaults"));
        }
        if (d.getJSONObject("operations") != null) {
            d.getJSONObject("operations").forEach((k, v) -> operations.put(k, String.valueOf(v)));
        }
        JSONObject c = d.getJSONObject("controls");
        if (c != null) {
            for (String k : c.keySet()) {
                controls.put(k, c.getString(k));
            }
        }
    }

    private static void addAll(List<String> to, JSONArray from) {
        if (from != null) {
            for (Object o : from) {
                to.add(String.valueOf(o));
            }
        }
    }

    private static final Map<String, JSONObject> RUNTIME = new java.util.concurrent.ConcurrentHashMap<>();

    /** A form made at run time (by the metadata designer). */
    public static void register(String formId, JSONObject description) {
        RUNTIME.put(formId, description);
    }

    static void clearRuntime() {
        RUNTIME.clear();
    }

    public static FormMeta load(String formId) {
        if (formId != null && RUNTIME.containsKey(formId)) {
            return new FormMeta(formId, RUNTIME.get(formId));
        }
        if (formId == null || FormMeta.class.getResource("/forms/" + formId + ".json") == null) {
            return null;
        }
        return new FormMeta(formId, JSON.parseObject(Store.read("/forms/" + formId + ".json")));
    }

    public String caption() {
        return caption;
    }

    /** The control types by control key, as the description gives them. */
    public Map<String, String> controls() {
        return Collections.unmodifiableMap(controls);
    }

    /** The entry that holds a field, or null for a head field. */
    String entryOf(String field) {
        for (Map.Entry<String, List<String>> e : entries.entrySet()) {
            if (e.getValue().contains(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    List<String> entryFields(String entry) {
        return entries.getOrDefault(entry, Collections.emptyList());
    }
}
