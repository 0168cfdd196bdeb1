// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    String getBillFormId();

    void refresh();

    void clearSelection();

    kd.bos.entity.filter.ControlFilters getControlFilters();
}
