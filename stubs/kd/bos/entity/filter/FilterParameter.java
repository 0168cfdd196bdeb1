// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filter of a list grid. */
public class FilterParameter {
    private final List<QFilter> filters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return filters;
    }
}
