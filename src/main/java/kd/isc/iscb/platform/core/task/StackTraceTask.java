/*
 * Looks up the running stack trace of one job through JobEngine and writes it to that job's row in
 * t_isc_job_inst on the ISCB connection. When JobEngine returns null, nothing is written.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;

/**
 * Takes the current stack of the thread that runs a job and stores it as the job's remark
 * (remark_tag of isc_job_inst), where the job's stack-trace form reads it. A job that does not
 * run in this process leaves its remark as it is.
 */
public class StackTraceTask implements Runnable {

    private final long jobId;

    public StackTraceTask(long jobId) {
        this.jobId = jobId;
    }

    @Override
    public void run() {
        String trace = JobEngine.getRunningStackTrace(jobId);
        if (trace == null) {
            return;
        }
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // fremark gets at most the first 255 characters and fremark_tag gets the whole text as
            // a CLOB; a 1000-character trace stores characters 0 to 254 in fremark. The three
            // values fill the three placeholders in order.
            DbUtil.executeUpdate(cn, "update t_isc_job_inst set fremark = ?, fremark_tag = ? where fid = ?",
                    Arrays.asList(trace.length() > 255 ? trace.substring(0, 255) : trace, trace, jobId),
                    Arrays.asList(Types.VARCHAR, Types.CLOB, Types.BIGINT));
            // The connection is closed on both paths: the success path passes true, while the
            // failure path closes without it and rethrows.
            DbUtil.close(cn, true);
        } catch (RuntimeException e) {
            DbUtil.close(cn);
            throw e;
        }
    }
}
