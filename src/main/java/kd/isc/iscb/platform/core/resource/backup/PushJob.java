/*
 * Runs a backup task as a job. The constructor takes the task id and an optional remark from a
 * JSON parameter. execute() loads the task, reads every listed resource as it is now into an
 * ordered map of path to JSON, passes the whole map to a single push, and only then sets the
 * task's status and saves it. Progress counts one unit per entry row plus one for the push and
 * save. A missing task or resource aborts the job before anything is pushed.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Backs up the resources of a backup task (isc_res_backup_task) to the Git repository: each
 * resource is read as it is now and written as JSON, all in one commit with the given remark, and
 * the task is then marked pushed. The task is the job's owner.
 */
public class PushJob extends Job {

    /** The states of a backup task: A created (may be pushed), B pushed. */
    public enum BillStatus {
        A, B
    }

    private final long taskId;
    private final String remark;

    public PushJob(String title, String param) {
        // The JSON text is parsed once; the parsed map supplies the fields, and the raw text is
        // also passed on to the superclass.
        this(title, (Map<?, ?>) Json.toObject(param), param);
    }

    private PushJob(String title, Map<?, ?> param, String text) {
        super(title, D.l(param.get("taskId")), text);
        this.taskId = D.l(param.get("taskId"));
        this.remark = D.s(param.get("remark"));
    }

    @Override
    protected void execute() {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "isc_res_backup_task");
        if (task == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("备份任务%s不存在。", "PushJob_0",
                    "isc-iscb-platform-core"), taskId));
        }
        // Total work is the row count plus one; for example, 3 rows give 4 units, one per resource
        // read and one for the push.
        setTotalWork(task.getDynamicObjectCollection("entryentity").size() + 1L);
        setDescription(ResManager.loadKDString("正在解析资源……", "PushJob_1", "isc-iscb-platform-core"));
        Map<String, String> files = new LinkedHashMap<>();
        for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
            // Cancellation is checked before each resource, so a cancelled job stops before the
            // push and leaves the task's status unchanged.
            checkCancelled();
            String entity = row.getString("res_type.id");
            String pk = row.getString("res_pk");
            DynamicObject res = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (res == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("资源%1$s（%2$s）已不存在。", "PushJob_2",
                        "isc-iscb-platform-core"), row.getString("res_number"), entity));
            }
            // Entries keep row order. Rows that resolve to the same path keep only the last
            // content, so files.size() counts distinct paths rather than rows.
            files.put(GitlabNetUtil.resourcePath(entity, pk), Json.toString(DynamicObjectUtil.object2Map(res), true));
            worked(1);
        }
        setDescription(ResManager.loadKDString("正在推送到Git仓库……", "PushJob_3", "isc-iscb-platform-core"));
        // A blank remark gives a message made of the job title, a space and the task's bill
        // number; for example, title "Backup" and billno "B001" give "Backup B001".
        String message = remark == null || remark.trim().isEmpty() ? getTitle() + " " + task.getString("billno") : remark;
        String commit = GitlabNetUtil.push(files, message);
        // The status is set only after push returns, so a failed push leaves the task in its
        // earlier state and it can be pushed again.
        task.set("billstatus", BillStatus.B.name());
        SaveServiceHelper.save(new DynamicObject[] {task});
        // This final unit brings the progress to the row count plus one.
        worked(1);
        setDescription(String.format(ResManager.loadKDString("已备份%1$s个资源，提交：%2$s", "PushJob_4",
                "isc-iscb-platform-core"), files.size(), commit));
    }
}
