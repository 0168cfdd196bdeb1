// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Gives a list form the page of its entity's records that match the list's filters. */
public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters;

    public void setSource(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Store.query(entityName, filters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
