/*
 * Handles both steps of choosing a filter row's column. showFormByConnType opens the property
 * picker for one integration object, and getFilterColumn reads the column from the property the
 * picker returns.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

/** Picking the column of a filter row from the properties of an integration object. */
public final class EntryFilterUtil {

    private EntryFilterUtil() {
    }

    /**
     * Opens the property picker of the integration object (isc_meta_properties) with the given
     * params; its return comes back under the callback.
     */
    public static void showFormByConnType(AbstractFormPlugin plugin, long metaSchemaId, Map<String, Object> param, String callback) {
        // The schema id is written into the caller's own map, so the caller's param is changed as
        // well.
        param.put("id", metaSchemaId);
        FormOpener.showForm(plugin, "isc_meta_properties",
                ResManager.loadKDString("选择字段", "EntryFilterUtil_0", "isc-iscb-platform-formplugin"), param, callback);
    }

    /** The column a picked property filters on: its full number (the path through references), else its number. */
    public static Object getFilterColumn(Map<?, ?> picked) {
        Object full = picked.get("full_number");
        // When full_number is missing, number is returned instead.
        return D.s(full) != null ? full : picked.get("number");
    }
}
