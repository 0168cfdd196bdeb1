// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/** Fired before the list of a reference field opens; the listener may filter it or cancel. */
public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter, int row) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Filters of the list that opens: they go to the list's own filters. */
    public void setCustomQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        if (formShowParameter instanceof kd.bos.list.ListShowParameter) {
            kd.bos.list.ListFilterParameter p = ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter();
            java.util.List<kd.bos.orm.query.QFilter> all = new java.util.ArrayList<>(p.getQFilters());
            all.addAll(filters);
            p.setQFilters(all);
        }
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        setCustomQFilters(java.util.Collections.singletonList(filter));
    }
}
