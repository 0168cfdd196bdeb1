// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.ListSelectedRowCollection;

public class ListRowClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow row;
    private final ListSelectedRowCollection rows;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow row, ListSelectedRowCollection rows) {
        super(source);
        this.row = row;
        this.rows = rows;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    public int getRow() {
        return row.getRowKey();
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
