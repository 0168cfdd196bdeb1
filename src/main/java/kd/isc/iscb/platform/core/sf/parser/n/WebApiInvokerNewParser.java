/*
 * Builds the dotted full path of a nested request or response field by walking parent ids up
 * through a flat list of field rows and prepending each parent's name.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * The web API node with nested request and response fields: a field is named by its full path,
 * the names of its parents and its own joined by ".", which is how the node keeps its bindings.
 */
public class WebApiInvokerNewParser {
    public static final String PATH_SEPARATOR = ".";

    /**
     * The full path of a field: its name under the names of its parents, found by id among the
     * rows (their names in nameField); a parent missing from the rows ends the path there.
     */
    public static String getFullKeyStr(String name, List<DynamicObject> rows, long pid, String nameField) {
        StringBuilder key = new StringBuilder(name == null ? "" : name);
        // A pid of 0 marks the top level and ends the walk. For example, field "code" with pid 5,
        // where row 5 is named "data" with pid 3 and row 3 is named "body" with pid 0, gives
        // "body.data.code".
        while (pid != 0) {
            DynamicObject parent = null;
            for (DynamicObject row : rows) {
                // This is a linear search at each level, so the cost is rows times depth; if ids
                // repeat, the first matching row wins.
                if (D.l(row.get("id")) == pid) {
                    parent = row;
                    break;
                }
            }
            if (parent == null) {
                break;
            }
            key.insert(0, D.s(parent.get(nameField)) + PATH_SEPARATOR);
            pid = D.l(parent.get("pid"));
        }
        return key.toString();
    }
}
