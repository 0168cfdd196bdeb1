// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Gives a list form the page of its entity's records that match the list's filters. */
public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters;
    private final QueryResult queryResult = new QueryResult();

    public void setSource(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        if (!Store.isEntity(entityName)) {
            return page;
        }
        List<DynamicObject> all = Store.query(entityName, filters.toArray(new QFilter[0]));
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        queryResult.setDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }
}
