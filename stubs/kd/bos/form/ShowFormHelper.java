// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int lookUpMode) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setMultiSelect(multiSelect);
        p.setLookUp(lookUpMode != 0);
        return p;
    }
}
