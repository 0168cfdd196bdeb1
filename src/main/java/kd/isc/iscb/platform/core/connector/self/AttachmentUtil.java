/*
 * Reads two lists for an entity: the keys of the attachment panels on its form, and the keys of
 * its attachment properties. Both lists are kept in one shared map, so each entity's metadata is
 * read once until resetCache clears the map. The two kinds of entry are told apart by the key
 * prefixes "panel/" and "field/".
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.isc.iscb.util.except.IscBizException;

/** The attachment fields of the platform's entities, kept once read. */
public final class AttachmentUtil {
    /**
     * Holds both kinds of list as unmodifiable lists of keys, which are cast back when read.
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private AttachmentUtil() {
    }

    /** Forgets the attachment fields read so far. */
    public static void resetCache() {
        CACHE.clear();
    }

    /** The keys of the attachment panels of the entity's form. */
    @SuppressWarnings("unchecked")
    public static List<String> getAttachmentPanelKeys(String entity) {
        // The form is read only while "panel/"+entity is absent. If the lambda throws, nothing is
        // stored, so a missing form is read again on the next call.
        return (List<String>) CACHE.computeIfAbsent("panel/" + entity, k -> {
            FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entity, MetaCategory.Form),
                    MetaCategory.Form);
            if (form == null) {
                // An entity without a form is an error rather than an empty list.
                throw new IscBizException(String.format(ResManager.loadKDString("实体%s没有表单。", "AttachmentUtil_0",
                        "isc-iscb-platform-core"), entity));
            }
            List<String> keys = new ArrayList<>();
            for (ControlAp<?> item : form.getItems()) {
                // Keeps the keys of the items that are attachment panels, in the order the form
                // lists them.
                if (item instanceof AttachmentPanelAp) {
                    keys.add(item.getKey());
                }
            }
            // Unmodifiable because every caller receives the same cached list.
            return Collections.unmodifiableList(keys);
        });
    }

    /** The keys of the entity's attachment fields. */
    @SuppressWarnings("unchecked")
    public static List<String> getAttachmentFieldKeys(String entity) {
        return (List<String>) CACHE.computeIfAbsent("field/" + entity, k -> {
            List<String> keys = new ArrayList<>();
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                // Only attachment properties count. An entity with none yields an empty list, and
                // that empty list is cached too.
                if (p instanceof AttachmentProp) {
                    keys.add(p.getName());
                }
            }
            return Collections.unmodifiableList(keys);
        });
    }
}
