/*
 * Caches, for each source integration object id, the ids of the enabled event start schemes on
 * data copies from it. route fills a missing entry with one query, and clearCache empties the
 * cache so changes are read again.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Routes an arriving event to the enabled event start schemes (isc_data_copy_trigger with
 * trigger_type event) whose scheme's source integration object is the event's. The routes are read
 * once and kept until clearCache, which the start scheme screens call after enabling or disabling.
 */
public final class TriggerRouter {
    private static final Map<Long, List<Long>> ROUTES = new ConcurrentHashMap<>();

    private TriggerRouter() {
    }

    /** The ids of the enabled event start schemes on the integration object with this id. */
    public static List<Long> route(long sourceSchemaId) {
        // Loaded once per id inside computeIfAbsent: concurrent first calls wait for one query,
        // and an id with no schemes maps to a cached empty list. Every caller gets the same list
        // object.
        return ROUTES.computeIfAbsent(sourceSchemaId, id -> {
            List<Long> ids = new ArrayList<>();
            QFilter f = new QFilter("data_copy.source_schema", "=", id).and("enable", "=", "1")
                    .and("trigger_type", "=", "event");
            for (DynamicObject t : QueryServiceHelper.query("isc_data_copy_trigger", "id", new QFilter[] { f })) {
                ids.add(t.getLong("id"));
            }
            return ids;
        });
    }

    public static void clearCache() {
        ROUTES.clear();
    }
}
