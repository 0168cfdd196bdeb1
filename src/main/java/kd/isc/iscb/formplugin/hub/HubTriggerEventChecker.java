/*
 * Validates the comma-separated event list of an event-source trigger, rejecting any mix of
 * task-state events (OnTaskSuccess, OnTaskFailed) with row events (OnRowSuccess, OnRowFailed). The
 * two public checkActions overloads share one rule chain: resolve the metadata by meta_id,
 * continue only for event-source types, then split the list and test it. One overload reports a
 * failure by showing a message and cancelling the pending operation; the other records it as an
 * error in a CheckResult under the caller's key.
 */
package kd.isc.iscb.formplugin.hub;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.isc.iscb.formplugin.sf.CheckResult;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ischub.triggerInfo.TriggerUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成平台任务状态的的事件处理检查
 *
 */
public class HubTriggerEventChecker {

    public static void checkActions(IFormView view, BeforeDoOperationEventArgs evt, long meta_id, Object eventList) {
        // Skips work when another handler has already cancelled the operation, and when meta_id is
        // zero or negative so no metadata lookup is made.
        if (!evt.isCancel() && meta_id > 0 && TriggerUtil.isEventSrcType(MetaDataSchema.get(meta_id))) {
            if (!areEventsValid(eventList)) {
                view.showMessage(ResManager.loadKDString("事件源类型不支持同时监听任务状态和单据状态，请在二者中挑选其中一类", "HubTriggerEventChecker_0", "isc-iscb-platform-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    public static void checkActions(CheckResult checkResult, long meta_id, Object eventList, String resultKey) {
        if (meta_id > 0 && TriggerUtil.isEventSrcType(MetaDataSchema.get(meta_id))) {
            if (!areEventsValid(eventList)) {
                // Only records the error and does not stop anything itself; the caller decides
                // what to do with the collected CheckResult.
                checkResult.addErrorInfo(resultKey, ResManager.loadKDString("事件源类型不支持同时监听任务状态和单据状态，请在二者中挑选其中一类", "HubTriggerEventChecker_0", "isc-iscb-platform-formplugin"));
            }
        }
    }

    private static boolean areEventsValid(Object eventList) {
        String eventStr = D.s(eventList);
        if (eventStr != null) {
            // Example: "OnTaskSuccess,,OnRowFailed" splits into three parts, the empty middle one
            // is dropped, and the set {OnTaskSuccess, OnRowFailed} later fails the rule.
            String[] events = eventStr.split(",");
            Set<String> actionSet = new HashSet<>(events.length);
            for (String event : events) {
                if (!StringUtil.isEmpty(event))
                    actionSet.add(event);
            }
            return isActionSetValid(actionSet);
        }
        // A null event string means nothing is being listened to, so it counts as valid.
        return true;
    }

    // 任务状态事件与单据状态事件不能同时监听
    private static boolean isActionSetValid(Set<String> actionSet) {
        if (actionSet.contains("OnTaskSuccess")) {
            return notContainsRowAction(actionSet);
        } else if (actionSet.contains("OnTaskFailed")) {
            return notContainsRowAction(actionSet);
        }
        return true;
    }

    private static boolean notContainsRowAction(Set<String> actionSet) {
        return !actionSet.contains("OnRowSuccess") && !actionSet.contains("OnRowFailed");
    }

}
