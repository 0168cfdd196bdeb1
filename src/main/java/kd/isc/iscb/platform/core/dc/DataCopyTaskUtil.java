/*
 * Serves start schemes outside a single run. Timed schemes are scheduled through CronJobUtil under
 * type DataCopyTrigger, and Factory turns each firing into a SCHEDULE execution started at once.
 * Event schemes are bound or unbound through the connector of the source object's system, and the
 * TriggerRouter cache is cleared afterwards. buildCron turns a minute interval into a cron
 * expression. prepareFilter and getMergeFilter assemble filter item lists in which the first item
 * has no link.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ischub.triggerInfo.TriggerUtil;
import kd.isc.iscb.platform.core.dc.mq.TriggerRouter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * Start schemes (isc_data_copy_trigger): the schedule of a timed one (isc_job_schedule of type
 * DataCopyTrigger, on its cron expression, a run each time it fires), the event bindings of an
 * event one (kept by the connector on the source object's system), the cron expression of a fixed
 * interval, and the filters of a run.
 */
public class DataCopyTaskUtil {
    /**
     * The schedule, the factory and its jobs all use this type, so they must agree.
     */
    public static final String TYPE = "DataCopyTrigger";

    /** The span from the start time to now. */
    public static TimeSpan getTimeSpan(long start) {
        return new TimeSpan(new Date(start), new Date());
    }

    /**
     * The cron expression that fires every interval minutes, aligned on the span's start: a divisor
     * of an hour "s m/N * * * ?", whole hours "s m h/N * * ?", whole days "s m h * * ?".
     */
    public static String buildCron(String interval, TimeSpan span) {
        int minutes = D.i(interval);
        // Zero and negative intervals are refused.
        if (minutes <= 0) {
            throw new IscBizException("无效的时间间隔：" + interval);
        }
        Calendar c = Calendar.getInstance();
        // Without a span start, the expression is aligned on now.
        c.setTime(span == null || span.getStart() == null ? new Date() : span.getStart());
        int s = c.get(Calendar.SECOND);
        int m = c.get(Calendar.MINUTE);
        int h = c.get(Calendar.HOUR_OF_DAY);
        if (minutes < 60 && 60 % minutes == 0) {
            // An interval of 15 from 10:37:20 gives "20 7/15 * * * ?", firing at 7, 22, 37 and 52
            // past each hour.
            return s + " " + (m % minutes) + "/" + minutes + " * * * ?";
        }
        // Checked before whole hours because 1440 is also a multiple of 60. 2880 gives "s m h 1/2
        // * ?", every second day of the month counted from the 1st.
        if (minutes % 1440 == 0) {
            return s + " " + m + " " + h + (minutes == 1440 ? " * * ?" : " 1/" + (minutes / 1440) + " * ?");
        }
        if (minutes % 60 == 0) {
            int hours = minutes / 60;
            // An interval of 120 from 13:05:00 gives "0 5 1/2 * * ?", firing at 1:05, 3:05 and
            // every two hours to 23:05.
            return s + " " + m + " " + (h % hours) + "/" + hours + " * * ?";
        }
        // Intervals such as 45 or 90 fit none of the forms and are refused.
        throw new IscBizException("时间间隔（分钟）须能整除60，或为整小时、整天：" + interval);
    }

    /**
     * The filter items of a run of the start scheme: the scheme's filter rows, then the start
     * scheme's, each with its value (the fixed one, or the start scheme's value of its variable).
     * An item holds filter_left_bracket, filter_column, filter_compare, filter_value,
     * filter_right_bracket and filter_link.
     */
    public static List<Map<String, Object>> prepareFilter(DynamicObject trigger, DynamicObject schema) {
        Map<String, Object> vars = new LinkedHashMap<>();
        // Only the trigger's parameter rows supply variable values.
        if (trigger != null && trigger.containsProperty("params_entryentity")) {
            for (DynamicObject p : trigger.getDynamicObjectCollection("params_entryentity")) {
                vars.put(p.getString("params_name"), p.get("params_value"));
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        // Scheme rows come first and trigger rows after; both share the same variables.
        addFilters(items, schema, vars);
        addFilters(items, trigger, vars);
        return items;
    }

    private static void addFilters(List<Map<String, Object>> items, DynamicObject owner, Map<String, Object> vars) {
        if (owner == null || !owner.containsProperty("filter_entries")) {
            return;
        }
        for (DynamicObject row : owner.getDynamicObjectCollection("filter_entries")) {
            // Rows without a column are skipped.
            if (D.s(row.get("filter_column")) == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("filter_left_bracket", row.get("filter_left_bracket"));
            item.put("filter_column", row.get("filter_column"));
            item.put("filter_compare", D.s(row.get("filter_compare"), "="));
            String var = D.s(row.get("filter_value_var"));
            // A variable name takes precedence over the fixed value; a variable missing from the
            // trigger's parameters gives a null value.
            item.put("filter_value", var != null ? vars.get(var) : row.get("filter_value_fixed"));
            item.put("filter_right_bracket", row.get("filter_right_bracket"));
            // Only the first item of the whole list has no link, so the first trigger row gets a
            // link when scheme rows exist.
            item.put("filter_link", items.isEmpty() ? null : D.s(row.get("filter_link"), "AND"));
            items.add(item);
        }
    }

    /** Both filters must hold: (original) AND (items); either alone when the other is empty. */
    public static List<Map<String, Object>> getMergeFilter(List<Map<String, Object>> items, List<Map<String, Object>> original) {
        List<Map<String, Object>> merged = new ArrayList<>();
        // The original filter goes first. Original [a] with items [b, c] gives "(a)", then "AND
        // (b", then "c)".
        addGroup(merged, original);
        addGroup(merged, items);
        return merged;
    }

    private static void addGroup(List<Map<String, Object>> merged, List<Map<String, Object>> group) {
        if (group == null || group.isEmpty()) {
            return;
        }
        for (int i = 0; i < group.size(); i++) {
            // Items are copied, so the input lists are not changed.
            Map<String, Object> item = new LinkedHashMap<>(group.get(i));
            if (i == 0) {
                item.put("filter_left_bracket", "(" + D.s(item.get("filter_left_bracket"), ""));
                // The group's own first link is replaced: null for the first group, AND for the
                // second.
                item.put("filter_link", merged.isEmpty() ? null : "AND");
            }
            if (i == group.size() - 1) {
                // A single-item group gets both brackets on that item.
                item.put("filter_right_bracket", D.s(item.get("filter_right_bracket"), "") + ")");
            }
            merged.add(item);
        }
    }

    /** Refuses an invalid cron expression. */
    public static void checkCron(String cron) {
        // Validity is judged by Quartz's CronExpression.
        if (cron == null || !org.quartz.CronExpression.isValidExpression(cron)) {
            throw new IscBizException(String.format("Cron表达式（%s）不正确。", cron));
        }
    }

    /** Schedules the start scheme on its cron expression, from its validated to its expired time, for its run user (exe_job_user, a user number). */
    public static void createJobSchedule(DynamicObject trigger) {
        String cron = D.s(trigger.get("schedule"));
        // The cron expression is checked before anything is enabled; the run user is looked up by
        // number.
        checkCron(cron);
        CronJobUtil.enable(TYPE, cron, D.t(trigger.get("validated_time")), D.t(trigger.get("expired_time")),
                D.l(trigger.getPkValue()), trigger.getString("name"), D.l(TimerJobUtil.getUserIdByNumber(D.s(trigger.get("exe_job_user")))));
    }

    /** Stops the start scheme's schedule. */
    public static void disableJobSchedule(DynamicObject trigger) {
        CronJobUtil.disable(TYPE, D.l(trigger.getPkValue()));
    }

    /**
     * Binds the start scheme's events on the system of its source object: the connector there then
     * pushes them. An event source of this platform (EVT_RSC) needs no binding; its events are
     * routed here.
     */
    public static void attachEvents(DynamicObject trigger) {
        DynamicObject src = sourceSchema(trigger);
        if (!TriggerUtil.isEventSrcType(src)) {
            // The connector gets the hub, the source object's number, the trigger type code, the
            // trigger id, the events and the required fields.
            withLink(src, cn -> cn.getFactory().bindEvent(cn, ConnectorUtil.getIscHub(cn.getConfig()), src.getString("number"),
                    EventBindingUtil.TriggerType.DataCopyTrigger.getCode(), D.s(trigger.getPkValue()), D.s(trigger.get("events")),
                    requiredFields(trigger)));
        }
        // The cache is cleared for event sources too.
        TriggerRouter.clearCache();
    }

    /** Removes the start scheme's event bindings from the system of its source object. */
    public static void detachEvents(DynamicObject trigger) {
        DynamicObject src = sourceSchema(trigger);
        if (!TriggerUtil.isEventSrcType(src)) {
            // Unbinding needs only the trigger id.
            withLink(src, cn -> cn.getFactory().unbindEvent(cn, ConnectorUtil.getIscHub(cn.getConfig()), D.s(trigger.getPkValue())));
        }
        TriggerRouter.clearCache();
    }

    private static DynamicObject sourceSchema(DynamicObject trigger) {
        DynamicObject dc = BusinessDataServiceHelper.loadSingle(D.l(trigger.get("data_copy_id")), "isc_data_copy");
        DynamicObject src = dc == null ? null : BusinessDataServiceHelper.loadSingle(D.l(dc.get("source_schema_id")), "isc_metadata_schema");
        // Covers both a missing scheme and a missing source object.
        if (src == null) {
            throw new IscBizException(String.format("启动方案（%s）的集成方案没有源集成对象。", trigger.getString("number")));
        }
        return src;
    }

    /** The source columns of the scheme's candidate keys: what an event must carry. */
    private static String requiredFields(DynamicObject trigger) {
        DynamicObject dc = BusinessDataServiceHelper.loadSingle(D.l(trigger.get("data_copy_id")), "isc_data_copy");
        List<String> fields = new ArrayList<>();
        for (DynamicObject m : dc.getDynamicObjectCollection("mapping_entries")) {
            String col = D.s(m.get("mapping_src_column"));
            // Duplicates are dropped in first-seen order, so key columns code, code, org give
            // "code,org"; none gives null.
            if (D.x(m.get("candidate_key")) && col != null && !fields.contains(col)) {
                fields.add(col);
            }
        }
        return fields.isEmpty() ? null : String.join(",", fields);
    }

    /** Runs the work on a connection of the system of the integration object (for its event bindings). */
    public static void withLink(DynamicObject src, java.util.function.Consumer<ConnectionWrapper> work) {
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(D.l(src.get("group_id")), "isc_data_source");
        long link = ds == null ? 0 : D.l(ds.get("dblink_id"));
        // Refused when the data source is missing or has no connection.
        if (link == 0) {
            throw new IscBizException(String.format("集成对象（%s）的数据源没有指定系统连接。", src.getString("number")));
        }
        // binding is the connector's configuration, not data: it needs no resource licence
        ConnectionManager.pushResLicense(true);
        // The connection is closed by try-with-resources before the licence is popped.
        try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
            work.accept(cn);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /** The jobs the schedules of start schemes start: a run of the start scheme. */
    public static class Factory implements JobFactory {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getOwnerEntity() {
            return "isc_data_copy_trigger";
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
                    DynamicObject trigger = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_data_copy_trigger");
                    // The SCHEDULE type means create never returns null here. start still checks
                    // for a running execution, so a firing that overlaps one throws and leaves the
                    // new execution in state C.
                    DataCopyTask.start(DataCopyTask.create(trigger, null, DataCopyTask.InitType.SCHEDULE));
                }
            };
        }
    }
}
