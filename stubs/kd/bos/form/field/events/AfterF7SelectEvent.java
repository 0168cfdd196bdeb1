// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** After a record was picked in a reference field's list (null row: closed without a pick). */
public class AfterF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow row;

    public AfterF7SelectEvent(Object source, ListSelectedRow row) {
        super(source);
        this.row = row;
    }

    public ListSelectedRow getListSelectedRow() {
        return row;
    }
}
