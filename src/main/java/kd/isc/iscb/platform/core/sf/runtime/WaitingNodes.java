/*
 * The entry points are suspend, waitFor, end, fire and returned, and each loads the instance
 * through ProcessRuntime. Open waits are found by querying the instance's records each time, not
 * kept in memory. Closing a wait (disabling its schedule or unbinding its event, then deleting the
 * record) always happens before the instance is woken. A wait therefore ends only once: a second
 * end finds no record and throws, and a late firing only disables its schedule.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ischub.triggerInfo.TriggerUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * The waiting nodes. A timer wait (TimerWaiting) or an event wait (EventWaiting) ends its branch of
 * the run; the instance is Waiting while a wait is open. An open wait is a record of
 * isc_sf_waiting_event (the instance, its flow, the node; for an event, the integration object,
 * the event and the values its record must carry: filter_entry's columns equal to the values of
 * their expressions when the wait began). A timer wait is a schedule of the job engine on the
 * node's cron expression (waiting_schedule), owned by the record: each time it fires, the node's
 * condition is evaluated over the instance's variables, and when it holds (or there is none) the
 * wait ends. An event wait ends when an event of its object arrives whose record carries those
 * values (ServiceFlowGenerator.notifyWaiting); the record goes into the node's variable
 * (variables_value). A sub-flow node whose sub-flow's instance waits waits for it (node type
 * SubFlow, the instance's id in events) until that instance ends. An ended wait runs the instance
 * on from its node.
 */
public final class WaitingNodes {
    static final String ENTITY = "isc_sf_waiting_event";
    /** The job type of the timer waits' schedules. */
    public static final String TYPE = "SfTimerWaiting";

    private WaitingNodes() {
    }

    /** A new (unsaved) wait of the instance at the node. */
    private static DynamicObject newWait(ProcessRuntime rt, NodeCategory category, String nodeId, Map<String, Object> node) {
        // The record is not saved here; callers add the fields of their category first.
        DynamicObject w = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        w.set("proc_inst", rt.proc.getPkValue());
        w.set("service_flow", ServiceFlowParser.getServiceFlowId(rt.flow));
        w.set("node", nodeId);
        w.set("node_title", D.s(node.get("title")));
        w.set("node_type", category.name());
        w.set("created_time", new Timestamp(System.currentTimeMillis()));
        return w;
    }

    /** Opens the wait of a waiting node (false for any other node). */
    @SuppressWarnings("unchecked")
    static boolean suspend(ProcessRuntime rt, NodeCategory category, String nodeId, Map<String, Object> node) {
        // Other nodes return false without creating any record.
        if (category != NodeCategory.TimerWaiting && category != NodeCategory.EventWaiting) {
            return false;
        }
        DynamicObject w = newWait(rt, category, nodeId, node);
        String cron = D.s(node.get("waiting_schedule"));
        if (category == NodeCategory.TimerWaiting) {
            // The cron expression is validated before anything is saved, so a missing or invalid
            // schedule leaves no record.
            if (cron == null || !CronExpression.isValidExpression(cron)) {
                throw new IscBizException(String.format(ResManager.loadKDString("定时等待节点的等待计划（%s）不是正确的Cron表达式。",
                        "WaitingNodes_0", "isc-iscb-platform-core"), cron));
            }
        } else {
            long schema = ServiceFlowParser.resolveSchema(rt.flow, node);
            if (schema == 0) {
                throw new IscBizException(ResManager.loadKDString("事件等待节点未指定集成对象。", "WaitingNodes_1", "isc-iscb-platform-core"));
            }
            w.set("data_schema", schema);
            w.set("events", D.s(node.get("bill_events")));
            Map<String, Object> expected = new LinkedHashMap<>();
            Object rows = node.get("filter_entry");
            // Each filter expression is evaluated now, against the variables as the wait begins;
            // later changes to the variables do not alter the expected values. For example, the
            // column "billno" with an expression that evaluates to "A01" stores {"billno": "A01"}.
            for (Map<String, Object> row : rows instanceof List ? (List<Map<String, Object>>) rows
                    : Collections.<Map<String, Object>>emptyList()) {
                String expr = D.s(row.get("filter_value"));
                expected.put(D.s(row.get("filter_column")), expr == null ? null : Script.compileSimpleScript(expr).eval(rt.vars));
            }
            w.set("filter_tag", Json.toString(expected));
        }
        // The record is saved before binding and scheduling, because both use its primary key: as
        // the binding id and as the schedule's owner.
        SaveServiceHelper.save(new DynamicObject[]{w});
        if (category == NodeCategory.EventWaiting) {
            bind(w, node);
        }
        if (cron != null && category == NodeCategory.TimerWaiting) {
            // The schedule's owner is the wait's id, which fire gets back through getOwnerId; the
            // schedule is enabled for the current user.
            CronJobUtil.enable(TYPE, cron, null, null, D.l(w.getPkValue()), D.s(rt.proc.get("number")) + ":" + D.s(node.get("title"), nodeId),
                    RequestContext.get().getCurrUserId());
        }
        // The act changes in memory only, so the caller must save the ProcessRuntime for the
        // monitor to see "waiting".
        rt.actOf(nodeId).put("state", "waiting");
        return true;
    }

    /** Whether the instance has an open wait at a node whose token begins so ("" for any). */
    static boolean isWaiting(ProcessRuntime rt, String under) {
        for (DynamicObject w : open(D.l(rt.proc.getPkValue()))) {
            // This is a prefix match on the stored node tokens: "" matches every wait, and
            // "block1/" matches "block1/task2".
            if (w.getString("node").startsWith(under)) {
                return true;
            }
        }
        return false;
    }

    private static List<DynamicObject> open(long procInstId) {
        List<DynamicObject> waits = new ArrayList<>();
        // Only the fields that callers of open read are loaded.
        Collections.addAll(waits, BusinessDataServiceHelper.load(ENTITY, "id,node,node_type,data_schema",
                new QFilter[]{new QFilter("proc_inst", "=", procInstId)}));
        return waits;
    }

    /** Closes the open waits of the instance at nodes whose token begins so ("" for all: it was terminated). */
    static void cancel(long procInstId, String under) {
        for (DynamicObject w : open(procInstId)) {
            if (w.getString("node").startsWith(under)) {
                close(w);
            }
        }
    }

    /**
     * Binds the event wait's events on the system of its integration object (trigger type W, the
     * wait's id), with the columns its record must carry; an event source of this platform needs none.
     */
    @SuppressWarnings("unchecked")
    private static void bind(DynamicObject w, Map<String, Object> node) {
        DynamicObject schema = boundSchema(w);
        if (schema != null) {
            // The keys of filter_tag become the column list: {billno, org} gives "billno,org", and
            // no filter rows give null.
            String fields = String.join(",", ((Map<String, Object>) Json.toObject(w.getString("filter_tag"))).keySet());
            DataCopyTaskUtil.withLink(schema, cn -> cn.getFactory().bindEvent(cn, ConnectorUtil.getIscHub(cn.getConfig()),
                    schema.getString("number"), EventBindingUtil.TriggerType.ServiceFlowEventWaiting.getCode(), D.s(w.getPkValue()),
                    w.getString("events"), fields.isEmpty() ? null : fields));
        }
    }

    /** The caller's sub-flow node waits for the sub-flow's instance (node type SubFlow, the instance's id in events). */
    static void waitFor(ProcessRuntime rt, String nodeId, Map<String, Object> node, long inst) {
        DynamicObject w = newWait(rt, NodeCategory.SubFlow, nodeId, node);
        // The sub-flow instance's id is stored as text in events, which is what returned queries
        // by.
        w.set("events", D.s(inst));
        SaveServiceHelper.save(new DynamicObject[]{w});
        rt.actOf(nodeId).put("state", "waiting");
    }

    /** The instance ended in this state: the sub-flow nodes waiting for it go on (SubFlowRunner.returned). */
    static void returned(long inst, String state) {
        // Every caller waiting for this instance, one record each, is resumed in turn.
        for (DynamicObject w : BusinessDataServiceHelper.load(ENTITY, "id,proc_inst,node,node_type,data_schema,created_time",
                new QFilter[]{new QFilter("node_type", "=", NodeCategory.SubFlow.name()).and("events", "=", D.s(inst))})) {
            ProcessRuntime caller = ProcessRuntime.load(D.l(w.get("proc_inst_id")));
            // The record is closed before the caller resumes, so a failure while resuming can
            // never run the same wait twice.
            close(w);
            SubFlowRunner.returned(caller, w.getString("node"), inst, state, waited(w));
        }
    }

    /** The event wait's integration object when its events are bound on a business system (not an event source of this platform). */
    private static DynamicObject boundSchema(DynamicObject w) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(D.l(w.get("data_schema")), "isc_metadata_schema");
        // Event sources of this platform give null, so bind and close skip the external binding
        // for them.
        return schema != null && !TriggerUtil.isEventSrcType(schema) ? schema : null;
    }

    private static void close(DynamicObject w) {
        // A timer wait disables its schedule and an event wait unbinds its events; a SubFlow wait
        // only has its record deleted.
        if (NodeCategory.TimerWaiting.name().equals(w.getString("node_type"))) {
            CronJobUtil.disable(TYPE, D.l(w.getPkValue()));
        } else if (NodeCategory.EventWaiting.name().equals(w.getString("node_type"))) {
            DynamicObject schema = boundSchema(w);
            if (schema != null) {
                DataCopyTaskUtil.withLink(schema, cn -> cn.getFactory().unbindEvent(cn, ConnectorUtil.getIscHub(cn.getConfig()), D.s(w.getPkValue())));
            }
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", w.getPkValue())});
    }

    /**
     * Ends the open wait: the instance runs on from its node, with the event's record (null for a
     * timer) in the node's variable; gives the instance's id.
     */
    public static long end(long waitId, Map<String, Object> record) {
        DynamicObject w = BusinessDataServiceHelper.loadSingle(waitId, ENTITY);
        if (w == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("等待(id=%s)已结束。", "WaitingNodes_2",
                    "isc-iscb-platform-core"), waitId));
        }
        ProcessRuntime rt = ProcessRuntime.load(D.l(w.get("proc_inst_id")));
        close(w);
        // Only an event passes a record, which goes into the variable named by variables_value; a
        // timer passes null, so no variable is set.
        String var = record == null ? null : D.s(ProcessRunner.nodeOf(rt, w.getString("node")).get("variables_value"));
        ProcessRunner.wake(rt, w.getString("node"), var, record, waited(w));
        return D.l(rt.proc.getPkValue());
    }

    /** How long the wait was open. */
    private static long waited(DynamicObject w) {
        Timestamp since = D.t(w.get("created_time"));
        // A missing created_time gives 0; a wait created 90,000 ms ago gives 90000.
        return since == null ? 0 : System.currentTimeMillis() - since.getTime();
    }

    /** A timer wait's time came: it ends when the node's condition holds over the instance's variables. */
    static void fire(long waitId) {
        DynamicObject w = BusinessDataServiceHelper.loadSingle(waitId, ENTITY);
        if (w == null) {
            // The wait has already ended or was cancelled, so its schedule is disabled and stops
            // firing.
            CronJobUtil.disable(TYPE, waitId);
            return;
        }
        ProcessRuntime rt = ProcessRuntime.load(D.l(w.get("proc_inst_id")));
        String condition = D.s(ProcessRunner.nodeOf(rt, w.getString("node")).get("condition"));
        // A blank condition counts as none; otherwise the condition is evaluated against the
        // stored variables at each firing, and the wait stays open until it holds.
        if (condition == null || condition.trim().isEmpty() || D.x(Script.compileSimpleScript(condition).eval(rt.vars))) {
            end(waitId, null);
        }
    }

    /** The jobs of the timer waits' schedules: the time of the wait (the owner) came. */
    public static class TimerFactory implements JobFactory {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getOwnerEntity() {
            return ENTITY;
        }

        @Override
        public Job createJob(long ownerId, String title, String param) {
            return new Job(title, ownerId, param) {
                @Override
                public String getType() {
                    return TYPE;
                }

                @Override
                protected void execute() {
                    // The owner id is the wait's id, given when suspend enabled the schedule.
                    fire(getOwnerId());
                }
            };
        }
    }
}
