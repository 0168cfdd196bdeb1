/*
 * Shows the resources of one backup task before they are pushed to the repository. After binding,
 * it copies the task's entries into its own grid. Each row's mode is set to "cover" in red when
 * GitlabNetUtil.exists finds the resource, and to "new" in green otherwise. Clicking the compare
 * column opens a local-versus-git comparison for that row. A successful "push" starts a PushJob
 * for the task, or reopens the job the task already owns, and closing that job window closes this
 * form.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.util.misc.Json;

public class CompareFormPlugin extends AbstractFormPlugin implements CellClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering here is what routes grid cell clicks to cellClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Any failure while loading, such as a repository lookup, is shown through
        // FormOpener.showErrorMessage instead of breaking the form.
        try {
            showList();
        } catch (Throwable t) {
            FormOpener.showErrorMessage(getView(), t);
        }
    }

    /**
     * 加载列表
     */
    private void showList() {
        // 加载资源任务中数据
        long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        // The task id comes from the "taskId" custom parameter set by the list plugin, and only
        // the entry fields copied below are loaded.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "isc_res_backup_task",
                "entryentity.res_type,entryentity.res_number,,entryentity.res_name,,entryentity.res_pk,,entryentity.res_time");

        DynamicObjectCollection resources = task.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The grid is cleared first so that binding again does not duplicate rows.
        entryentity.clear();

        List<CellStyle> styles = new ArrayList<>(resources.size());
        int i = 0;
        // 赋值到当前表格
        for (DynamicObject res : resources) {
            DynamicObject o = entryentity.addNew();
            o.set("res_type", res.get("res_type"));
            o.set("number", res.get("res_number"));
            o.set("name", res.get("res_name"));
            o.set("pk", res.get("res_pk"));
            o.set("res_time", res.get("res_time"));

            // Each resource costs one repository lookup, keyed by its type number and primary key.
            boolean exists = GitlabNetUtil.exists(res.getString("res_type.number"), res.getString("res_pk"));
            o.set("mode", exists ? "cover" : "new");

            CellStyle cellStyle = new CellStyle();
            // The grid was cleared and rows are added in order, so i matches each new row's index;
            // the first resource styles row 0.
            cellStyle.setRow(i++);
            cellStyle.setFieldKey("mode");
            cellStyle.setForeColor(exists ? "red" : "green");
            styles.add(cellStyle);
        }

        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        // All styles are applied at once after the loop, followed by one view refresh.
        grid.setCellStyle(styles);
        getView().updateView("entryentity");
    }

    /**
     * 单元格点击事件
     */
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        if ("compare_column".equals(fieldKey)) {
            // 显示对比窗口
            doCompare(evt);
        }
    }

    /**
     * 对比资源
     */
    private void doCompare(CellClickEvent evt) {
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject object = entryentity.get(evt.getRow());
        // The type id and the primary key of the clicked row are passed to
        // Util.showCompareLocalAndGit.
        String entity = object.getString("res_type.id");
        String pk = object.getString("pk");
        Util.showCompareLocalAndGit(this, entity, pk);
    }

    /**
     * Double clicks are ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if ("push".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // This reads the same task id that showList used.
            long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
            startPushJob(taskId);
        }
    }

    /**
     * 启动推送任务
     */
    private void startPushJob(long taskId) {
        // When the task already owns a job, the first one is reopened to show its status, so a
        // second push job is not started.
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(taskId);
        String title = String.format(ResManager.loadKDString("解析资源并备份", "CompareFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        // The task id and remark are serialized as the PushJob argument and also passed to
        // FormOpener.
        Map<String, Object> param = new HashMap<>(3);
        param.put("taskId", taskId);
        param.put("remark", getModel().getValue("remark"));

        if (jobs.isEmpty()) {
            Job job = new PushJob(title, Json.toString(param));
            FormOpener.startJob(this, job, "started", param);
        } else {
            // 显示任务状态
            JobInfo jobInfo = jobs.get(0);
            FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "started", param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        getView().close();
    }
}
