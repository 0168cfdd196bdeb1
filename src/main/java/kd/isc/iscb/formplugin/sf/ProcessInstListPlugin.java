/*
 * List page for service-flow process instances (entity isc_sf_proc_inst). Hyperlinks on the number
 * column open the process diagram, and hyperlinks on the server-instance column open the matching
 * isc_server_instance list. Toolbar operations are first checked in beforeDoOperation, which can
 * cancel a download because too many rows or more than one flow are selected, or cancel a
 * stack-trace request that selects more than one row. afterDoOperation then acts on the operation
 * key: it resumes or terminates instances, opens log, trace, variable and job views, or starts
 * downloads. Any exception there is caught and shown through FormOpener.showErrorMessage.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.isc.iscb.formplugin.export.ProcInstTxtDownload;
import kd.isc.iscb.formplugin.export.ProcInstXlsDownload;
import kd.isc.iscb.formplugin.trace.TraceUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.PortalFilterSettingUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ProcessInstListPlugin extends AbstractListPlugin implements Const, FilterContainerInitListener {

    /**
     * Overrides setFilter with an empty body and no super call, so this plugin adds no list filter
     * conditions.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // The page may lack the filter container; in that case no init listener is registered.
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The base setup runs first, then PortalFilterSettingUtil.hiddenFilter hides filter fields
        // on the same args.
        PortalFilterSettingUtil.hiddenFilter(args);
    }

    /**
     * Required by FilterContainerInitListener but does nothing; all filter setup is done in the
     * FilterContainerInitArgs overload above.
     */
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("number".equalsIgnoreCase(fieldName)) {
            // Cancelling replaces the default hyperlink navigation with the custom one below; the
            // same is done for the server-instance link.
            args.setCancel(true);
            BillList billList = (BillList)(args.getHyperLinkClickEvent().getSource());
            long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            // A row whose key does not give a positive id opens nothing.
            if (id > 0) {
                Util.openProcessDiagram(this, id, null);
            }
        } else if ("server_instance".equals(fieldName)) {
            args.setCancel(true);
            BillList billList = (BillList)(args.getHyperLinkClickEvent().getSource());
            long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            // Reads only the server_instance field of the clicked process instance; despite its
            // name, the variable holds the whole loaded row.
            DynamicObject instance_id =
                BusinessDataServiceHelper.loadSingle("isc_sf_proc_inst",
                    "server_instance", new QFilter[] {new QFilter("id", "=", id)});
            QFilter qFilter =
                new QFilter("instance_id", "=", instance_id.get("server_instance"));
            // Opens the server-instance list filtered to entries whose instance_id equals that
            // field value.
            FormOpener.showList(this, "isc_server_instance", qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The trace button is shown only while TraceStack reports tracing enabled, so view_trace
        // is unreachable from the toolbar otherwise.
        this.getView().setVisible(TraceStack.isTraceEnabled(), "btn_view_trace");
    }

    private void showLog(AfterDoOperationEventArgs e) {
        ControlFilters filters = (((IListView)this.getView()).getControlFilters());
        // Looks up the list's current filter on the created_time field, if the user set one.
        ControlFilter controlFilter = filters.getFilters().get("created_time");
        if (controlFilter != null) {
            // 时间过滤器和 proc_inst 字段过滤任务日志
            Map<String, Object> params = new HashMap<>(1);
            // 将时间条件传到 isc_sf_proc_log 的过滤条件上
            params.put("sf_proc_inst_time_filter", controlFilter.getValue());
            FormOpener.showListWithParam(this, "isc_sf_proc_log", "proc_inst", e, params);
        } else {
            FormOpener.showList(this, "isc_sf_proc_log", "proc_inst", e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // One try covers every branch, so a failed lookup, download or resume becomes an error
        // message rather than an exception thrown out of the event.
        try {
            String operateKey = args.getOperateKey();
            if ("show_log".equals(operateKey)) {
                showLog(args);
            } else if ("view_trace".equals(operateKey)) {
                Object selectedId = FormOpener.getSelectedId(this, args);
                if (selectedId != null) {
                    TraceUtil.showTrace(this, D.l(selectedId));
                }
            } else if ("retry".equals(operateKey)) {
                // Only ids for which the retry operation succeeded are resumed; rows that failed
                // the operation are skipped.
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                for (Object id : successPkIds) {
                    ProcessTraceUtil.resume(D.l(id));
                }
            } else if ("view_diagram".equals(operateKey)) {
                // view_diagram acts only on a selection that gives a positive id.
                long id = D.l(FormOpener.getSelectedId(this, args));
                if (id > 0) {
                    Util.openProcessDiagram(this, id, null);
                }
            } else if ("terminate".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                for (Object id : successPkIds) {
                    ProcessTraceUtil.terminate(D.l(id));
                }

            } else if ("show_var".equals(operateKey)) {
                Object id = FormOpener.getSelectedId(this, args);
                if (id != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("proc_inst_id", id);
                    FormOpener.showForm(this, "isc_sf_var_list",
                        ResManager.loadKDString("变量列表", "ProcessInstListPlugin_0",
                            "isc-iscb-platform-formplugin"),
                        params, null);
                }

            } else if ("creator_retry".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                creatorRetry(successPkIds);
            } else if ("download_var".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // Both direct downloads build the file from the successful ids and open the
                // resulting URL; beforeDoOperation has already capped the row count.
                this.getView().openUrl(new ProcInstXlsDownload(successPkIds).download());
            } else if ("download_zip".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                this.getView().openUrl(new ProcInstTxtDownload(successPkIds).download());
            } else if ("download_vars_txt".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                Map<String, Object> params = new HashMap<>();
                params.put("proc_inst_id", successPkIds);
                params.put("type", "txt");
                // Both variable downloads open the isc_sf_vars_down form with the id list and a
                // "type" of "txt" or "xls".
                FormOpener.showForm(this, "isc_sf_vars_down", "", params, "");
            } else if ("download_vars_xls".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                Map<String, Object> params = new HashMap<>();
                params.put("proc_inst_id", successPkIds);
                params.put("type", "xls");
                FormOpener.showForm(this, "isc_sf_vars_down", "", params, "");
            } else if ("retry_interrupted".equals(operateKey)) {
                retryInterrupted(args);
            } else if ("view_stack_trace".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // Only the first id is used; beforeDoOperation rejects more than one row, and an
                // empty selection does nothing.
                if (successPkIds.size() > 0) {
                    // 根据数据获取任务id
                    QFilter filter = new QFilter("job_owner", "=", successPkIds.get(0));
                    // Finds the background job whose job_owner is this process instance and loads
                    // only its id.
                    DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "id", new QFilter[] {filter});
                    if (dataEntity == null) {
                        // A missing job is reported as an IscBizException, which the surrounding
                        // catch turns into an error message.
                        throw new IscBizException(String.format( ResManager.loadKDString("集成云后台任务id:%s，已经丢失。", "ProcessInstListPlugin_5", "isc-iscb-platform-formplugin"),successPkIds.get(0)));
                    }
                    Map<String, Object> params = new HashMap<>(1);
                    // Flag sent to the isc_job_inst view when it is opened for this job.
                    params.put("view_stack_trace", Boolean.TRUE);
                    FormOpener.showView(this, "isc_job_inst", dataEntity.getLong("id"), params);
                }
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void retryInterrupted(AfterDoOperationEventArgs args) {
        long procInstId = D.l(FormOpener.getSelectedId(this, args));
        // No usable selection gives 0, and the method ends silently.
        if (procInstId == 0L) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "state,modified_time,number,id,flow_id");
        // Only instances in state "Running" or "Interrupted" may be retried this way.
        if (!"Running".equals(obj.getString("state"))
                && !"Interrupted".equals(obj.getString("state"))) {
            getView()
                .showMessage(ResManager.loadKDString("中断重试只支持执行中和中断的任务。",
                    "ProcessInstListPlugin_1", "isc-iscb-platform-formplugin"));
            return;
        } else if (System.currentTimeMillis() - D.l(obj.getDate("modified_time")) < 10 * 60 * 1000) {
            getView()
                .showMessage(ResManager.loadKDString(
                    "任务在最近10分钟内执行过，暂不支持中断重试。", "ProcessInstListPlugin_2",
                    "isc-iscb-platform-formplugin"));
            return;
        } else {
            ProcessTraceUtil.resume(procInstId);
            getView()
                .showSuccessNotification(ResManager.loadKDString(
                    "已启动重试，请稍后刷新列表查看流程状态。", "ProcessInstListPlugin_3",
                    "isc-iscb-platform-formplugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The two direct downloads are limited only by row count.
        if ("download_var".equals(operateKey) || "download_zip".equals(operateKey)) {
            if (isMoreThanMaxLists(args)) {
                args.setCancel(true);
            }
        } else if ("download_vars_txt".equals(operateKey) || "download_vars_xls".equals(operateKey)) {
            // Both checks run even when the first one already cancels, so the user may see two
            // messages.
            if (isMoreThanMaxLists(args)) {
                args.setCancel(true);
            }
            if (isHasMultiVersion(args)) {
                args.setCancel(true);
            }
        } else if ("view_stack_trace".equals(operateKey)){
            // 校验只能选择一行
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            // Only more than one row is rejected here; an empty selection passes and is handled by
            // the size check in afterDoOperation.
            if (primaryKeyValues.length > 1) {
                getView().showMessage(ResManager.loadKDString("只能选择一行。", "DataCopyExecutionListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    public boolean isHasMultiVersion(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        Object[] primaryKeyValues = selectedData.getPrimaryKeyValues();
        // Fetches the flow_id of every selected instance so that the variable download covers a
        // single flow.
        DynamicObjectCollection insts = QueryServiceHelper.query("isc_sf_proc_inst", "flow_id",
            new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
        // 把select的结果的流程id去重
        Set<Long> set = new HashSet<>(insts.size());
        for (DynamicObject object : insts) {
            set.add(object.getLong("flow_id"));
        }
        if (set.size() > 1) {
            getView()
                .showMessage(ResManager.loadKDString("只能选择一个流程的相同版本进行下载。",
                    "ProcessInstListPlugin_4", "isc-iscb-platform-formplugin"));
            return true;
        }
        return false;
    }

    public boolean isMoreThanMaxLists(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        // A null selection is never treated as too large.
        if (selectedData != null) {

            // 改变系统参数配置就可以改变最大导出数
            int max = D.i(System.getProperty("isc.allow.max.export", "500"));
            // 最大不小于1
            max = Math.max(max, 1);

            // With the default of 500, selecting 501 rows shows the message and returns true,
            // which the caller turns into a cancel.
            if (selectedData.size() > max) {
                getView()
                    .showMessage(String.format(ResManager.loadKDString("最大支持%s行的导出。",
                        "ProcessInstListPlugin_6", "isc-iscb-platform-formplugin"), max));
                return true;
            }
        }
        return false;
    }

    private void creatorRetry(List<Object> successPkIds) {
        for (Object id : successPkIds) {
            // The caller's context is captured on each pass so it can be restored after that
            // instance is handled.
            RequestContext currentContext = RequestContext.get();
            try {
                DynamicObject obj =
                    BusinessDataServiceHelper.loadSingle(id.toString(), "isc_sf_proc_inst",
                        "creator");
                // Switches the request context to one built by ProxyUserUtil for the instance's
                // creator, so the resume runs in that creator's context.
                RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(
                    currentContext, obj.getDynamicObject("creator").getPkValue().toString()));
                ProcessTraceUtil.resume(D.l(id));
            } finally {
                // Restoring in finally puts the original context back even when loading or
                // resuming throws; otherwise later instances and the rest of the request would
                // keep the creator's context.
                RequestContextCreator.restoreForMQ(currentContext);
            }
        }
    }

}
