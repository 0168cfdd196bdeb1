// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** After a record was picked in a reference field's list (null row: closed without a pick). */
public class AfterF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow row;
    private final int rowIndex;

    public AfterF7SelectEvent(Object source, ListSelectedRow row) {
        this(source, row, -1);
    }

    /** rowIndex: the entry row of the field (-1 for a head field). */
    public AfterF7SelectEvent(Object source, ListSelectedRow row, int rowIndex) {
        super(source);
        this.row = row;
        this.rowIndex = rowIndex;
    }

    public int getCurrentRowIndex() {
        return rowIndex;
    }

    /** The picked rows: none when closed without a pick. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        if (row != null) {
            rows.add(row);
        }
        return rows;
    }

    public ListSelectedRow getListSelectedRow() {
        return row;
    }
}
