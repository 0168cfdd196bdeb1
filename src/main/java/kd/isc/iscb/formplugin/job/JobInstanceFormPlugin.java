/*
 * Drives the job instance form: deciding whether the view-owner button is shown, opening the
 * record or list that owns or triggered the job, and starting a stack-trace capture. The owner is
 * resolved from the job type through JobEngine factories, and DC_LOG_REDO and DataPusher jobs
 * instead decode their targets from the job parameter, read from param_tag first and param second.
 * afterBindData reacts to the view_stack_trace flag that JobInstanceListPlugin puts into the
 * form's custom parameters.
 */
package kd.isc.iscb.formplugin.job;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.schedule.CronJobFactory;
import kd.isc.iscb.platform.core.task.StackTraceTask;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class JobInstanceFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 显示任务属主视图按钮
        IFormView view = getView();
        // The button is shown either when an owner record can be resolved or for the two job types
        // whose targets come from the parameter instead of job_owner.
        view.setVisible(hasOwnerViewer() || showBtnViewJobOwner(), "btn_view_job_owner");

        // 将type的值同步到type_number字段
        IDataModel model = getModel();
        model.setValue("type_number", model.getValue("type"));
        // Clears the changed flag so the synced type_number copy does not mark the freshly loaded
        // form as edited by the user.
        model.setDataChanged(false);
    }

    private boolean hasOwnerViewer() {
        // Needs both a nonzero job_owner id and an owner entity from the type's factory, since
        // showing the owner needs both.
        return getOwnerId() != 0 && getOwnerEntity() != null;
    }

    private boolean showBtnViewJobOwner() {
        String type = D.s(getModel().getValue("type"));
        return "DC_LOG_REDO".equals(type) || "DataPusher".equals(type);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String op = evt.getOperateKey();
        if ("view_job_owner".equals(op)) {
            String typeNumber = D.s(getModel().getValue("type"));
            if ("DC_LOG_REDO".equals(typeNumber)) {
                openFormBy_DC_LOG_REDO();
            } else if ("DataPusher".equals(typeNumber)) {
                openFormOf_EventData();
            } else {
                // Any other type opens the job_owner record in the entity given by getOwnerEntity.
                long id = getOwnerId();
                String entity = getOwnerEntity();
                FormOpener.showView(this, entity, id);
            }
        }
    }

    private void openFormBy_DC_LOG_REDO() {
        String param = D.s(getModel().getValue("param_tag"));
        if (param == null) {
            param = D.s(getModel().getValue("param"));
        }
        // The parameter holds comma-separated log ids; for example "11,12" gives ids [11, 12], and
        // the exec-log list is filtered to those rows.
        String[] array = StringUtil.split(param, ',');
        List<Long> ids = new ArrayList<>(array.length);
        for (String id : array) {
            ids.add(D.l(id));
        }
        FormOpener.showList(this, "isc_data_copy_exec_log", new QFilter("id", "in", ids));
    }

    //打开触发变更任务的数据
    private void openFormOf_EventData() {
        String param = D.s(getModel().getValue("param_tag"));
        if (param == null) {
            param = D.s(getModel().getValue("param"));
        }
        // The parameter is JSON with an "op", the target "entity" and a "data" list of that
        // entity's ids.
        Map<String, Object> json = (Map<String, Object>) Json.toObject(param);
        String op = (String) json.get("op");
        if ("delete".equalsIgnoreCase(op)) {
            //触发删除事件的单据内容因为已经被删除了，不支持查看关联单据
            String tip = ResManager.loadKDString("触发删除事件的单据内容因为已经被删除了，不支持查看关联单据。", "JobInstanceFormPlugin_0", "isc-iscb-platform-formplugin");
            getView().showTipNotification(tip);
        } else {
            String entity = (String) json.get("entity");
            MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
            List list = (List) json.get("data");
            List<Object> dup = new ArrayList<>(list.size());
            for (Object o : list) {
                // Each id is cast to the type of the entity's "id" field, so the "in" filter
                // compares values of the matching type.
                dup.add(RetrieveData.castSingleValue(meta, "id", o));
            }
            FormOpener.showList(this, entity, new QFilter("id", "in", dup));
        }
    }


    private long getOwnerId() {
        return D.l(getModel().getValue("job_owner"));
    }

    private String getOwnerEntity() {
        String type = D.s(getModel().getValue("type"));
        JobFactory factory = JobEngine.findFactory(type);
        // A cron job's own type does not name its owner, so the owner entity comes from the
        // factory of the real type stored in the parameter.
        if (factory instanceof CronJobFactory) {
            return getCronJobDefEntity();
        } else {
            return (factory == null) ? null : factory.getOwnerEntity();
        }
    }

    private String getCronJobDefEntity() {
        String param = D.s(getModel().getValue("param_tag"));
        if (param == null) {
            param = D.s(getModel().getValue("param"));
        }
        // The real type is the text before the first colon; for example a parameter "abc:123"
        // gives "abc", whose factory supplies the owner entity.
        String realType = param.substring(0, param.indexOf(':'));
        return JobEngine.getFactory(realType).getOwnerEntity();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Runs only when the list opened this form with the view_stack_trace flag, the flag is
        // accepted by D.x and the job is RUNNING, since a stack trace is only captured for a live
        // job.
        if (params != null && params.get("view_stack_trace") != null && D.x(params.get("view_stack_trace")) && "RUNNING".equals(D.s(getModel().getValue("state")))) {
            // Submits a task that captures the stack trace for this instance, then opens the form
            // that shows it.
            TaskManager.submit(new StackTraceTask(D.l(getModel().getValue("id"))));
            FormOpener.showStackTraceForm(this, D.l(getModel().getValue("id")));
        }

    }

}
