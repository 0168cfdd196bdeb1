/*
 * Caches, for each entity number, the ids of the enabled bill data subscriptions on the
 * integration object with that number. route loads a missing entry with one query, and clearCache
 * drops every entry so the next route reloads.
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
 * Routes a business entity's events to the enabled bill data subscriptions (isc_mq_bill_data_sub)
 * of that entity's integration object. The routes are read once and kept until clearCache, which
 * the subscription screens call after a change.
 */
public final class EntityEventRouter {
    private static final Map<String, List<Long>> ROUTES = new ConcurrentHashMap<>();

    private EntityEventRouter() {
    }

    /** The ids of the enabled subscriptions of the integration object with this number. */
    public static List<Long> route(String entityNumber) {
        // The query runs inside computeIfAbsent, so concurrent first calls for one number wait for
        // a single load. An empty result is cached too, and all callers share the cached list.
        return ROUTES.computeIfAbsent(entityNumber, n -> {
            List<Long> ids = new ArrayList<>();
            QFilter f = new QFilter("meta_data.number", "=", n).and("enable", "=", "1");
            for (DynamicObject sub : QueryServiceHelper.query("isc_mq_bill_data_sub", "id", new QFilter[] { f })) {
                ids.add(sub.getLong("id"));
            }
            return ids;
        });
    }

    public static void clearCache() {
        ROUTES.clear();
    }
}
