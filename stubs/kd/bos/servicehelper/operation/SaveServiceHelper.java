// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = Store.save(objects[i]);
        }
        return objects;
    }

    public static Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }
}
