/*
 * Static helpers for trigger forms. Two of them open a bill list of the triggers linked to one
 * trigger through next_tasks. The rest form a two-step flow that enables disabled message
 * subscriber queues used by selected triggers. enableSubscriberQueue stores the disabled queue ids
 * in the page cache under "enable_subscriber_queue" and shows a yes/no confirm with a callback id
 * of the same name. confirmEnableQueue reads those ids back from the cache, so it relies on that
 * earlier step.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TriggerPluginUtil {

    /**
     * Upstream triggers are those whose next_tasks rows point at id. A matching list is opened,
     * otherwise a tip shows for 1500 ms; a null id does nothing.
     */
    public static void showUpstreamTrigger(AbstractFormPlugin form, Object id){

        if (id != null) {
            QFilter qFilter = new QFilter("next_tasks.next_task", "=", id);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_data_copy_trigger",
                    "id", qFilter.toArray());
            List<Long> triggerIdList = new ArrayList<>(dynamicObjects.size());

            for (DynamicObject dynamicObject : dynamicObjects) {
                triggerIdList.add(D.l(dynamicObject.get("id")));
            }
            if (triggerIdList.size() > 0) {
                QFilter filter = new QFilter("id", "in", triggerIdList);
                FormOpener.openBillList(form, "isc_data_copy_trigger", Collections.singletonList(filter));
            } else {
                form.getView().showTipNotification(ResManager.loadKDString("该启动方案无上游启动方案。", "TriggerPluginUtil_0", "isc-iscb-platform-formplugin"), 1500);
            }
        }
    }

    /**
     * Downstream triggers are read from this trigger's own next_tasks rows; rows without a next
     * task come back as 0 and are dropped.
     */
    public static void showDownstreamTrigger(AbstractFormPlugin form, Object id){

        if (id != null) {
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObjectCollection nextTasks = QueryServiceHelper.query("isc_data_copy_trigger",
                    "next_tasks.next_task_id", qFilter.toArray());
            List<Long> triggerIdList = new ArrayList<>(nextTasks.size());

            for (DynamicObject nextTask : nextTasks) {
                long nextid = D.l(nextTask.get("next_tasks.next_task_id"));
                if (nextid != 0L) {
                    triggerIdList.add(nextid);
                }
            }

            if (triggerIdList != null && triggerIdList.size() > 0) {
                QFilter filter = new QFilter("id", "in", triggerIdList);
                FormOpener.openBillList(form, "isc_data_copy_trigger", Collections.singletonList(filter));

            } else {
                form.getView().showTipNotification(ResManager.loadKDString("该启动方案无下游启动方案。", "TriggerPluginUtil_1", "isc-iscb-platform-formplugin"), 1500);
            }

        }
    }

    public static void enableSubscriberQueue(AbstractFormPlugin form, DynamicObject[] triggers){

        List<String> numbers = new ArrayList<>(10);
        Set<Long> ids = new HashSet<>(10);

        // 校验如果有未启用的队列，提示是否一并启用
        for (DynamicObject trigger : triggers) {
            // Triggers with no subscriber queue have id 0 and are ignored.
            long queueId = trigger.getLong("subscriber_queue_id");
            if (queueId != 0) {
                ids.add(queueId);
            }
        }

        // 获取未启用的队列
        QFilter qFilter = new QFilter("id", "in", ids).and("enable", "=", "0");
        // Keeps only queues whose enable flag is "0". The ids set is then reused to hold just
        // those disabled ids.
        DynamicObjectCollection subscribers = QueryServiceHelper.query("isc_mq_subscriber", "id,number", new QFilter[]{qFilter});
        ids.clear();
        for (DynamicObject subscriber : subscribers) {
            numbers.add(subscriber.getString("number"));
            ids.add(subscriber.getLong("id"));
        }

        showEnableConfirm(form, numbers, ids);
    }

    private static void showEnableConfirm(AbstractFormPlugin form, List<String> numbers, Set<Long> ids){

        // When every referenced queue is already enabled, no cache entry is written and no confirm
        // appears.
        if(ids.size() != 0 ) {
            form.getView().getPageCache().put("enable_subscriber_queue", Json.toString(ids));
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("enable_subscriber_queue", form);
            String mes = String.format(ResManager.loadKDString("检查有消息驱动启动方案的订阅主题未启用，编码为【%s】，是否同时启用？",
                    "TriggerPluginUtil_2", "isc-iscb-platform-formplugin"), String.join(",", numbers));
            form.getView().showConfirm(mes, MessageBoxOptions.YesNo, callBackListener);
        }
    }

    public static void confirmEnableQueue(AbstractFormPlugin form) {

        // The cached JSON list is read back and each element is converted with D.l before use.
        List<Object> ids = (ArrayList) Json.toObject(form.getView().getPageCache().get("enable_subscriber_queue"));
        List<Long> queueIds = new ArrayList<>(6);

        for (Object id : ids) {
            queueIds.add(D.l(id));
        }

        // Enables all cached queues in one operation. A failure shows the operation result and
        // skips the success notification.
        OperationResult result = OperationServiceHelper.executeOperate("enable", "isc_mq_subscriber",
                queueIds.toArray(), OperateOption.create());

        if (!result.isSuccess()) {
            form.getView().showOperationResult(result);
            return;
        }
        form.getView().showSuccessNotification(ResManager.loadKDString("已启用关联的消息订阅主题。", "TriggerPluginUtil_3", "isc-iscb-platform-formplugin"));
    }
}
