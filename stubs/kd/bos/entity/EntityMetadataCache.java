// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;

/**
 * The types of the entities: each entity's fields as its table has them, with the Java type of their
 * values; the display name is the caption of the entity's form description (the entity name when it
 * has none), the primary key is text when the entity's table keys on a text column; a field whose
 * control is typed "AttachmentEdit" is an attachment field.
 */
public class EntityMetadataCache {
    /**
     * This stub builds the type anew from the store on each call, whereas the platform caches the
     * types it builds.
     */
    public static MainEntityType getDataEntityType(String entity) {
        kd.bos.host.FormMeta meta = kd.bos.host.FormMeta.load(entity);
        boolean text = false;
        if (Store.isEntity(entity)) {
            try (java.sql.Connection cn = Store.connect(); java.sql.ResultSet rs = cn.getMetaData().getColumns(null, null,
                    Store.table(entity).toUpperCase(), "FID")) {
                text = rs.next() && rs.getString("TYPE_NAME").toUpperCase().contains("CHAR");
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        MainEntityType t = new MainEntityType(entity, meta != null && meta.caption() != null ? meta.caption() : entity,
                text ? new kd.bos.entity.property.VarcharProp("id") : new kd.bos.entity.property.LongProp("id"));
        if (Store.isEntity(entity)) {
            Map<String, Class<?>> types = Store.fieldTypes(entity);
            for (String f : Store.fields(entity)) {
                if (!t.getProperties().containsKey(f)) {
                    t.getProperties().add(meta != null && "AttachmentEdit".equals(meta.controls().get(f))
                            ? new kd.bos.entity.property.AttachmentProp(f) : new IDataEntityProperty(f, types.getOrDefault(f, Object.class)));
                }
            }
        }
        return t;
    }
}
