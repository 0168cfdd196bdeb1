/*
 * Stores the chosen user's number in a plain text field instead of a reference to the user.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Text fields filled from a user list picker: the field takes the picked user's number. */
public class ArtificialF7Util {

    public static void setValue(IFormView view, ListSelectedRowCollection rows, String field) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Only the first selected row counts, and the load reads just the number field.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bos_user", "number");
        // A user that can no longer be loaded leaves the field unchanged.
        if (user != null) {
            view.getModel().setValue(field, user.getString("number"));
        }
    }
}
