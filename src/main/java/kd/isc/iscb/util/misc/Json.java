/*
 * Converts between JSON text and plain Java objects through fastjson. toString writes values with
 * null map entries kept, optionally indented. toObject parses text with key order kept. plain then
 * copies the parsed tree, level by level, into LinkedHashMaps and ArrayLists, so fastjson's own
 * container types never reach callers. Json2 and Script.parseJson delegate here.
 */
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON text to and from plain Java objects. Parsed objects are LinkedHashMaps (keys in text
 * order) and ArrayLists, so callers may change them freely.
 */
public final class Json {

    private Json() {
    }

    public static String toString(Object value) {
        return toString(value, false);
    }

    /**
     * Null map values are written as well, so parsing the text back gives the same keys.
     */
    public static String toString(Object value, boolean pretty) {
        // Pretty output uses the same null handling as compact output, so only the layout differs.
        if (pretty) {
            return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.PrettyFormat);
        }
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
    }

    /**
     * Parses JSON text. Null and blank text give null; a value that is not text is returned as
     * it is, since it is already an object. A value in parentheses, as a script writes an object
     * literal ("({...})"), is the value within them.
     */
    public static Object toObject(Object json) {
        // A Map or other non-text object is returned as the very object passed, neither copied nor
        // passed through plain.
        if (!(json instanceof CharSequence)) {
            return json;
        }
        String text = json.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // After trimming, one outer pair is removed: "({\"a\":1})" is parsed as {"a":1}.
        if (text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1);
        }
        // OrderedField makes fastjson keep text order, which plain carries over into the
        // LinkedHashMaps.
        return plain(JSON.parse(text, Feature.OrderedField));
    }

    /**
     * Deep copy that turns every key into text with String.valueOf and leaves scalars as they are;
     * it recurses once per level of nesting. The capacity of max(16, 2*size) holds all entries
     * without resizing at the default load factor.
     */
    static Object plain(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Map<String, Object> result = new LinkedHashMap<>(Math.max(16, map.size() * 2));
            for (Map.Entry<?, ?> e : map.entrySet()) {
                result.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return result;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            List<Object> result = new ArrayList<>(list.size());
            for (Object item : list) {
                result.add(plain(item));
            }
            return result;
        }
        return value;
    }
}
