/*
 * Resolves a trigger id plus a trigger type string to a display name by loading the matching
 * record. Results are kept in a process-wide map keyed by the id's string form. getTriggerName
 * checks the map first and then lets getName pick the entity by type. On any failure it returns a
 * localized placeholder containing the id instead of throwing.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class EventUtils {

    /**
     * Static and shared by every caller. Keyed by id only, so the same id under two types shares
     * one entry. Only successful names are stored, so an id that fails is looked up again on every
     * call.
     */
    private static final Map<String, String> cacheTrigger = new ReadLockFreeMap<>();

    public static String getTriggerName(Object triggerId, String type) {
        // A null or empty id yields null without any lookup.
        if (triggerId != null && !StringUtil.isEmpty(triggerId.toString())) {
            if (cacheTrigger.containsKey(D.s(triggerId))) {
                return cacheTrigger.get(D.s(triggerId));
            }
            try {
                // Any exception from resolving the type, loading the record or reading its name
                // lands in the empty catch and falls through to the placeholder.
                EventBindingUtil.TriggerType triggerType = EventBindingUtil.TriggerType.get(type);
                String name = getName(triggerId, triggerType);
                cacheTrigger.put(triggerId.toString(), name);
                return name;
            } catch (Exception e) {
            }
            // The id fills %s; for example id 123 yields "123（方案名称不存在）".
            String msg = ResManager.loadKDString("%s（方案名称不存在）","EventUtils_2","isc-iscb-platform-formplugin",new Object[0]);
            return String.format(msg, triggerId.toString());
        }
        return null;
    }

    private static String getName(Object triggerId, EventBindingUtil.TriggerType triggerType) {
        if (EventBindingUtil.TriggerType.DataCopyTrigger == triggerType) {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger", "name");
            return trigger.getString("name");
        } else if (EventBindingUtil.TriggerType.EntityEventTrigger == triggerType) {
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_mq_bill_data_pub", "name");
            return pub.getString("name");
        } else if (EventBindingUtil.TriggerType.ServiceFlowTrigger == triggerType) {
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_service_flow", "name");
            return pub.getString("name");
        } else if (EventBindingUtil.TriggerType.APITrigger == triggerType) {
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_call_api_by_evt", "name");
            return pub.getString("name");
        } else if (EventBindingUtil.TriggerType.ServiceFlowEventWaiting == triggerType) {
            // A waiting event has no name of its own. Its flow is loaded by service_flow_id and
            // the result is "flowName:nodeTitle".
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_sf_waiting_event", "service_flow,node_title");
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(Long.valueOf(pub.getLong("service_flow_id")), "isc_service_flow", "name");
            return flow.getString("name") + ":" + pub.get("node_title");
        } else if (EventBindingUtil.TriggerType.DataFlowTrigger == triggerType) {
            DynamicObject dataFlowTrigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger", "name");
            return dataFlowTrigger.getString("name");
        } else if (EventBindingUtil.TriggerType.Event_Mesh == triggerType) {
            DynamicObject eventMesh = BusinessDataServiceHelper.loadSingle(triggerId, "kem_subscribe", "name");
            return eventMesh.getString("name");
        } else {
            String msg = ResManager.loadKDString("不识别的类型：%s。","EventUtils_3","isc-iscb-platform-formplugin",new Object[0]);
            // Types not listed throw here, and getTriggerName turns that into the placeholder. A
            // null type also ends here, because name() then throws NullPointerException, which is
            // caught the same way.
            throw new IllegalArgumentException(String.format(msg, triggerType.name()));
        }
    }

    /**
     * Drops the cached name for an id and returns the removed value, or null if there was none.
     */
    private static String removeCache(String triggerId) {
        return cacheTrigger.remove(triggerId);
    }
}
