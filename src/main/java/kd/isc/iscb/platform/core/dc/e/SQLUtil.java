/*
 * Builds nested requirement maps from the dotted column names of a scheme's mapping rows. A plain
 * name becomes a top-level entry marked 1, and 'a.b' nests b inside a, so several fields of one
 * entry share its map.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/** Builds the selection of a query: fields, and entry fields nested under their entry. */
public final class SQLUtil {
    private SQLUtil() {
    }

    /** ["entry","qty"] puts {"entry": {"qty": 1}} into the requires, merging with what is there. */
    @SuppressWarnings("unchecked")
    public static void addEntryProperty(Map<String, Object> requires, String[] path) {
        Map<String, Object> level = requires;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = level.get(path[i]);
            // An existing non-map value at an inner level is replaced by a map, e.g. adding [a]
            // then [a, b] leaves {a: {b: 1}}.
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                level.put(path[i], next);
            }
            level = (Map<String, Object>) next;
        }
        level.put(path[path.length - 1], 1);
    }

    /** The source fields a data copy reads: the source columns of its mapping rows in use. */
    public static Map<String, Object> prepareRequires(DynamicObject dataCopy) {
        return columns(dataCopy, "mapping_src_column");
    }

    /** The target fields a data copy writes: the target columns of its mapping rows in use. */
    public static Map<String, Object> prepareTargetFields(DynamicObject dataCopy) {
        return columns(dataCopy, "mapping_tar_column");
    }

    private static Map<String, Object> columns(DynamicObject dataCopy, String column) {
        Map<String, Object> requires = new LinkedHashMap<>();
        for (DynamicObject row : dataCopy.getDynamicObjectCollection("mapping_entries")) {
            String field = D.s(row.get(column));
            // Unlike getMappings, a row is kept even without a target column, as long as it has
            // the requested column and is not disabled.
            if (field != null && !D.x(row.get("disable_key"))) {
                addEntryProperty(requires, field.split("\\."));
            }
        }
        return requires;
    }
}
