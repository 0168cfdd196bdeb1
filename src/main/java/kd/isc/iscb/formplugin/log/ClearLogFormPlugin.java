/*
 * Drives a log-cleanup page. The user ticks log types, picks a date range and a state option, then
 * starts a background job that either counts the matching rows (QueryLogJob) or deletes them
 * (DeleteLogJob). beforeDoOperation validates the choices, and afterDoOperation dispatches by
 * operation key. createJob packs the range, the selected types and the state flag into JSON and
 * also hands the job the page cache. Per-type counts are seeded in that cache under each log
 * type's master table, and refreshLable reads them back when the job form closes. When a job with
 * the same owner id already exists, it is reopened instead of a new one being started.
 */
package kd.isc.iscb.formplugin.log;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.UserPermissionUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.log.ClearLogUtil;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.platform.core.log.job.DeleteLogJob;
import kd.isc.iscb.platform.core.log.job.QueryLogJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ClearLogFormPlugin extends AbstractFormPlugin {

    private static final String RADIO_GROUP_FIELD = "radiogroupfield";
    private static final String LOG_QUERY = "log_query";
    private static final String LOG_DEL = "log_del";
    private static final String LOG_RECORD = "log_record";
    private static final String RESET = "reset";
    private static final String DATE_RANGE = "daterange";
    /**
     * Milliseconds in one day, 86,400,000. Multiplying an int by this long gives a long, so the
     * day offsets cannot overflow.
     */
    private static final long ONEDAY = 24 * 60 * 60 * 1000L;
    private static final String RADIO_GROUP_STATE = "radiogroupstate";
    private static final String JOB_QUERY_LOG = "QUERY_LOG";
    private static final String JOB_DELETE_LOG = "DELETE_LOG";
    private static final String REFRESH = "refresh";

    /**
     * Parallel to LOGENUMS, with 17 entries each: KEYS.get(i) is the checkbox field for
     * LOGENUMS.get(i). Reordering one list without the other pairs checkboxes with the wrong log
     * type.
     */
    private static final List<String> KEYS = Arrays.asList("copy_execution", "exec_log", "copy_taskstage",
            "evt_que", "log_relation", "apic_log", "ts_log", "attach_log", "attachment", "data_received",
            "data_published", "job_inst", "biz_execution", "biz_trace", "sf_proc_inst", "sf_proc_log",
            "dbc_table_copy_log");

    private static final List<LogEnum> LOGENUMS = Arrays.asList(LogEnum.COPYEXECUTION, LogEnum.COPYEXECLOG,
            LogEnum.COPYTASKSTAGE, LogEnum.CONEVTQUE, LogEnum.BILLLOGRELATION, LogEnum.APICLOG, LogEnum.DATATSLOG,
            LogEnum.ATTACHLOG, LogEnum.ATTACHMENT, LogEnum.MQRECEIVED, LogEnum.MQPUBLISHED, LogEnum.JOBINST,
            LogEnum.BIZEXECUTION, LogEnum.BIZTRACE, LogEnum.SFPROCINST, LogEnum.SFPROCLOG, LogEnum.TABLECOPYLOG);

    /**
     * Holds the last result of JobEngine.getJobsWithOwnerId. deleteLog, queryLog and
     * deleteLogJobIsExist overwrite it, and the refresh branch reads jobs.get(0) right after
     * deleteLogJobIsExist has filled it.
     */
    private List<JobInfo> jobs = null;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows who ran the last cleanup and when it started, once the form data is bound.
        bindLastRecord();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { "checkboxall", "definerange", "sevenbefore", "threebefore", "todaybefore",
                "daterange", "success", "all_state" });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (LOG_RECORD.equals(args.getOperateKey())) {
            FormOpener.openExistedBillList(this, "isc_clear_record", null);
        } else if (RESET.equals(args.getOperateKey())) {
            // Reset clears the cached count and the label of each of the 17 log types and hides
            // the custom date range. beforeDoOperation already cancels reset while a delete job
            // exists.
            for (int i = 0; i < KEYS.size(); i++) {
                getPageCache().remove(LOGENUMS.get(i).getMasterTable());
                Label logtypeLabel = getView().getControl(LOGENUMS.get(i).getMasterTable());
                logtypeLabel.setText(null);
            }
            getView().setVisible(false, new String[] { "daterange" });
        } else if (LOG_DEL.equals(args.getOperateKey())) {
            // Only the permission check runs here; the deletion itself starts in confirmCallBack,
            // and only after the user answers Yes.
            UserPermissionUtil.checkUserPermission();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LOG_DEL, this);
            getView().showConfirm(ResManager.loadKDString("清理后的日志将不可恢复，确定要清理日志吗？", "ClearLogFormPlugin_0", "isc-iscb-platform-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBacks);
        } else if (LOG_QUERY.equals(args.getOperateKey())) {
            queryLog();
        } else if (REFRESH.equals(args.getOperateKey())) {
            // deleteLogJobIsExist has just refreshed jobs, so jobs.get(0) is an existing delete
            // job for this owner.
            if (deleteLogJobIsExist()) {
                FormOpener.reopenJob(this, jobs.get(0).getId(), jobs.get(0).getTitle(), JOB_DELETE_LOG);
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前后台无清理日志任务。", "ClearLogFormPlugin_1", "isc-iscb-platform-formplugin"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getResult() == MessageBoxResult.Yes) {
            if (LOG_DEL.equals(event.getCallBackId())) {
                deleteLog();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // These action ids match the ones passed to startJob and reopenJob, so the label prefix
        // follows the kind of job that just closed.
        if (JOB_QUERY_LOG.equals(event.getActionId())) {
            refreshLable(true);
        } else if (JOB_DELETE_LOG.equals(event.getActionId())) {
            refreshLable(false);
        }
    }

    /**
     * Walks every LogEnum value, not only the 17 in LOGENUMS. A type with a cache entry shows the
     * prefix plus the cached value, so a cached "42" after a query reads "日志数 42"; a type without
     * an entry gets its label cleared.
     */
    private void refreshLable(boolean log_query) {
        Label logtypeLabel = null;
        for (LogEnum e : LogEnum.values()) {
            logtypeLabel = getView().getControl(e.getMasterTable());
            String text = log_query ? ResManager.loadKDString("日志数 ", "ClearLogFormPlugin_2", "isc-iscb-platform-formplugin") : ResManager.loadKDString("已清理 ","ClearLogFormPlugin_3", "isc-iscb-platform-formplugin");
            if (getPageCache().get(e.getMasterTable()) != null) {
                logtypeLabel.setText(text + D.s(getPageCache().get(e.getMasterTable())));
            } else {
                logtypeLabel.setText(null);
            }
        }
    }

    private void deleteLog() {
        // Resets totalNum to "0" before the job is built; DeleteLogJob receives this same page
        // cache.
        getPageCache().put("totalNum", "0");
        DeleteLogJob job = (DeleteLogJob) createJob(true);
        // The owner id of the freshly built job is used to look up running jobs. If any exist, the
        // new job is discarded and the first existing one is reopened.
        jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
        if (jobs.isEmpty()) {
            FormOpener.startJob(this, job, JOB_DELETE_LOG);
        } else {
            getView().showTipNotification(ResManager.loadKDString("清理日志任务正在进行，如需发起新任务请先撤销正在运行的任务。", 
                "ClearLogFormPlugin_4", "isc-iscb-platform-formplugin"), 1000);
            FormOpener.reopenJob(this, jobs.get(0).getId(), jobs.get(0).getTitle(), JOB_DELETE_LOG);
        }
    }

    private void queryLog() {
        QueryLogJob job = (QueryLogJob) createJob(false);
        jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
        if (jobs.isEmpty()) {
            FormOpener.startJob(this, job, JOB_QUERY_LOG);
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), JOB_QUERY_LOG);
        }
    }

    /**
     * Returns the user's localized name, or null when there is none. String.format then prints
     * "null" inside the job title.
     */
    private String getCurrentUserName() {
        DynamicObject user = UserServiceHelper.getCurrentUser("name");
        if (user.getLocaleString("name") != null) {
            return user.getLocaleString("name").getLocaleValue();
        }
        return null;
    }

    /**
     * Building a job has a side effect: getClearLogMap calls getCheckField, which rewrites the
     * per-type cache entries. deleteLogJobIsExist therefore also reseeds the cache. Titles take
     * the form "清理日志_<name>_<current millis>".
     */
    private Job createJob(boolean isDelete) {
        Map<String, Object> map = getClearLogMap();
        if (isDelete) {
            return new DeleteLogJob(Json.toString(map), String.format(ResManager.loadKDString("清理日志_%1$s_%2$s", 
                "ClearLogFormPlugin_11", "isc-iscb-platform-formplugin"), getCurrentUserName(), System.currentTimeMillis()),
             getPageCache());
        } else {
            return new QueryLogJob(Json.toString(map), String.format(ResManager.loadKDString("检测日志_%1$s_%2$s", 
                "ClearLogFormPlugin_12", "isc-iscb-platform-formplugin"), getCurrentUserName(), System.currentTimeMillis()), getPageCache());
        }
    }

    private boolean deleteLogJobIsExist() {
        DeleteLogJob job = (DeleteLogJob) createJob(true);
        jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
        return !jobs.isEmpty();
    }

    /**
     * The job payload has three keys: range from checkChoose, params mapping checkbox keys to log
     * types, and isAllState.
     */
    private Map<String, Object> getClearLogMap() {
        List<Object> range = checkChoose();
        Map<String, LogEnum> fieldParams = getCheckField();
        Map<String, Object> map = new HashMap<>(3);
        map.put("range", range);
        map.put("params", fieldParams);
        map.put("isAllState", checkState());
        return map;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (LOG_QUERY.equals(operationKey) || LOG_DEL.equals(operationKey)) {
            // Radio values: 0 means nothing chosen, 1 to 3 are presets, 4 is a custom range.
            // checkChoose turns them into dates.
            int select = D.i(getModel().getValue(RADIO_GROUP_FIELD));
            switch (select) {
                case 0:
                    getView().showTipNotification(ResManager.loadKDString("日志日期范围没有选择。", "ClearLogFormPlugin_7", "isc-iscb-platform-formplugin"), 1000);
                    args.setCancel(true);
                    break;
                case 4:
                    Date startdate = D.t(getModel().getValue("daterange_startdate"));
                    Date enddate = D.t(getModel().getValue("daterange_enddate"));
                    // Both custom ends are required. The return skips the log-type check because
                    // the operation is already cancelled.
                    if (startdate == null || enddate == null) {
                        getView().showTipNotification(ResManager.loadKDString("自定义的开始日期、结束日期没有选择。", 
                            "ClearLogFormPlugin_8", "isc-iscb-platform-formplugin"), 1000);
                        args.setCancel(true);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Despite its name, isChooseLogType returns true when no log type is ticked, which is
            // the case that cancels the operation.
            if (isChooseLogType()) {
                getView().showTipNotification(ResManager.loadKDString("日志类型没有选择。", "ClearLogFormPlugin_9", "isc-iscb-platform-formplugin"), 1000);
                args.setCancel(true);
            }
        } else if (RESET.equals(operationKey) && deleteLogJobIsExist()) {
            getView().showTipNotification(ResManager.loadKDString("清理日志任务正在进行，请先撤销正在运行的任务再进行刷新。", 
                "ClearLogFormPlugin_10", "isc-iscb-platform-formplugin"), 1000);
            args.setCancel(true);
        }
    }

    private boolean isChooseLogType() {
        for (String key : KEYS) {
            // Stops at the first ticked checkbox.
            if (D.x(getModel().getValue(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        // The select-all box writes its own value into all 17 type checkboxes.
        if ("checkboxall".equals(prop)) {
            boolean checkboxall = D.x(getModel().getValue("checkboxall"));
            setValue(checkboxall);
        }
        if (RADIO_GROUP_FIELD.equals(prop)) {
            int s = D.i(getModel().getValue(RADIO_GROUP_FIELD));
            // The date-range picker is shown only for the custom choice, 4.
            getView().setVisible(s == 4, new String[] { "daterange" });
        }
        // Runs after any property change, so btn_del is re-enabled whatever field changed.
        getView().setEnable(true, new String[]{"btn_del"});
    }

    private void setValue(boolean isCheck) {
        for (String key : KEYS) {
            getModel().setValue(key, isCheck);
        }
    }

    private boolean checkState() {
        // True only when the state radio value is 2; it is sent to the job as isAllState.
        return D.i(getModel().getValue(RADIO_GROUP_STATE)) == 2;
    }

    /**
     * Returns a one-element list holding a start-of-day timestamp for presets 1 to 3, a
     * two-element [from, to] list for custom, and null for 0 or any other value.
     */
    private List<Object> checkChoose() {
        List<Object> daterange = null;
        int rgroup = D.i(getModel().getValue(RADIO_GROUP_FIELD));
        switch (rgroup) {
            case 1: {
                daterange = new ArrayList<>(1);
                // Six days back from today's midnight: on the 10th this yields the 4th at
                // 00:00:00.
                daterange.add(getBeforeDay(6));
                break;
            }
            case 2: {
                daterange = new ArrayList<>(1);
                daterange.add(getBeforeDay(2));
                break;
            }
            case 3: {
                daterange = new ArrayList<>(1);
                daterange.add(getBeforeDay(0));
                break;
            }
            case 4: {
                daterange = new ArrayList<>(2);
                Date fromDate = D.t(getModel().getValue("daterange_startdate"));
                Date toDate = D.t(getModel().getValue("daterange_enddate"));
                // The end date is widened before use so that the whole chosen day is included.
                toDate = handleEndDate(toDate);
                daterange.add(fromDate);
                daterange.add(toDate);
                break;
            }
            default:
                break;
        }
        return daterange;
    }

    /**
     * Compares toDate with today's midnight, which is obtained by formatting and reparsing the
     * current time as yyyy-MM-dd. An end of today or later is capped at the current time; an
     * earlier end moves to 23:59:59.999 of that day. Picking yesterday thus yields yesterday
     * 23:59:59.999, and picking tomorrow yields now.
     */
    private Date handleEndDate(Date toDate) {
        if (toDate == null) {
            return null;
        }
        Date currentDateTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date currentDateStart = sdf.parse(sdf.format(currentDateTime));
            if (toDate.equals(D.t(currentDateStart)) || toDate.after(D.t(currentDateStart))) {
                toDate = D.t(currentDateTime);
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(D.t(toDate));
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                toDate = D.t(calendar.getTime());
            }
        } catch (ParseException e) {
            // On a parse failure an error is shown and toDate is returned unchanged.
            FormOpener.showErrorMessage(getView(), e);
        }
        return toDate;
    }

    /**
     * For each ticked type this maps the key to its enum and seeds "0" under the type's master
     * table. Unticked types lose their cache entry, so refreshLable blanks their labels. All seeds
     * are written in one put after the loop.
     */
    private Map<String, LogEnum> getCheckField() {
        Map<String, LogEnum> params = new HashMap<>(14);
        Map<String, String> caches = new HashMap<>(14);
        for (int i = 0; i < KEYS.size(); i++) {
            if (D.x(getModel().getValue(KEYS.get(i)))) {
                params.put(KEYS.get(i), LOGENUMS.get(i));
                caches.put(LOGENUMS.get(i).getMasterTable(), "0");
            } else {
                getPageCache().remove(LOGENUMS.get(i).getMasterTable());
            }
        }
        getPageCache().put(caches);
        return params;
    }

    /**
     * Hours, minutes and seconds are zeroed, then before whole days are subtracted in
     * milliseconds. before = 0 gives today's midnight.
     */
    private Timestamp getBeforeDay(int before) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date curDate = calendar.getTime();
        return D.t(D.l(curDate) - before * ONEDAY);
    }

    /**
     * Shows the start time of the last cleanup record. The operator comes from the record's
     * foperator_id and falls back to the current user when that field is null. Nothing is shown if
     * there is no record or either label is missing.
     */
    private void bindLastRecord() {
        DataRow dr = ClearLogUtil.getRecord();
        long userId = UserServiceHelper.getCurrentUserId();
        Label startTime = getView().getControl("start_time");
        Label operator = getView().getControl("operator");
        if (dr != null && startTime != null && operator != null) {
            startTime.setText(D.s(dr.get("fstart_time")));
            if (dr.get("foperator_id") != null) {
                userId = D.l(dr.get("foperator_id"));
            }
            // Loads the bos_user record for the chosen id to display its name.
            DynamicObject dObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            String operName = D.s(dObject.get("name"));
            operator.setText(operName);
        }
    }
}
