/*
 * Finds the source integration object behind a plan that events start, and tells whether it is one
 * of this platform's event sources. getTrigger picks a lookup by trigger type: data copy triggers
 * go through the start scheme and its data copy record, and service flows go through the starter
 * of the released flow. isEventSrcType chains the two, and an unsupported type throws.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The plans that events start, by trigger type: where their source integration object is, and
 * whether that object is an event source of this platform (type EVT_RSC) rather than a business
 * system's.
 */
public final class TriggerUtil {

    private TriggerUtil() {
    }

    /** A kind of plan started by events. */
    public interface TriggerInfo {
        /** The source integration object (isc_metadata_schema) of the plan with this id. */
        DynamicObject getSrcSchema(long id);
    }

    public static boolean isEventSrcType(DynamicObject schema) {
        // A null schema counts as not an event source, so a lookup that finds nothing gives false.
        return schema != null && "EVT_RSC".equals(schema.getString("type"));
    }

    public static boolean isEventSrcType(String triggerType, long id) {
        return isEventSrcType(getTrigger(triggerType).getSrcSchema(id));
    }

    public static TriggerInfo getTrigger(String triggerType) {
        if (TriggerType.get(triggerType) == TriggerType.DataCopyTrigger) {
            // A missing start scheme throws, while a missing data copy record gives null.
            return id -> {
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
                if (trigger == null) {
                    throw new IscBizException(String.format("启动方案（id=%s）不存在。", id));
                }
                DynamicObject dc = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
                return dc == null ? null : BusinessDataServiceHelper.loadSingle(D.l(dc.get("source_schema_id")), "isc_metadata_schema");
            };
        }
        if (TriggerType.get(triggerType) == TriggerType.ServiceFlowTrigger) {
            // the object whose events start the newest release of the flow, none for other starters
            return id -> {
                // A result of 0 means there is no released flow; the lookup then gives null
                // without loading anything.
                long releasedId = ServiceFlowParser.findReleasedFlowId(id);
                FlowStarter starter = releasedId == 0 ? null : ServiceFlowParser.getStarter(ServiceFlowParser.getFlow(releasedId));
                // Only event starters have a source object; every other kind of starter gives
                // null.
                return starter instanceof EventStarterParser.EventStarter ? ((EventStarterParser.EventStarter) starter).getMeta() : null;
            };
        }
        // Any trigger type that TriggerType.get does not map to one of the two above ends here.
        throw new IscBizException(String.format("不支持的触发类型：%s", triggerType));
    }
}
