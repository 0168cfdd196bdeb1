/*
 * Strips an optional '#{' and '}' wrapper, e.g. '#{a + 1}' runs 'a + 1'. It evaluates over a copy
 * of the variables, or an empty map for null, so new entries the script makes do not reach the
 * caller's map.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.script.Script;

/** Evaluates a "#{...}" expression: the text inside is a script run over the given variables. */
public final class ExprEvaluator {
    private ExprEvaluator() {
    }

    public static Object calc(String expr, Map<String, Object> variables, Object source, Object target) {
        String s = expr.trim();
        if (s.startsWith("#{") && s.endsWith("}")) {
            s = s.substring(2, s.length() - 1);
        }
        return Script.compileSimpleScript(s).eval(variables == null ? new LinkedHashMap<>() : new LinkedHashMap<>(variables));
    }
}
