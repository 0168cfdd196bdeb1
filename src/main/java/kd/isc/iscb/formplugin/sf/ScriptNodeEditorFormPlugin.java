/*
 * Adapts resource rows whose fields are named differently to the rows the parent's
 * buildResourcesTips(rows) reads. It copies them into a new collection under the names res_alias,
 * res_ref and res_category, then reuses the parent's hint building unchanged.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.misc.Pair;

/** The script node editor: the resource hints of a script, for editors whose resource rows name their fields otherwise. */
public class ScriptNodeEditorFormPlugin extends ScriptNodeEditorFormV2Plugin {

    /**
     * The context variables and hints of resource rows whose alias is in aliasField and whose
     * referenced record is in refField (the category in res_category), as the script node builds
     * them from its own rows.
     */
    public static Pair<List<String>, List<Map<String, Object>>> buildResourcesTips(DynamicObjectCollection resources,
            String aliasField, String refField) {
        // A new collection is built, so the caller's rows are never changed.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject resource : resources) {
            DynamicObject row = rows.addNew();
            // The alias and the referenced record come from the caller's field names. The category
            // is always read from res_category, so the source rows must have that field.
            row.set("res_alias", resource.get(aliasField));
            row.set("res_ref", resource.get(refField));
            row.set("res_category", resource.get("res_category"));
        }
        return buildResourcesTips(rows);
    }
}
