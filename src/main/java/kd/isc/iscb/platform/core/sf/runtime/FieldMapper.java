/*
 * Builds target objects from a source object for the field mapping node. map resolves the source
 * and target variable names, applies mapOne to the single source object or to each element of a
 * source list, and writes the result to the target variable. mapOne walks the mapping rows in
 * order and calls value for each target cell, so a later row for the same column overwrites an
 * earlier one, and entry columns fill their rows by index. value chooses an expression or a source
 * path, then applies an optional conversion rule whose id it looks up in vc_rule.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The field mapping node: the source variable's object (or each of an array) gives a new object
 * of the target schema in the target variable. A mapping row sets a target column from a source
 * column, or from its fixed value or aggregate expression (scripts over the flow's variables and
 * the source object's fields), through the row's value conversion rule if it names one. A target
 * column "entry.field" fills a row of that entry for each row of the source column's entry.
 */
final class FieldMapper {
    private FieldMapper() {
    }

    @SuppressWarnings("unchecked")
    static void map(Map<String, Object> node, Map<String, Object> vars) {
        // Both settings are {var: name} maps; anything else reads as unset and stops the node.
        String source = var(node.get("source_schema"));
        String target = var(node.get("target_schema"));
        if (source == null || target == null) {
            throw new IscBizException(ResManager.loadKDString("字段映射的源或目标对象变量为空。", "FieldMapper_0", "isc-iscb-platform-core"));
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) node.getOrDefault("mapping_entries", Collections.emptyList());
        Map<String, Object> rules = (Map<String, Object>) node.getOrDefault("vc_rule", Collections.emptyMap());
        Object value = vars.get(source);
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                result.add(mapOne(o, rows, rules, vars));
            }
            vars.put(target, result);
        } else {
            // A null source clears the target variable instead of failing, and a list source gives
            // a list of the same length.
            vars.put(target, value == null ? null : mapOne(value, rows, rules, vars));
        }
    }

    private static String var(Object schema) {
        return schema instanceof Map ? D.s(((Map<?, ?>) schema).get("var")) : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapOne(Object src, List<Map<String, Object>> rows, Map<String, Object> rules,
            Map<String, Object> vars) {
        if (!(src instanceof Map)) {
            throw new IscBizException(ResManager.loadKDString("字段映射的源对象不是对象。", "FieldMapper_1", "isc-iscb-platform-core"));
        }
        Map<String, Object> obj = (Map<String, Object>) src;
        Map<String, Object> tar = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String tarColumn = D.s(row.get("mapping_tar_column"));
            if (tarColumn == null) {
                continue;
            }
            String srcColumn = D.s(row.get("mapping_src_column"));
            int dot = tarColumn.indexOf('.');
            if (dot < 0) {
                tar.put(tarColumn, value(row, obj, srcColumn, rules, vars));
                continue;
            }
            String entry = tarColumn.substring(0, dot);
            // Target entry rows are shared across the mapping rows of the same entry: the i-th
            // source entry row always writes to the i-th target row, so columns mapped from the
            // same entry line up. For example, rows mapping e.a from s.x and e.b from s.y over a
            // source entry of 3 rows give 3 target rows, each holding both a and b.
            List<Map<String, Object>> tarRows = (List<Map<String, Object>>) tar.computeIfAbsent(entry, k -> new ArrayList<>());
            int srcDot = srcColumn == null ? -1 : srcColumn.indexOf('.');
            Object srcRows = srcDot < 0 ? null : obj.get(srcColumn.substring(0, srcDot));
            if (!(srcRows instanceof List)) {
                // no source entry: the column gets the value once, in a single row
                srcRows = Collections.singletonList(obj);
                // When the source column has no entry part, or its entry is not a list, the whole
                // source object is the scope and only target row 0 is written. A dotted source
                // whose prefix is not a list keeps only the part after the dot.
                srcColumn = srcDot < 0 ? srcColumn : srcColumn.substring(srcDot + 1);
            } else {
                srcColumn = srcColumn.substring(srcDot + 1);
            }
            int i = 0;
            for (Object srcRow : (List<Object>) srcRows) {
                if (tarRows.size() <= i) {
                    tarRows.add(new LinkedHashMap<>());
                }
                // A source row that is not a map falls back to the whole source object as its
                // scope.
                Map<String, Object> scope = srcRow instanceof Map ? (Map<String, Object>) srcRow : obj;
                tarRows.get(i++).put(tarColumn.substring(dot + 1), value(row, scope, srcColumn, rules, vars));
            }
        }
        return tar;
    }

    private static Object value(Map<String, Object> row, Map<String, Object> scope, String srcColumn, Map<String, Object> rules,
            Map<String, Object> vars) {
        // fixed_value takes precedence over aggr_fn, and either one is evaluated as a script. The
        // context is a copy of the flow variables overlaid with the scope's fields, so a field
        // with the same name as a variable hides that variable.
        String expr = D.s(row.get("fixed_value"));
        if (expr == null) {
            expr = D.s(row.get("aggr_fn"));
        }
        Object value;
        if (expr != null) {
            Map<String, Object> ctx = new LinkedHashMap<>(vars);
            ctx.putAll(scope);
            value = Script.compileSimpleScript(expr).eval(ctx);
        } else {
            value = scope;
            // Without an expression, the source column is a dotted path walked from the scope. A
            // missing column, a missing step or a value that is not a map partway along gives
            // null; for example a.b over {a: {b: 7}} gives 7.
            for (String name : srcColumn == null ? new String[]{null} : srcColumn.split("\\.")) {
                value = name != null && value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
            }
        }
        String rule = D.s(row.get("value_conver_rule"));
        // Null values skip conversion. The rule name is looked up in vc_rule to get its id, and an
        // id of 0 means the rule is not a resource of the flow.
        if (rule != null && value != null) {
            long ruleId = D.l(rules.get(rule));
            if (ruleId == 0) {
                throw new IscBizException(String.format(ResManager.loadKDString("值转换规则%s不是流程的资源。",
                        "FieldMapper_2", "isc-iscb-platform-core"), rule));
            }
            value = ValueConversionRuleFactory.test(ruleId, D.s(value));
        }
        return value;
    }
}
