// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (kd.bos.dataentity.entity.DynamicObject o : Store.query(entityName, filters)) {
            n += Store.delete(entityName, o.getPkValue());
        }
        return n;
    }
}
