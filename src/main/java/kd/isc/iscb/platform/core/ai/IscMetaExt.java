/*
 * Implements MetaExt by turning the current form's view into nested maps and lists that the chat
 * can read. getPageData gathers the form, entity and status, then toMap walks the data entity.
 * value converts each property and recurses into entry rows, while parse turns tag text that looks
 * like JSON into objects.
 */
package kd.isc.iscb.platform.core.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.isc.ai.MetaExt;
import kd.isc.iscb.util.misc.Json;

/**
 * The page data an integration form gives its AI chat: the form and entity, its status, and the
 * record's fields. A reference is given by id, number and name; an entry as its rows; a large text
 * kept beside its tag field (FIELD and FIELD_tag) only once, as the tag's text, parsed when it is JSON.
 */
public class IscMetaExt implements MetaExt {

    @Override
    public Map<String, Object> getPageData(IFormView view) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("form", view.getFormId());
        page.put("entity", view.getEntityId());
        // The status is given as text, so the map holds only plain values.
        page.put("status", String.valueOf(view.getFormShowParameter().getStatus()));
        page.put("data", toMap(view.getModel().getDataEntity(true)));
        return page;
    }

    private static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            // A field that has a tag partner is skipped, and its value comes from the tag under
            // the plain name; e.g. script and script_tag give one key, script, holding the tag's
            // text.
            if (o.values().containsKey(key + "_tag")) {
                continue;
            }
            if (key.endsWith("_tag")) {
                // The four characters of "_tag" are cut off; a tag with no plain partner is
                // renamed the same way.
                key = key.substring(0, key.length() - 4);
                v = parse(v);
            }
            map.put(key, value(v));
        }
        return map;
    }

    private static Object value(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toMap(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            // References keep only three properties, so the chat sees no nested records.
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", ref.getPkValue());
            r.put("number", ref.get("number"));
            r.put("name", ref.getString("name"));
            return r;
        }
        // Multilingual text becomes a single string through toString.
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static Object parse(Object v) {
        if (v instanceof String) {
            String s = ((String) v).trim();
            // Only text that starts with { or [ after trimming is parsed: " [1,2]" gives a list,
            // while "abc" stays as it is.
            if (s.startsWith("{") || s.startsWith("[")) {
                try {
                    return Json.toObject(s);
                } catch (RuntimeException e) {
                    // Text that looks like JSON but fails to parse is kept as the original,
                    // untrimmed string.
                    return v;
                }
            }
        }
        return v;
    }
}
