// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A selection (lookup) list of the entity; the last argument is the F7 style. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        return p;
    }
}
