/*
 * Entry points for events that reach service flows: generate starts a new instance of a flow's
 * released version, and notifyWaiting resumes instances parked on event-waiting nodes. Both copy
 * the incoming data and remove "#EVENT" from the copy, so the caller's map is left unchanged and
 * the event is not among the record's fields. generate applies the starter's client filter through
 * EventFilter before it creates anything. notifyWaiting uses EventFilter.equal to test each
 * waiting row's expected values.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.WaitingNodes;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * Starts an event-triggered flow with a record of its source: the newest release runs, the record
 * (without "#EVENT") goes into the variable the starter node names (variables_value), and the
 * event goes into the start properties. A record the starter's client filter drops starts nothing
 * (null).
 */
public final class ServiceFlowGenerator {
    private ServiceFlowGenerator() {
    }

    public static Object generate(long flowId, Map<String, Object> data, Map<String, Object> properties) {
        long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
        // A zero from findReleasedFlowId is taken to mean the flow has no release.
        if (releasedId == 0) {
            throw new IscBizException(ResManager.loadKDString("服务流程未发布。", "ServiceFlowGenerator_0", "isc-iscb-platform-core"));
        }
        Flow flow = ServiceFlowParser.getFlow(releasedId);
        Map<String, Object> record = new LinkedHashMap<>(data);
        Object event = record.remove("#EVENT");
        // The filter sees the record after "#EVENT" is removed, so filter expressions cannot read
        // the event.
        if (!EventFilter.accepts(ServiceFlowParser.getStarter(flow).getNodeInfo(), record)) {
            return null;
        }
        String target = D.s(ServiceFlowParser.getStarter(flow).getNodeInfo().get("variables_value"));
        List<? extends Variable> inputs = flow.getInputVariables();
        Object[] args = new Object[inputs.size()];
        boolean placed = false;
        // Every input variable whose name equals the target receives the same record and the
        // others stay null; a missing variables_value matches no input.
        for (int i = 0; i < args.length; i++) {
            if (inputs.get(i).getName().equals(target)) {
                args[i] = record;
                placed = true;
            }
        }
        Map<String, Object> props = new LinkedHashMap<>();
        if (properties != null) {
            props.putAll(properties);
        }
        // The event from the data always replaces any "#EVENT" the caller passed in properties,
        // even when that event is null.
        props.put("#EVENT", event);
        // When no input has the target's name, the record goes under "#VARIABLES" keyed by that
        // name instead, e.g. target "order" gives {"#VARIABLES": {"order": record}}, which
        // replaces any "#VARIABLES" the caller passed.
        if (!placed) {
            Map<String, Object> ctx = new LinkedHashMap<>();
            ctx.put(target, record);
            props.put("#VARIABLES", ctx);
        }
        return ServiceFlowEngine.createAndStart(releasedId, args, new LinkedHashMap<>(), props);
    }

    /**
     * An event of the integration object arrived with a record of it (its event under "#EVENT"):
     * the open event waits on that object, for that event (or any when the node names none), whose
     * expected values the record carries end, each with the record (without "#EVENT") in its node's
     * variable; gives the instances that ran on.
     */
    @SuppressWarnings("unchecked")
    public static List<Long> notifyWaiting(long schemaId, Map<String, Object> data) {
        Map<String, Object> record = new LinkedHashMap<>(data);
        String event = D.s(record.remove("#EVENT"));
        List<Long> woken = new ArrayList<>();
        for (DynamicObject w : BusinessDataServiceHelper.load("isc_sf_waiting_event", "id,events,filter_tag",
                new QFilter[]{new QFilter("data_schema", "=", schemaId), new QFilter("node_type", "=", "EventWaiting")})) {
            String events = D.s(w.get("events"));
            // && binds tighter than ||, so a row is skipped when it names an event other than the
            // one that arrived, or when the record lacks its expected values. A row with null
            // events accepts any event, including a record without one.
            if (events != null && !events.equals(event) || !carries(record, (Map<String, Object>) Json.toObject(w.getString("filter_tag")))) {
                continue;
            }
            // Every matching wait is ended with the same record map; if one end throws, the later
            // rows are not reached and nothing is returned.
            woken.add(WaitingNodes.end(D.l(w.getPkValue()), record));
        }
        return woken;
    }

    private static boolean carries(Map<String, Object> record, Map<String, Object> expected) {
        // A null filter_tag means no expectations, so any record passes.
        for (Map.Entry<String, Object> e : expected == null ? java.util.Collections.<String, Object>emptyMap().entrySet() : expected.entrySet()) {
            // Each key is a script evaluated against the record and each value is the expected
            // result: {"status": "A"} passes when evaluating status gives a value that
            // EventFilter.equal finds equal to "A". A null key compares null.
            Object value = e.getKey() == null ? null : Script.compileSimpleScript(e.getKey()).eval(record);
            if (!EventFilter.equal(value, e.getValue())) {
                return false;
            }
        }
        return true;
    }
}
