// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** The types of the entities: each entity's fields as its table has them. */
public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entity) {
        DynamicObjectType t = new DynamicObjectType(entity);
        if (Store.isEntity(entity)) {
            for (String f : Store.fields(entity)) {
                t.addField(f);
            }
        }
        return t;
    }
}
