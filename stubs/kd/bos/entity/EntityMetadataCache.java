// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;

/** The types of the entities: each entity's fields as its table has them, with the Java type of their values. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType t = new MainEntityType(entity);
        if (Store.isEntity(entity)) {
            Map<String, Class<?>> types = Store.fieldTypes(entity);
            for (String f : Store.fields(entity)) {
                if (!t.getProperties().containsKey(f)) {
                    t.getProperties().add(new IDataEntityProperty(f, types.getOrDefault(f, Object.class)));
                }
            }
        }
        return t;
    }
}
