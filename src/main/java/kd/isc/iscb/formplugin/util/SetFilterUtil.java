/*
 * Writes values returned by selector dialogs into the entry row they were opened from. Both
 * methods read the row index the dialog sends back as $row, find that row in the model and refresh
 * only that entry. Answers that are not maps, or that carry no row, are ignored.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.util.dt.D;

/** Values picked for filter rows. */
public final class SetFilterUtil {

    private SetFilterUtil() {
    }

    /**
     * The fixed value selector gives back the row it was opened for ("$row") and the expression
     * picked ("value", e.g. an environment variable ${var}); it becomes that filter row's fixed value.
     */
    public static void setIscVariable(ClosedCallBackEvent evt, IFormView view) {
        if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) evt.getReturnData();
        Object row = data.get("$row");
        if (row == null) {
            return;
        }
        // The row is looked up by its index in filter_entries; the null check covers a lookup that
        // finds no row.
        DynamicObject r = view.getModel().getEntryRowEntity("filter_entries", D.i(row));
        if (r != null) {
            // Setting the fixed value clears the variable column, so a row holds only one kind of
            // value at a time.
            r.set("filter_value_fixed", data.get("value"));
            r.set("filter_value_var", null);
            view.updateView("filter_entries");
        }
    }

    /**
     * A selector opened for an entry row gives back that row ("$row") and the value picked under
     * returnKey; it becomes the row's field.
     */
    public static void setReturnVariable(ClosedCallBackEvent evt, IFormView view, String entry, String field, String returnKey) {
        if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) evt.getReturnData();
        Object row = data.get("$row");
        // The entry, the field and the answer key all come from the caller, so any entry's rows
        // can be filled; nothing else in the row is cleared.
        DynamicObject r = row == null ? null : view.getModel().getEntryRowEntity(entry, D.i(row));
        if (r != null) {
            r.set(field, data.get(returnKey));
            view.updateView(entry);
        }
    }
}
