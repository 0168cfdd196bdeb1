/*
 * Converts between "name:value" text and an ordered list of one-entry maps, built either from text
 * or from entry rows. toString turns the list back into text, so a text editor and a table can
 * hold the same pairs.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/** Name/value pairs as text, one "name:value" a line (the text view of URL params and headers). */
public class PostParamModel {
    /**
     * Each map holds exactly one pair, so order and duplicate names survive in the list.
     */
    private final List<Map<String, String>> pairs = new ArrayList<>();

    public PostParamModel(String text) {
        if (text != null) {
            // Splits on LF or CRLF. Blank or whitespace-only lines are dropped.
            for (String line : text.split("\r?\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                int c = line.indexOf(':');
                Map<String, String> pair = new LinkedHashMap<>(1);
                // Only the first colon splits: "Host: a:8080" gives "Host" and "a:8080". A line
                // with no colon becomes a name with the value "".
                pair.put((c < 0 ? line : line.substring(0, c)).trim(), c < 0 ? "" : line.substring(c + 1).trim());
                pairs.add(pair);
            }
        }
    }

    public PostParamModel(List<DynamicObject> rows, String nameKey, String valueKey) {
        for (DynamicObject row : rows) {
            String name = D.s(row.get(nameKey));
            // Rows whose name reads as null are skipped, and a null value is stored as "".
            if (name != null) {
                Map<String, String> pair = new LinkedHashMap<>(1);
                pair.put(name, D.s(row.get(valueKey)) == null ? "" : D.s(row.get(valueKey)));
                pairs.add(pair);
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this model.
     */
    public List<Map<String, String>> getPairList() {
        return pairs;
    }

    public static String parseMutiLines(List<Map<String, String>> pairs) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> pair : pairs) {
            for (Map.Entry<String, String> e : pair.entrySet()) {
                // Pairs are joined by "\n" with no trailing newline, and a null value is written
                // as empty. Parsing then trims, so "a: b" becomes "a:b" on the way back.
                sb.append(sb.length() == 0 ? "" : "\n").append(e.getKey()).append(':').append(e.getValue() == null ? "" : e.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return parseMutiLines(pairs);
    }
}
