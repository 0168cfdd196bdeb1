/*
 * Handles two operations on a list of data-comparison detail rows. "view_det" opens the selected
 * row in a modal viewer. "datasyn" compensates the chosen rows, and beforeDoOperation caps that
 * selection at 100 rows. Compensation keeps the rows whose state is set but not "S", finds their
 * execution and comparison schema, and resolves a primary key. It then calls CompensateUtil,
 * reports the success count, and adds that count to the execution's "execute_count".
 */
package kd.isc.iscb.formplugin.comp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompDetListPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        if (operationKey.equalsIgnoreCase("view_det")) {
            // When no selected id is found, nothing opens.
            Object pk = FormOpener.getSelectedId(this, args);
            if (pk != null) {
                Map<String, Object> param = new HashMap<>();
                param.put("showType", ShowType.Modal);
                param.put("pk", pk);
                FormOpener.showForm(this, "isc_data_comp_view",
                        ResManager.loadKDString("数据对比查看", "DataCompDetListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), param,
                        null);
            }
        } else if (operationKey.equalsIgnoreCase("datasyn")) {
            this.dataSyn(args);
            // Refreshes the list after every compensation attempt, including an early return.
            this.getView().updateView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        ListSelectedRowCollection dataCollection = evt.getListSelectedData();
        if (evt.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) evt.getSource();
            // The cap applies only to "datasyn"; selecting 101 rows cancels the operation with a
            // tip.
            if ("datasyn".equals(operate.getOperateKey()) && dataCollection.size() > 100) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("单次最多补偿100行。", "DataCompDetListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    private void dataSyn(AfterDoOperationEventArgs args) {
        // Only the ids the operation reported as successful are compensated.
        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
        QFilter filter = new QFilter("id", "in", pkIds);
        DynamicObjectCollection objects = QueryServiceHelper.query("isc_data_comp_exe_det", "compensate_state,src_pk,data_comp_exe",
                new QFilter[] {filter});
        List<Object> list = new ArrayList<>();
        String data_comp_exe = "";
        // An empty query result ends the method silently, with no notification.
        if (!objects.isEmpty()) {
            for (DynamicObject dyo : objects) {
                String compensate_state = dyo.getString("compensate_state");
                // Rows with an empty state or state "S" are skipped. The execution id is taken
                // from the last qualifying row, so every row is treated as part of that one
                // execution.
                if (!StringUtil.isEmpty(compensate_state) && !"S".equals(compensate_state)) {
                    String src_pk = D.s(dyo.get("src_pk"));
                    list.add(src_pk);
                    data_comp_exe = dyo.getString("data_comp_exe");
                }
            }
            // An empty value here means no row qualified.
            if (StringUtil.isEmpty(data_comp_exe)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择数据不能补偿或已补偿成功，不进行补偿。", "DataCompDetListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            DynamicObject dataCompExe = BusinessDataServiceHelper.loadSingle("isc_data_comp_exe", "data_comp,execute_count",
                    new QFilter[] {new QFilter("id", "=", D.l(data_comp_exe))});
            try {
                DynamicObject data_comp = (DynamicObject)dataCompExe.get("data_comp");
                DynamicObject comp = DataCompSchema.get(D.l(data_comp.getPkValue()));
                Object trigger = comp.get("trigger");
                Object dataCopyTrigger = comp.get("data_copy_trigger");
                DynamicObject schema  = null;
                String primaryKey;
                // The schema is chosen in this order: the data copy trigger, then the trigger,
                // then the plain data copy. Each source has its own way to derive the primary key.
                if (dataCopyTrigger != null) {
                    schema = DataCopyTrigger.get(D.l(comp.get("data_copy_trigger_id")));
                    primaryKey = CompensateUtil.getPrimaryKeyByTriggerSchema(schema);
                } else if (trigger != null) {
                    schema = DataCopySchema.get(D.l(comp.get("trigger_id")));
                    primaryKey = CompensateUtil.getPrimaryKey(schema);
                } else {
                    schema = DataCopySchema.get(D.l(comp.get("data_copy_id")));
                    primaryKey = CompensateUtil.getPrimaryKey(schema);
                }
                // A missing primary key throws; the catch below turns that into an error
                // notification and a log entry.
                if (primaryKey == null) {
                    String tips = ResManager.loadKDString("执行补偿时没有获取到源对象的主键字段，（需要利用主键字段过滤源单数据），请检查集成对象的属性是否同步了主键字段。", "DataCompDetListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]);
                    throw new IscBizException(tips);
                }
                // If 10 rows are sent and 10 succeed, it shows success. If 7 succeed, the tip
                // reports 7 succeeded and 3 failed. If more than 10 are reported, it shows an
                // exception tip.
                int sucCount = CompensateUtil.executeDataCompst(data_comp_exe, primaryKey, list, schema);
                if (sucCount == list.size()) {
                    this.getView().showSuccessNotification(
                            String.format(ResManager.loadKDString("补偿完成,成功补偿：%s 行。", "DataCompDetListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), sucCount));
                } else if(sucCount > list.size()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("补偿过程发生异常。", "DataCompDetListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                }else {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("补偿存在失败，成功行数：%1$s ,失败行数：%2$s。", "DataCompDetListPlugin_10", "isc-iscb-platform-formplugin", new Object[0]),
                            sucCount, list.size() - sucCount));
                }
                // The stored count is read as text, converted to a long, increased by the
                // successes, and saved.
                dataCompExe.set("execute_count", D.l(dataCompExe.getString("execute_count")) + sucCount);
                SaveServiceHelper.update(dataCompExe);
            } catch (Exception error) {
                this.getView().showErrorNotification(ResManager.loadKDString("补偿发生异常。", "DataCompDetListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
                // The error is logged against the execution record's primary key.
                CompensateUtil.saveErrorLog(error, dataCompExe.getPkValue());
            }
        }
    }
}
