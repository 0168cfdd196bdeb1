/*
 * Picks the reader for an integration object's type and builds the job that syncs a base schema's
 * data. The job loads the base schema and its integration object and opens a connection only when
 * the reader needs one. The run goes through LoggedJob, so its log row belongs to the base schema.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Base data synchronisation jobs. Each run is logged in isc_sync_data_log (status 1 running,
 * 2 done, 3 failed), which is what the mapping screens look at to tell whether one runs.
 */
public final class SynDataUtil {

    private SynDataUtil() {
    }

    /** The reader for an integration object of the given type (ENUM, TABLE, ENTITY, VIEW). */
    public static AbstractSynData getSynDataWithoutLog(String type, DynamicObject baseSchema) {
        if ("ENUM".equals(type)) {
            return new EnumSynData();
        }
        // Unknown or null types fall through to the exception below.
        if ("TABLE".equals(type) || "ENTITY".equals(type) || "VIEW".equals(type)) {
            return new TableSynData();
        }
        throw new IscBizException(String.format("不支持同步%s类型集成对象的参照数据。", type));
    }

    /** The job that synchronises the base data of the base schema; its owner is the base schema. */
    public static Job createSynJob(long baseSchemaId, String number) {
        return new SynJob(String.format(ResManager.loadKDString("参照数据方案：%s", "SynDataUtil_0", "isc-iscb-platform-core"),
                number), baseSchemaId);
    }

    /** The job of createSynJob. */
    static final class SynJob extends LoggedJob {
        SynJob(String title, long baseSchemaId) {
            super(title, baseSchemaId);
        }

        @Override
        protected void execute() {
            long baseSchemaId = getOwnerId();
            DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(baseSchemaId, "isc_base_schema");
            // Checked before run, so a missing base schema fails without writing a log row.
            if (baseSchema == null) {
                throw new IscBizException(String.format("参照数据方案(id=%s)不存在。", baseSchemaId));
            }
            run("base_schema", () -> {
                DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(baseSchema.getLong("data_schema_id"),
                        "isc_metadata_schema");
                AbstractSynData syn = getSynDataWithoutLog(dataSchema.getString("type"), baseSchema);
                if (!syn.needsConnection()) {
                    // A reader that needs no connection, such as the ENUM one, gets null instead
                    // of a connection.
                    return syn.sync(null, baseSchema, dataSchema, this);
                }
                DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSchema.getLong("group_id"), "isc_data_source");
                // The connection comes from the dblink of the object's group data source;
                // try-with-resources closes it even when sync throws.
                try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"))) {
                    return syn.sync(cn, baseSchema, dataSchema, this);
                }
            });
        }
    }
}
