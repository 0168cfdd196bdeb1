/*
 * Routes a transform node by category: BillSplitting runs split here, and every other category
 * goes to FieldMapper.map. Splitting reads the split field list, turns the source variable into a
 * list of bills and groups each bill's entry rows by the tuple of split-field values. It then
 * writes all resulting bills, in source order, to the target variable, replacing its previous
 * value.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The nodes that transform the flow's data in its variables: bill splitting (one bill becomes one
 * bill a group of entry rows with equal split fields) and field mapping.
 */
final class DataNodes {
    private DataNodes() {
    }

    static void execute(NodeCategory category, Map<String, Object> node, Map<String, Object> vars) {
        if (category == NodeCategory.BillSplitting) {
            split(node, vars);
        } else {
            FieldMapper.map(node, vars);
        }
    }

    /**
     * The source variable's bill (or each bill of an array) is split by the values of the split
     * fields ("entry.field", all of one entry): each group of entry rows, in the order its first row
     * comes, gives a copy of the bill holding only those rows. The bills go to the target array.
     */
    @SuppressWarnings("unchecked")
    private static void split(Map<String, Object> node, Map<String, Object> vars) {
        String entryKey = D.s(node.get("entryKey"));
        List<String> fields = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) node.getOrDefault("entryentity", Collections.emptyList())) {
            // Each split field must read entryKey.field, with exactly one dot and the node's
            // entryKey as its prefix; a missing field fails the same check.
            String[] parts = D.s(row.get("field"), "").split("\\.");
            if (parts.length != 2 || !parts[0].equals(entryKey)) {
                throw new IscBizException(ResManager.loadKDString("设置的分单字段只能是分录字段，且只支持分录标识.字段格式。",
                        "DataNodes_0", "isc-iscb-platform-core"));
            }
            fields.add(parts[1]);
        }
        Object source = vars.get(D.s(node.get("source")));
        // A null source gives an empty target list rather than an error.
        List<Object> bills = source instanceof List ? (List<Object>) source : source == null ? Collections.emptyList()
                : Collections.singletonList(source);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object bill : bills) {
            if (!(bill instanceof Map)) {
                throw new IscBizException(String.format(ResManager.loadKDString("源对象变量%s不是单据。",
                        "DataNodes_1", "isc-iscb-platform-core"), node.get("source")));
            }
            Object rows = ((Map<String, Object>) bill).get(entryKey);
            Map<List<Object>, List<Object>> groups = new LinkedHashMap<>();
            for (Object row : rows instanceof List ? (List<Object>) rows : Collections.emptyList()) {
                // The key is the list of the row's split-field values and is compared by list
                // equality, so two rows with values [A, 1] share a group; a row that is not a map
                // gets a key of all nulls.
                List<Object> key = new ArrayList<>();
                for (String field : fields) {
                    key.add(row instanceof Map ? ((Map<String, Object>) row).get(field) : null);
                }
                // each bill gets its own rows, so the bills are apart from the source and each other
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row instanceof Map
                        ? new LinkedHashMap<>((Map<String, Object>) row) : row);
            }
            // A bill with no entry rows is not dropped. It yields one copy that keeps its entry
            // list, or gets a fresh empty list, so N bills always give at least N results.
            if (groups.isEmpty()) {
                groups.put(Arrays.asList(), rows instanceof List ? (List<Object>) rows : new ArrayList<>());
            }
            for (List<Object> group : groups.values()) {
                // Only the top level of the bill is copied, so fields other than the entry are
                // shared between the copies and the source bill.
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) bill);
                copy.put(entryKey, group);
                result.add(copy);
            }
        }
        vars.put(D.s(node.get("target")), result);
    }
}
