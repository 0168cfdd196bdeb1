// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens the list of an entity (billFormId) in a list form. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** One row to preselect; null preselects none. */
    public void setSelectedRow(Object id) {
        setSelectedRows(id == null ? new Object[0] : new Object[]{id});
    }

    public void setSelectedRows(Object[] ids) {
        selectedRows = new ListSelectedRowCollection();
        for (Object id : ids) {
            selectedRows.add(new kd.bos.entity.datamodel.ListSelectedRow(id));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setF7Style(int style) {
    }

    /**
     * Ignored here; on the platform it decides whether the opened list shows its filter panel.
     */
    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }
}
