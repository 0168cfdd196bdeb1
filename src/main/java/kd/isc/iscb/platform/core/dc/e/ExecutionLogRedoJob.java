/*
 * Runs as a cancellable job over a fixed list of log ids, loading each log row afresh and handing
 * failed ones to DataCopyTask.redo. Progress advances for every id, whether retried, skipped or
 * missing, and the final description reports the number of ids and the successful retries.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.Job;

/**
 * Copies the source records of failed execution log rows (isc_data_copy_exec_log) again, one by
 * one; rows not in state F are skipped.
 */
public class ExecutionLogRedoJob extends Job {

    private final List<Object> logIds;

    public ExecutionLogRedoJob(List<Object> logIds) {
        super("执行日志重试", 0L);
        // Copied, so later changes to the caller's list do not change the job.
        this.logIds = new ArrayList<>(logIds);
    }

    @Override
    protected void execute() {
        setTotalWork(logIds.size());
        int done = 0;
        int success = 0;
        for (Object id : logIds) {
            checkCancelled();
            DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_exec_log");
            if (log != null && "F".equals(log.getString("state")) && DataCopyTask.redo(log)) {
                success++;
            }
            setCompletedWork(++done);
        }
        setDescription(String.format("重试%s行，成功%s行。", logIds.size(), success));
    }
}
