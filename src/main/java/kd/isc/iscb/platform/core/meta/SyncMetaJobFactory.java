/*
 * Builds background jobs that create a data source's missing integration objects without
 * synchronising their properties. createJob wraps the id in a private Job subclass. Its execute
 * method passes each progress callback on to the job's total and completed work, stops when the
 * job is cancelled, and finally sets the description to the number of objects made.
 */
package kd.isc.iscb.platform.core.meta;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;

/** Jobs that synchronise the list of a data source's integration objects with its system. */
public final class SyncMetaJobFactory {

    private SyncMetaJobFactory() {
    }

    /** A job owned by the data source; it makes the integration objects its system has and it lacks. */
    public static Job createJob(long dataSourceId, String title) {
        return new SyncMetaJob(title, dataSourceId);
    }

    private static final class SyncMetaJob extends Job {
        private final long dataSourceId;

        SyncMetaJob(String title, long dataSourceId) {
            super(title, dataSourceId, String.valueOf(dataSourceId));
            this.dataSourceId = dataSourceId;
        }

        @Override
        protected void execute() {
            // Passing false leaves the properties of each object alone, so only missing objects
            // are created.
            int made = SyncMetaList.run(dataSourceId, false, (count, total, name) -> {
                setTotalWork(total);
                setCompletedWork(count);
                // Returning false makes SyncMetaList break after the current object, and the
                // objects already saved stay saved.
                return !isCancelled();
            });
            setDescription(String.format(ResManager.loadKDString("同步完成，新增%s个集成对象。", "SyncMetaJobFactory_0",
                    "isc-iscb-platform-core"), made));
        }
    }
}
