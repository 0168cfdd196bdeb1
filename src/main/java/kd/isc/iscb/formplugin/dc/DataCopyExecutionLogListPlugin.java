/*
 * Backs the list of data copy execution log entries. When it is opened from the execution list, it
 * takes that list's time filter value as the default for the created_time filter. Before an
 * operation runs, it caps how many rows can be invalidated or exported. Afterwards, it starts
 * ExecutionLogRedoJob, either as the current user or as the single creator of the parent
 * executions. It also marks failed logs invalid through direct SQL or opens export download URLs.
 * When either redo job closes, closedCallBack refreshes the list.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.export.ExecLogTxtDownload;
import kd.isc.iscb.formplugin.export.ExecLogXlsDownload;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.PortalFilterSettingUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.constant.CommonConstants;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRedoJob;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyExecutionLogListPlugin extends AbstractListPlugin implements FilterContainerInitListener {
    private static Log logger = LogFactory.getLog(DataCopyExecutionLogListPlugin.class);
    private static final String RETRY = "retry";
    private static final String CREATOR_REDO = "creator_redo";
    private static final String INVALID = "invalid";

    /**
     * Empty override without a super call, so the base setFilter logic does not run here.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    /**
     * Registers this plugin on "filtercontainerap" so the listener overload below is called when
     * the filter container initialises.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        PortalFilterSettingUtil.hiddenFilter(args);

        // Forwards the wrapped event to the listener overload so that the created_time defaults
        // are applied on this path as well.
        filterContainerInit(args.getFilterContainerInitEvent());
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object timeValue = params.get("execution_time_filter");
        // Defaults are applied only when execution_time_filter is a List; if the parameter is
        // missing or of another type, created_time keeps its normal default.
        if (timeValue instanceof List) {
            List<Object> defaultValues = (List<Object>) timeValue;
            List<FilterColumn> columnList = filterContainerInitEvent.getCommonFilterColumns();
            for (FilterColumn filterColumn : columnList) {
                String fieldName = filterColumn.getFieldName();
                if ("created_time".equals(fieldName)) {
                    filterColumn.setDefaultValues(defaultValues);
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Clicking the execution number link cancels the default handling and opens the log record
        // itself in view status on a new main tab.
        if ("data_copy_execution_number".equals(args.getFieldName())) {
            args.setCancel(true);
            Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
            FormOpener.showStatusBill(this, "isc_data_copy_exec_log", selectedId, null, OperationStatus.VIEW, ShowType.MainNewTabPage);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            int size = args.getListSelectedData().size();
            // Invalidating more than 100 rows shows a tip and cancels the operation.
            if ("invalid".equals(operate.getOperateKey()) && size > 100) {
                getView().showTipNotification(ResManager.loadKDString("不能选择超过100行。", "DataCopyExecutionLogListPlugin_0",
                        "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
            }
            if ("download_zip".equals(operate.getOperateKey()) || "download_xls".equals(operate.getOperateKey())){
                // The export row limit comes from the system property isc.allow.max.export, which
                // defaults to 500, and is raised to at least 1. For example, a value of 0 becomes
                // 1. Going over the limit throws a KDBizException.
                int max = D.i(System.getProperty("isc.allow.max.export", "500"));
                max = Math.max(max,1);
                if (size > max){
                    throw new KDBizException(String.format(ResManager.loadKDString("最大支持%s行的导出。", "DataCopyExecutionLogListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), max));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String op = e.getOperateKey();
        // When there is no operation result, nothing happens. Any exception from the branches
        // below is shown as an error message and does not propagate.
        if (e.getOperationResult() != null) {
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            try {
                if (RETRY.equals(op) && !successPkIds.isEmpty()) {
                    FormOpener.startJob(this, new ExecutionLogRedoJob(successPkIds), "redo_callback");
                } else if ("invalid".equals(op)) {
                    invalidOp(successPkIds);
                } else if (CREATOR_REDO.equals(op) && !successPkIds.isEmpty()) {
                    creatorRetry(successPkIds);
                } else if ("download_zip".equals(op)) {
                    getView().openUrl(new ExecLogTxtDownload(successPkIds).download());
                } else if ("download_xls".equals(op)) {
                    getView().openUrl(new ExecLogXlsDownload(successPkIds).download());
                }
            } catch (Exception ex) {
                FormOpener.showErrorMessage(this.getView(), ex);
            }
        }
    }

    /**
     * Re-runs the logs as their creator, but only when the parent executions share exactly one
     * creator. Otherwise a tip is shown for 2500 ms. The original request context is restored in
     * finally after the job starts.
     */
    private void creatorRetry(List<Object> successPkIds) {
        List<DataRow> list = queryCreatorId(successPkIds);
        if (list.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("选择执行日志的发起人不唯一。", "DataCopyExecutionLogListPlugin_3",
                    "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(2500));
        } else {
            RequestContext currentContext = RequestContext.get();
            try {
                RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(currentContext, D.s(list.get(0).getValue("fcreatorid"))));
                FormOpener.startJob(this, new ExecutionLogRedoJob(successPkIds), "creator_redo_callback");
            } finally {
                RequestContextCreator.restoreForMQ(currentContext);
            }
        }
    }

    /**
     * Builds one BIGINT placeholder per id; for example, 3 ids give "IN(?,?,?)". The only caller
     * runs it with a non-empty list. DISTINCT means the result has one row per distinct creator.
     */
    private List<DataRow> queryCreatorId(List<Object> ids) {
        Connection cn = TX.getConnection("ISCB", false, new String[0]);
        List<Object> values = new ArrayList<>(ids.size());
        List<Integer> types = new ArrayList<>(ids.size());
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT E.FCREATORID FROM T_ISC_DATA_COPY_EXECUTION E ");
        sql.append(" INNER JOIN T_ISC_DATA_COPY_EXEC_LOG L ON E.FID = L.FDATA_COPY_EXECUTION WHERE L.FID IN(");
        for (int i = 0; i < ids.size(); i++) {
            sql.append('?');
            if (i < ids.size() - 1) {
                sql.append(',');
            }
            values.add(ids.get(i));
            types.add(Types.BIGINT);
        }
        sql.append(')');
        return DbUtil.executeList(cn, sql.toString(), values, types);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("redo_callback".equals(e.getActionId()) || "creator_redo_callback".equals(e.getActionId())) {
            // Both redo callbacks refresh the list so that the state changes written by the job
            // become visible.
            this.getView().invokeOperation("refresh");
        }
    }

    private void invalidOp(List<Object> successPkIds){
        // Checks first whether any selected log is not in state F, fetching at most one key. If
        // any is found, a tip is shown and no log is updated.
        QFilter[] filters = QFilterUtil.builder().put("state", "!=","F")
                .put("id","in",successPkIds).build();
        List<Object> list=QueryServiceHelper.queryPrimaryKeys("isc_data_copy_exec_log", filters, null, 1);
        if(list.size()>0){
            this.getView().showTipNotification(ResManager.loadKDString("只能选择执行状态为“失败”的数据做失效处理。", "DataCopyExecutionLogListPlugin_4",
                    "isc-iscb-platform-formplugin", new Object[0]));
        }else {
            // Builds one placeholder per id after the leading timestamp placeholder; for example,
            // 2 ids give "fid in (?,?)". The extra fstate='F' condition limits the update to rows
            // that are still failed when it runs.
            StringBuilder sql=new StringBuilder("UPDATE t_isc_data_copy_exec_log SET fstate='I', fmodify_time = ? WHERE fid in (");
            for(int i=0; i<successPkIds.size(); i++){
                if(i==0){
                    sql.append('?');
                }else {
                    sql.append(",?");
                }
            }
            sql.append(") AND fstate='F'");
            // Puts the timestamp at index 0 so it binds to the fmodify_time placeholder ahead of
            // the ids, giving the parameters [date, id1, id2]. This modifies the list the caller
            // passed in.
            successPkIds.add(0,new Date());
            Object[] params = successPkIds.toArray();
            DB.update(CommonConstants.ISC_DB_ROUTE, sql.toString(), params);
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("失效成功。", "DataCopyExecutionLogListPlugin_5",
                    "isc-iscb-platform-formplugin", new Object[0]));
        }
    }
}
