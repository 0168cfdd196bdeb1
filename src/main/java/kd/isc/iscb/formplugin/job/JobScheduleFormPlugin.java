/*
 * Drives the job schedule form: opening the job definition that a schedule points to, and hiding
 * the view-owner button for DELETE_LOG_TIME schedules. The definition's entity comes from the
 * JobEngine factory registered for the schedule's type, and the record id comes from the job_def
 * field.
 */
package kd.isc.iscb.formplugin.job;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class JobScheduleFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String op = evt.getOperateKey();
        if ("view_job_def".equals(op)) {
            // The job_def field holds the id of the definition record, which is opened in the
            // entity given by the type's factory.
            long id = D.l(getModel().getValue("job_def"));
            String entity = getOwnerEntity();
            FormOpener.showView(this, entity, id);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 删除日志定时任务隐藏查看属主按钮
        if ("DELETE_LOG_TIME".equals(D.s(getModel().getValue("type")))) {
            getView().setVisible(false, "btn_view_job_owner");
        }
    }

    private String getOwnerEntity() {
        String type = D.s(getModel().getValue("type"));
        JobFactory factory = JobEngine.findFactory(type);
        return factory.getOwnerEntity();
    }

}
