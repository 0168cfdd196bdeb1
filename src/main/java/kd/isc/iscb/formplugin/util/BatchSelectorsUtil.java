/*
 * Fills entry rows one after another from a start row, adding rows as needed, and then refreshes
 * the entry once at the end.
 */
package kd.isc.iscb.formplugin.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;

/**
 * The fields picked in the field selector (isc_sf_field_slected) written into entry rows: the
 * selector gives back the row it was opened on ("$row") and the picked fields ("resultList":
 * full_number, name, data_type); the first goes into that row, the others into the rows after it
 * (added where the entry has none).
 */
public final class BatchSelectorsUtil {

    private BatchSelectorsUtil() {
    }

    @SuppressWarnings("unchecked")
    public static void setReturnListValues(IFormView view, Map<String, Object> returnData, String entry, String fieldKey,
            String descKey, String typeKey) {
        Object list = returnData.get("resultList");
        // A missing resultList, or one that is not a list, changes nothing, not even the view.
        if (!(list instanceof List)) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        // Without $row the picks are appended after the last row, since rows.size() is the first
        // index that does not exist yet.
        int row = returnData.get("$row") == null ? rows.size() : D.i(returnData.get("$row"));
        for (Map<String, Object> item : (List<Map<String, Object>>) list) {
            // Rows are added until the index exists: with 2 rows, $row 1 and three picks, row 1 is
            // overwritten and rows 2 and 3 are added.
            while (rows.size() <= row) {
                rows.addNew();
            }
            DynamicObject r = rows.get(row++);
            r.set(fieldKey, item.get("full_number"));
            // A pick without a name gets its full_number as description.
            r.set(descKey, D.s(item.get("name"), D.s(item.get("full_number"))));
            r.set(typeKey, item.get("data_type"));
        }
        view.updateView(entry);
    }
}
