// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list;

/** The paging state of a list grid. */
public class EntryState {
    private final BillList list;

    EntryState(BillList list) {
        this.list = list;
    }

    public void setPageRows(int rows) {
        list.setPageRow(rows);
    }
}
