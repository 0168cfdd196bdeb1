/*
 * Backs the list of data copy execution records and acts on the rows the user selects.
 * beforeDoOperation limits the view operations to one row and opens the view form itself;
 * afterDoOperation sends each other operation key to a helper that opens logs, traces, analysis or
 * reports, sends cancel signals, or re-runs executions. A re-run skips any record whose trigger
 * already has a running execution. Otherwise it resets the record's state and counters, saves it,
 * and then starts DataCopyTask inside a trace, optionally under a proxy context for the record's
 * creator. When the list's modifytime filter is set, its value is passed on to the forms this list
 * opens.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.export.ExecutionAnalysisReportDownload;
import kd.isc.iscb.formplugin.trace.TraceUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.PortalFilterSettingUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.trace.TraceTask;

public class DataCopyExecutionListPlugin extends AbstractListPlugin implements FilterContainerInitListener {

    /**
     * Field on an execution record that holds its trigger id; redo reads it, and isTriggerRunning
     * filters on it.
     */
    private static final String DATA_COPY_TRIGGER_ID = "data_copy_trigger_id";
    private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    /**
     * Overridden with an empty body and no super call, so the base class's setFilter logic does
     * not run for this list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    /**
     * Subscribes this plugin to the filter container "filtercontainerap" so the listener overload
     * of filterContainerInit is called; if the control is absent, nothing is registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    /**
     * Runs the base initialisation first, then hides filters through PortalFilterSettingUtil.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        PortalFilterSettingUtil.hiddenFilter(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The trace button is shown only while tracing is enabled, so the view_trace operation is
        // reachable only then.
        getView().setVisible(TraceStack.isTraceEnabled(), "btn_view_trace");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Both view operations need exactly one target row; selecting several shows a tip and
        // cancels the operation.
        if ("view".equals(operateKey) || "view_stack_trace".equals(operateKey)) {
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            if (primaryKeyValues.length > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "DataCopyExecutionListPlugin_0",
                        "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // For view, the standard operation is cancelled and the execution form is opened
            // directly, so afterDoOperation never sees this key.
            if ("view".equals(operateKey)) {
                args.setCancel(true);
                Object id = primaryKeyValues[0];
                showExecutionForm(id);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String op = e.getOperateKey();
        // Dispatches on the operation key; any key not listed here gets only the base class
        // handling.
        if ("show_logs".equals(op)) {
            showLog(e);
        } else if ("redo".equals(op)) {
            redo(e, false);
        } else if ("cancel".equals(op)) {
            cancel(e);
        } else if ("attach_logs".equals(op)) {
            showAttachLog(e);
        } else if ("view_trace".equals(op)) {
            Object selectedId = FormOpener.getSelectedId(this, e);
            if (selectedId != null) {
                TraceUtil.showTrace(this, D.l(selectedId));
            }
        } else if ("creator_redo".equals(op)) {
            redo(e, true);
        } else if ("time_analysis".equals(op)) {
            openTimeAnalysisForm(e);
        }else if ("show_tslogs".equals(op)){
            showTimeStampLog(e);
        }else if ("download_report".equals(op)){
            downReport(e);
        }else if("view_stack_trace".equals(op)) {
            // Only the first successful key is used, and it matches the job_owner of an
            // isc_job_inst record; if no such job exists, an IscBizException naming the key is
            // thrown.
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            if (successPkIds.size() > 0) {
                QFilter filter = new QFilter("job_owner", "=", successPkIds.get(0));
                DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "id", new QFilter[]{filter});
                if(dataEntity == null){
                    throw new IscBizException(String.format(ResManager.loadKDString("集成云后台任务id:%s，已经丢失。", "ProcessInstListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), successPkIds.get(0)));
                }
                Map<String, Object> params = new HashMap(1);
                // This flag is passed to the job instance view together with the job's own id, not
                // the execution id.
                params.put("view_stack_trace", Boolean.TRUE);
                FormOpener.showView(this, "isc_job_inst", dataEntity.getLong("id"), params);
            }
        }
    }

    /**
     * Opens isc_exectime_analysis in a tab with the selected execution id as the "id" parameter;
     * nothing happens without a selection.
     */
    private void openTimeAnalysisForm(AfterDoOperationEventArgs e){
        Object selectedId = FormOpener.getSelectedId(this, e);
        if(selectedId==null){
            return;
        }
        Map<String, Object> param = new HashMap<>(2);
        param.put("id", selectedId);
        FormOpener.showTabForm(this, "isc_exectime_analysis",null ,param,null);
    }

    private void downReport(AfterDoOperationEventArgs e) {
        Object id = FormOpener.getSelectedId(this, e);
        if (id != null) {
            DynamicObject executionObj = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution");
            String state= executionObj.getString("state");
            // Only executions in state F or P get a report; any other state, including null, shows
            // a tip instead.
            if(!("F".equals(state)||"P".equals(state))){
                getView().showTipNotification(ResManager.loadKDString("只支持状态为失败和部分成功的执行结果", "DataCopyExecutionListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
            }else {
                new ExecutionAnalysisReportDownload(getView(),executionObj).download();
            }
        }
    }

    private void showTimeStampLog(AfterDoOperationEventArgs e) {
        FormOpener.showList(this, "isc_data_ts_log", "task", e);
    }

    private void showAttachLog(AfterDoOperationEventArgs e) {
        FormOpener.showList(this, "isc_attachment_log", "task", e);
    }

    /**
     * Sends one cancel signal per successfully validated row, keyed by the string form of its
     * primary key.
     */
    private void cancel(AfterDoOperationEventArgs e) {
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        for (Object id : successPkIds) {
            SignalManager.sendCancelSignal(id.toString());
        }
    }

    /**
     * If the list has a modifytime filter, its value goes to the log list as
     * execution_time_filter; DataCopyExecutionLogListPlugin uses a List value as the default for
     * its created_time filter.
     */
    private void showLog(AfterDoOperationEventArgs e) {
        ControlFilters filters = ((IListView) this.getView()).getControlFilters();
        ControlFilter controlFilter = filters.getFilters().get("modifytime");
        if (controlFilter != null) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("execution_time_filter", controlFilter.getValue());
            FormOpener.showListWithParam(this, "isc_data_copy_exec_log", "data_copy_execution", e, params);
        } else {
            FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_execution", e);
        }
    }

    /**
     * Re-runs each successfully validated execution and counts how many were started and how many
     * were skipped. withContext chooses whether the task runs as the record's creator.
     */
    private void redo(AfterDoOperationEventArgs e, boolean withContext) {
        int success = 0, ommitted = 0;
        for (Object id : e.getOperationResult().getSuccessPkIds()) {
            DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
            // A trigger with a running execution is skipped so that a second run is not started
            // for it; the skipped row is counted as omitted.
            if (isTriggerRunning(execution.getLong(DATA_COPY_TRIGGER_ID))) {
                ommitted++;
                continue;
            }
            retry(execution, withContext);
            success++;
        }
        showResult(success, ommitted);
    }

    /**
     * Builds one notification from the two counts. For example, 3 started and 1 skipped produce
     * both segments and then the refresh hint. When both counts are 0 the builder stays empty and
     * nothing is shown. The message stays up for 5000 ms.
     */
    private void showResult(int success, int ommitted) {
        StringBuilder sb = new StringBuilder();
        if (success > 0) {
            sb.append(ResManager.loadKDString("重试成功：", "DataCopyExecutionListPlugin_1", "isc-iscb-platform-formplugin",
                    new Object[0])).append(success).append(ResManager.loadKDString("个。",
                    "DataCopyExecutionListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        }
        if (ommitted > 0) {
            sb.append(ResManager.loadKDString("忽略：", "DataCopyExecutionListPlugin_3", "isc-iscb-platform-formplugin",
                    new Object[0])).append(ommitted).append(ResManager.loadKDString("个。忽略原因：方案有任务正在运行；",
                    "DataCopyExecutionListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        }
        if (sb.length() > 0) {
            sb.append(ResManager.loadKDString("请刷新列表查看进度。", "DataCopyExecutionListPlugin_5",
                    "isc-iscb-platform-formplugin", new Object[0]));
            this.getView().showSuccessNotification(sb.toString(), Integer.valueOf(5000));
        }
    }

    private void retry(DynamicObject execution, boolean withContext) {
        // Puts the record into state C with all three counters at -1 and saves it through the save
        // operation. This happens before the task starts, so the reset values are stored first.
        execution.set("state", "C");
        execution.set("total_count", Integer.valueOf(-1));
        execution.set("success_count", Integer.valueOf(-1));
        execution.set("failed_count", Integer.valueOf(-1));
        OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION, new DynamicObject[]{execution}, OperateOption.create());
        if (withContext)
            innerRetryWithContext(execution);
        else
            innerRetry(execution);
    }

    /**
     * Temporarily replaces the request context with a proxy context for the record's creator. The
     * finally block restores the original context even if starting the task throws.
     */
    private void innerRetryWithContext(DynamicObject execution) {
        RequestContext currentContext = RequestContext.get();
        try {
            RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(currentContext, execution.getDynamicObject("creator").getPkValue().toString()));
            innerRetry(execution);
        } finally {
            RequestContextCreator.restoreForMQ(currentContext);
        }
    }

    private void innerRetry(final DynamicObject execution) {
        // Starts the copy task inside TraceStack.trace as Caller.Front, using a trace id derived
        // from the execution id, so the run can be followed with view_trace.
        TraceStack.trace(Caller.Front, TraceStack.getTraceId(D.l(execution.get("id"))), new TraceTask() {
            @Override
            public void run() {
                DataCopyTask.start(execution, false);
            }
        });
    }

    /**
     * Returns true when at least one execution of the trigger is in state R and has a null
     * source_data (as read by D.s). For example, two running rows where only one has source_data
     * set give count 1, which returns true. Running rows that all have source_data give false.
     */
    public static boolean isTriggerRunning(long triggerId) {
        QFilter qFilter = new QFilter(DATA_COPY_TRIGGER_ID, "=", triggerId).and("state", "in", new String[]{"R"});
        DynamicObjectCollection executions = QueryServiceHelper.query(ISC_DATA_COPY_EXECUTION, "state, source_data", new QFilter[]{qFilter});
        int count = 0;
        for (DynamicObject e : executions) {
            if (D.s(e.get("source_data")) == null) {
                count++;
            }
        }
        return (count > 0);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Clicking the number link cancels the default handling and opens the execution form,
        // carrying the modifytime filter like the view operation.
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            ListSelectedRow selectedRowInfo = ((BillList)args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
            Object id = selectedRowInfo.getPrimaryKeyValue();
            showExecutionForm(id);
        }else if("host".equals(fieldName)){
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            long id =D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            // Reads the row's host field and opens the server instance list filtered to the
            // instance_id that equals that host.
            DynamicObject instance_id = BusinessDataServiceHelper.loadSingle(ISC_DATA_COPY_EXECUTION, "host", new QFilter[]{new QFilter("id", "=", id)});
            QFilter qFilter = new QFilter("instance_id", "=", instance_id.get("host"));
            FormOpener.showList(this, "isc_server_instance", qFilter);
        }
    }

    /**
     * Opens the execution in a tab. If a modifytime filter is set, its value goes along as
     * execution_time_filter; otherwise the plain tab view opens.
     */
    private void showExecutionForm(Object id) {
        ControlFilters filters = ((IListView) getView()).getControlFilters();
        ControlFilter controlFilter = filters.getFilters().get("modifytime");
        if (controlFilter != null) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("execution_time_filter", controlFilter.getValue());
            FormOpener.showTabViewWithParams(this, ISC_DATA_COPY_EXECUTION, id, params);
        } else {
            FormOpener.showTabView(this, ISC_DATA_COPY_EXECUTION, id);
        }
    }
}
