/*
 * Caches the property names of the platform's entities, read from the entity metadata cache. An
 * entity that cannot be read is cached as an empty list, so it is not read again until
 * initTableMapping clears everything.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** The platform's entities as the "self" connector sees them: each entity's properties, read once. */
public final class TableInfo {
    /**
     * Maps each entity name to its property names. An empty list marks an entity that could not be
     * read.
     */
    private static final Map<String, List<String>> PROPERTIES = new ConcurrentHashMap<String, List<String>>();

    private TableInfo() {
    }

    /** Forgets what was read, so that entities are described anew. */
    public static void initTableMapping() {
        PROPERTIES.clear();
    }

    /** The properties of an entity; none for an entity the platform does not describe. */
    public static List<String> getProperties(String entity) {
        return PROPERTIES.computeIfAbsent(entity, e -> {
            List<String> names = new ArrayList<String>();
            DynamicObjectType type;
            // A failing metadata read is treated as a missing entity, so exists returns false
            // instead of throwing.
            try {
                type = EntityMetadataCache.getDataEntityType(e);
            } catch (RuntimeException ex) {
                return names;
            }
            if (type == null) {
                return names;
            }
            // The names are taken in the order the entity type lists its properties.
            for (IDataEntityProperty p : type.getProperties()) {
                names.add(p.getName());
            }
            return names;
        });
    }

    public static boolean exists(String entity) {
        // A null name is turned away before the map lookup, because ConcurrentHashMap rejects null
        // keys.
        return entity != null && !getProperties(entity).isEmpty();
    }
}
