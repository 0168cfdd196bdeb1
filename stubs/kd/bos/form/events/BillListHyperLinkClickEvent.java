// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow row;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow row) {
        super(source, fieldName, rowIndex);
        this.row = row;
    }

    public ListSelectedRow getCurrentRow() {
        return row;
    }
}
