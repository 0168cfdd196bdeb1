/*
 * Creates the missing integration-object records of a data source. It loads the data source,
 * checks its connection, lists its tables and views, and then works through that list. For each
 * object it computes an id and saves a new schema record when none exists under that id. When
 * asked, it then synchronises the properties of every listed object, whether new or old. A
 * callback after each object reports progress and can stop the run early.
 */
package kd.isc.iscb.platform.core.meta;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/**
 * Synchronises the list of a data source's integration objects with its system: each table or view
 * gets its integration object (made waiting for synchronisation, state W, when new); with all, the
 * properties of each are synchronised too.
 */
final class SyncMetaList {

    /**
     * count is 1-based, the number of objects handled so far; total is the size of the whole
     * listing.
     */
    interface Progress {
        /** Called after each object; false stops the synchronisation. */
        boolean done(int count, int total, String name);
    }

    private SyncMetaList() {
    }

    /** Returns how many integration objects were made. */
    static int run(long dataSourceId, boolean all, Progress progress) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, MetaSchemaUtil.DATA_SOURCE);
        ConnectionManager.checkConnection(dataSource);
        Map<String, String> objects;
        // The connection is closed before the loop, so the saves and property syncs below run
        // without holding it.
        try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
            objects = MetaSchemaUtil.listObjects(cn);
        }
        int made = 0;
        int count = 0;
        for (Map.Entry<String, String> o : objects.entrySet()) {
            // The id is computed from the type, the data source and the object name. The exists
            // check below relies on it coming out the same for the same object on every run.
            long id = MetaSchemaUtil.getHashId(MetaType.valueOf(o.getValue()), dataSourceId, o.getKey());
            if (!QueryServiceHelper.exists(MetaSchemaUtil.SCHEMA, id)) {
                DynamicObject schema = BusinessDataServiceHelper.newDynamicObject(MetaSchemaUtil.SCHEMA);
                schema.set("id", id);
                schema.set("number", o.getKey());
                schema.set("name", o.getKey());
                schema.set("full_name", o.getKey());
                schema.set("table_name", o.getKey());
                schema.set("type", o.getValue());
                schema.set("group", dataSource);
                schema.set("status", "A");
                schema.set("state", "W");
                schema.set("enable", "1");
                schema.set("is_init", Boolean.FALSE);
                schema.set("createtime", new Timestamp(System.currentTimeMillis()));
                // Each record is saved on its own, so records saved before a failure or a stop are
                // kept.
                SaveServiceHelper.save(new DynamicObject[] {schema});
                made++;
            }
            // This also covers objects that existed before this run, not only the new ones.
            if (all) {
                MetaSchemaUtil.syncMetaSchema(id);
            }
            // The increment comes first, so for three objects the calls are (1,3), (2,3) and
            // (3,3). A break leaves the rest unhandled, and the count made so far is still
            // returned.
            if (!progress.done(++count, objects.size(), o.getKey())) {
                break;
            }
        }
        return made;
    }
}
