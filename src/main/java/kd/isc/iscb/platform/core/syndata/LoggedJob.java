/*
 * Gives a job a log row in isc_sync_data_log and serves as the Progress that sync and matching
 * report to. run creates and saves the log row and then runs the work. total, worked and check may
 * be called only after that, because they use the row run created. Counts change only in memory
 * and reach the database with the final status save.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.job.Job;

/**
 * A base data job whose run is logged in isc_sync_data_log: status 1 while it runs, then 2 (done)
 * or 3 (failed, with the stack trace); total and success counts as it goes.
 */
abstract class LoggedJob extends Job implements AbstractSynData.Progress {
    private DynamicObject log;

    LoggedJob(String title, long ownerId) {
        super(title, ownerId);
    }

    /** Runs the work, logged under the owner field (base_schema or mapping_rule). */
    protected void run(String ownerField, Supplier<Integer> work) {
        log = BusinessDataServiceHelper.newDynamicObject("isc_sync_data_log");
        log.set(ownerField, getOwnerId());
        // Status 1 is saved before the work runs, so an active run can be seen in the log while it
        // lasts.
        log.set("status", "1");
        log.set("total_count", 0L);
        log.set("success_count", 0L);
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { log });
        try {
            int n = work.get();
            String msg = String.format("完成，共%s条。", n);
            finish("2", msg);
            // The job description carries the same "done, N rows" message as the log row.
            setDescription(msg);
        } catch (RuntimeException e) {
            finish("3", ShowStackTraceUtil.getErrorMsg(e));
            // The failure is logged as status 3 with the stack trace, then rethrown so the job
            // engine still sees the job fail.
            throw e;
        }
    }

    private void finish(String status, String message) {
        log.set("status", status);
        log.set("message", message);
        log.set("end_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { log });
    }

    @Override
    public void total(long total) {
        setTotalWork(total);
        // This and worked() change the log only in memory; finish saves them with the final
        // status.
        log.set("total_count", total);
    }

    @Override
    public void worked() {
        worked(1);
        log.set("success_count", log.getLong("success_count") + 1);
    }

    @Override
    public void check() {
        checkCancelled();
    }
}
