// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getCustomQFilters() {
        return filters;
    }

    public void addCustomQFilter(QFilter filter) {
        filters.add(filter);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
