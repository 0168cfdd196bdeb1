package kd.isc.iscb.platform.core.dc.e;

import java.util.LinkedHashMap;
import java.util.Map;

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
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                level.put(path[i], next);
            }
            level = (Map<String, Object>) next;
        }
        level.put(path[path.length - 1], 1);
    }
}
