/*
 * Backs the form for an API call that runs on a timer: the user edits a script, picks the user who
 * runs the job, and sets a cron expression either in a dialog or from a chosen interval. Each
 * dialog returns its result through closedCallBack, which tells the results apart by the action id
 * that was given when the dialog was opened. Before save, the start and end times are checked. The
 * enable and disable operations then add or remove the trigger in ApiTimerTriggerUtil, keyed by
 * the record id as a string. The trigger is also removed when the parent class calls
 * disableStatus.
 */
package kd.isc.iscb.formplugin.apic;

import java.sql.Timestamp;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.formplugin.mq.AbstractMqFormPlugin;
import kd.isc.iscb.formplugin.util.ArtificialF7Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil;
import kd.isc.iscb.platform.core.api.TimerParam;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * 定时调API
 */
public class CallApiByTimerFormPlugin extends AbstractMqFormPlugin {

    /**
     * Field and control keys shared by the listeners, callbacks and checks; CRON_EXPR also serves
     * as the cron dialog's action id, while USER_SELECT is only an action id.
     */
    private static final String END_TIME = "end_time";
    private static final String START_TIME = "start_time";
    private static final String CRON_EXPR = "cron_expr";
    private static final String REMARK = "remark";
    private static final String EDIT_SCRIPT_BTN = "edit_script_btn";
    private static final String FORMAT_SCRIPT = "format_script";
    private static final String FORMAT_SCRIPT_TAG = "format_script_tag";
    private static final String INTERVAL = "interval";
    private static final String EXE_JOB_USER = "exe_job_user";
    private static final String BOS_USER = "bos_user";
    private static final String USER_SELECT = "user_select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click() tells these three controls apart by their keys.
        addClickListeners(EDIT_SCRIPT_BTN, EXE_JOB_USER, CRON_EXPR);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Clears the changed flag after the parent's binding step, so a freshly loaded record
        // starts as unmodified.
        this.getModel().setDataChanged(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Matches the action id passed to ScriptCommonUtil.showEditor in click.
        if ("get_timer_script".equals(e.getActionId())) {//脚本编辑返回值
            Map<String, Object> params = (Map<String, Object>) e.getReturnData();
            // If the editor closes without returning data, the current script fields stay as they
            // are.
            if (null == params) {
                return;
            }
            // "new_tab" asks for the editor to reopen in a tab; the returned params are passed on
            // with their own caption and action id.
            if ("new_tab".equals(params.get("operate"))) {//在新页签中打开编辑页面
                String caption = (String) params.get("caption");
                String actionId = (String) params.get("actionId");
                ScriptCommonUtil.showTabEditor(this, caption, params, actionId);
            } else {
                // The remark text goes to format_script and the script body to format_script_tag,
                // the same pairing click uses when it opens the editor.
                this.getModel().setValue(FORMAT_SCRIPT, params.get(REMARK));
                this.getModel().setValue(FORMAT_SCRIPT_TAG, params.get("script"));
                this.getView().updateView();
            }
        } else if (USER_SELECT.equals(e.getActionId())) {
            // The rows chosen in the bos_user list opened by showPersonForm are written into
            // exe_job_user.
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) e.getReturnData();
            ArtificialF7Util.setValue(this.getView(), lsrc, EXE_JOB_USER);
        } else if (CRON_EXPR.equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            // A null result means the cron dialog closed without a value, so the field is left
            // alone.
            if (returnData == null) {
                return;
            }
            // The dialog returns a map, and its cron_expr entry becomes the new field value.
            this.getModel().setValue(CRON_EXPR, ((Map) returnData).get(CRON_EXPR));
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object src = evt.getSource();
        if (src instanceof Control) {
            Control srcControl = (Control) src;
            if ("edit_script_btn".equals(srcControl.getKey())) {
                Map<String, Object> params = new HashMap<String, Object>();
                // The editor receives the current remark and script, the target field, the entity
                // id and the record id.
                params.put(REMARK, this.getModel().getValue(FORMAT_SCRIPT));
                params.put("script", this.getModel().getValue(FORMAT_SCRIPT_TAG));
                params.put("field", FORMAT_SCRIPT);
                params.put("plugin_name", this.getView().getEntityId());
                params.put("id", this.getView().getModel().getValue("id"));
                ScriptCommonUtil.showEditor(this,
                        ResManager.loadKDString("脚本编辑", "CallApiByTimerFormPlugin_0", "isc-iscb-platform-formplugin"),
                        params, "get_timer_script");
            } else if (EXE_JOB_USER.equals(srcControl.getKey())) {
                showPersonForm();
            } else if (CRON_EXPR.equals(srcControl.getKey())) {
                Map<String, Object> params = new HashMap<String, Object>(1);
                params.put(CRON_EXPR, this.getModel().getValue(CRON_EXPR));
                // Start and end are converted with D.t so the cron dialog gets the schedule window
                // as timestamps.
                params.put(END_TIME, D.t(this.getModel().getValue(END_TIME)));
                params.put(START_TIME, D.t(this.getModel().getValue(START_TIME)));
                // Because the action id is CRON_EXPR, the chosen expression comes back to the
                // CRON_EXPR branch of closedCallBack.
                FormOpener.showForm(this, "isc_cron_expression", "", params, CRON_EXPR);
            }
        }
    }

    /**
     * 调用用户列表
     */
    private void showPersonForm() {
        // Closing the user list triggers closedCallBack with USER_SELECT.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, false, 0);
        parameter.setCloseCallBack(new CloseCallBack(this, USER_SELECT));
        // exe_job_user holds a user number, which TimerJobUtil turns into an id so the current
        // user is preselected.
        String user = (String) this.getModel().getValue(EXE_JOB_USER);
        parameter.setSelectedRow(TimerJobUtil.getUserIdByNumber(user));
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();

        // Any interval other than "0" rebuilds the cron expression from that interval and the
        // start-time span, and locks the cron field. With "0" the cron is left as is and the field
        // stays editable.
        if (INTERVAL.equals(property.getName())) {
            String interval = (String) e.getChangeSet()[0].getNewValue();
            if (!"0".equals(interval)) {
                TimeSpan timeSpan = getTimeSpan();
                this.getModel().setValue(CRON_EXPR, DataCopyTaskUtil.buildCron(interval, timeSpan));
            }
            // For example, interval "0" enables cron_expr for manual entry, and any other value
            // disables it because the cron is derived.
            this.getView().setEnable("0".equals(interval), CRON_EXPR);
        }

    }

    /**
     * Builds the span from the start time. If no start time is set, it uses the current time minus
     * 86400000 ms, which is 24 hours.
     */
    private TimeSpan getTimeSpan() {
        Date start = (Date) this.getModel().getValue(START_TIME);
        if (start == null) {
            // 未填开始时间时取一天前
            start = new Timestamp(System.currentTimeMillis() - 86400000L);
        }
        return DataCopyTaskUtil.getTimeSpan(start.getTime());
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();

        try {
            // Save first checks the time window, then runs the inherited enable check for the
            // isc_call_api_by_timer entity.
            if ("save".equalsIgnoreCase(operationKey)) {
                checkTimeField();
                checkEnable("isc_call_api_by_timer", args);
            } else if ("enable".equalsIgnoreCase(operationKey) || "disable".equalsIgnoreCase(operationKey)) {
                // Enable and disable change the timer trigger right away, before the operation
                // itself runs.
                handleSchedule(operationKey);
            }
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * 任务调度检查开始时间要早于结束时间
     */
    private void checkTimeField() {
        Timestamp startTime = D.t(this.getModel().getValue(START_TIME));
        Timestamp endTime = D.t(this.getModel().getValue(END_TIME));
        // The check is skipped if either time is empty. Equal times pass, because only an end
        // strictly before the start is rejected.
        if (startTime != null && endTime != null && endTime.before(startTime)) {
            throw new IscBizException(
                    ResManager.loadKDString("结束时间要大于开始时间。", "CallApiByTimerFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }


    private void handleSchedule(String operationKey) {
        // An id of zero or less means the record has not been saved yet, so no trigger key exists.
        long id = D.l(this.getModel().getValue("id"));
        if (id <= 0) {
            throw new IscBizException(ResManager.loadKDString("请先保存数据。", "CallApiByTimerFormPlugin_2", "isc-iscb-platform-formplugin"));
        }
        if ("enable".equalsIgnoreCase(operationKey)) {
            innerHandleEnable(id);
        } else {
            ApiTimerTriggerUtil.disableTrigger(D.s(id));
        }
    }

    /**
     * Builds the TimerParam from the values now on the form and registers a trigger under the
     * record id, labelled with the record name and run as exe_job_user.
     */
    private void innerHandleEnable(long id) {
        Timestamp startTime = D.t(this.getModel().getValue(START_TIME));
        Timestamp endTime = D.t(this.getModel().getValue(END_TIME));
        String interval = D.s(this.getModel().getValue(INTERVAL));
        String cronExpr = D.s(this.getModel().getValue(CRON_EXPR));
        TimerParam timerParam = new TimerParam(cronExpr, startTime, endTime, interval);
        ApiTimerTriggerUtil.enableTrigger(D.s(id), D.s(this.getModel().getValue("name")),
                D.s(this.getModel().getValue(EXE_JOB_USER)), timerParam);
    }

    @Override
    protected void disableStatus(DynamicObject entity) {
        // Removes the trigger keyed by the entity's primary key, the same key handleSchedule uses
        // to disable it.
        ApiTimerTriggerUtil.disableTrigger(D.s(entity.getPkValue()));
    }

}
