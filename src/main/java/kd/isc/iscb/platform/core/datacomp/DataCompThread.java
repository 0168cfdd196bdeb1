/*
 * Runs one execution as a Job whose owner id is the execution id. execute marks the record R and
 * saves it at once, so DataCompTask.create sees a run in progress. It then loads the scheme and
 * its data copy scheme and sets the licence state around DataComparator.compare before recording
 * K, S or F. Progress reaches the job through the Progress callbacks, and the counts that compare
 * sets on the same record are stored by the final save.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The job that runs a data comparison execution (its owner): state R while it compares, then S
 * with the counts, K when cancelled or F with the error. The connections are opened under the
 * data copy scheme's resource licence.
 */
public class DataCompThread extends Job {

    public DataCompThread(long executionId) {
        // The title is computed before super runs, so the execution is loaded once just for its
        // number.
        super(title(executionId), executionId);
    }

    private static String title(long executionId) {
        DynamicObject exe = BusinessDataServiceHelper.loadSingle(executionId, DataCompTask.EXECUTION);
        // A missing execution still gets a title, using its id; execute later reports it as
        // missing.
        return "数据对比：" + (exe == null ? String.valueOf(executionId) : exe.getString("number"));
    }

    /** Runs the comparison of the execution in this thread (a flow's data comparison node). */
    public static void run(long executionId) {
        // execute is called directly, not scheduled, so the comparison runs, and throws, in the
        // caller's thread.
        new DataCompThread(executionId).execute();
    }

    @Override
    protected void execute() {
        DynamicObject exe = BusinessDataServiceHelper.loadSingle(getOwnerId(), DataCompTask.EXECUTION);
        if (exe == null) {
            throw new IscBizException(String.format("数据对比执行记录（id=%s）不存在。", getOwnerId()));
        }
        exe.set("state", "R");
        exe.set("start_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { exe });
        try {
            DynamicObject comp = DataCompSchema.get(exe.getLong("data_comp_id"));
            DynamicObject dataCopy = DataCompSchema.getDataCopy(comp);
            // The pushed licence state is popped in the inner finally even when compare throws.
            ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(dataCopy));
            try {
                DataComparator.compare(exe, comp, dataCopy, new DataComparator.Progress() {
                    @Override
                    public void compared(long count) {
                        setCompletedWork(count);
                    }

                    @Override
                    public boolean isCancelled() {
                        return DataCompThread.this.isCancelled();
                    }
                });
            } finally {
                ConnectionManager.popResLicense();
            }
            // A cancelled run still ends normally: K keeps whatever detail rows and counts were
            // reached.
            exe.set("state", isCancelled() ? "K" : "S");
            setDescription(String.format("对比完成，共%s条：目标不存在%s条，不一致%s条，未同步%s条。", exe.get("total_count"),
                    exe.get("tar_no_exist_count"), exe.get("tar_no_same_count"), exe.get("tar_no_syn_count")));
        } catch (RuntimeException e) {
            // The failure is recorded as F with its message and rethrown, so the job also sees it.
            exe.set("state", "F");
            exe.set("message_tag", ShowStackTraceUtil.getErrorMsg(e));
            throw e;
        } finally {
            // Runs on every path, so end_time and the final state or counts are always saved.
            exe.set("end_time", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[] { exe });
        }
    }
}
