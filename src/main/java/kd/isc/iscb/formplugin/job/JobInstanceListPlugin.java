/*
 * Handles job instance list operations and turns each successful one into a JobEngine call per
 * affected record. beforeDoOperation limits the stack-trace view to one selected row.
 * afterDoOperation reads the primary keys the operation reported as successful and branches on the
 * operation key; the stack-trace branch opens the instance form with a flag that
 * JobInstanceFormPlugin acts on.
 */
package kd.isc.iscb.formplugin.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

public class JobInstanceListPlugin extends AbstractListPlugin implements Const {

    // 查看堆栈信息只允许选择一行
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            String operateKey = ((Donothing) source).getOperateKey();
            if ("view_stack_trace".equals(operateKey)) {
                // Cancelling here, before the operation runs, keeps afterDoOperation from ever
                // seeing more than one row for this key.
                Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
                if (ids.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "JobInstanceListPlugin_0", "isc-iscb-platform-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        try {
            // A missing operation result is treated as no successes, so the list below is never
            // null and nothing runs.
            List<Object> successPkIds = evt.getOperationResult() != null ? evt.getOperationResult().getSuccessPkIds() : Collections.emptyList();
            // Only keys the operation marked as successful reach the engine; rows that failed the
            // operation are left untouched.
            if (!successPkIds.isEmpty() && evt.getSource() instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) evt.getSource();
                if ("retry".equals(operate.getOperateKey())) {
                    // 重试
                    boolean affected = false;
                    for (Object pk : successPkIds) {
                        // The engine is woken only if at least one job was actually reset, and
                        // only once for the whole batch, using the current time.
                        if (JobEngine.resetFailedJob(D.l(pk))) {
                            affected = true;
                        }
                    }
                    if (affected) {
                        JobEngine.notify(System.currentTimeMillis());
                    }
                } else if ("direct_exec".equals(operate.getOperateKey())) {// 直接启动
                    for (Object pk : successPkIds) {
                        long id = D.l(pk);
                        JobEngine.startImmediately(id);
                    }
                } else if ("cancel".equals(operate.getOperateKey())) {// 取消
                    for (Object pk : successPkIds) {
                        long id = D.l(pk);
                        JobEngine.cancel(id);
                    }
                } else if ("view_stack_trace".equals(operate.getOperateKey())) {// 查看堆栈信息
                    // Uses the selected row rather than the success list; beforeDoOperation has
                    // already limited the selection to one row.
                    Object selectedId = FormOpener.getSelectedId(this, evt);
                    if (selectedId != null) {
                        //仅使用本功能特有的属性进行标记
                        Map<String, Object> params = new HashMap<>(1);
                        // JobInstanceFormPlugin.afterBindData reads this flag to start capturing
                        // the stack trace of a running job.
                        params.put("view_stack_trace",Boolean.TRUE);
                        FormOpener.showView(this, "isc_job_inst", D.l(selectedId),params);
                    }
                } else if ("priority_up".equals(operate.getOperateKey())) {// 提高优先级并启动
                    for (Object pk : successPkIds) {
                        long id = D.l(pk);
                        JobEngine.priorityUpAndStartImmediately(id);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the engine calls is passed to D.e and what it returns is thrown,
            // so the failure reaches the caller.
            throw D.e(e);
        }
    }

}
