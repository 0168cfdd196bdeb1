package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/** Schedules of timed work (the cron expression of a fixed interval) and the filters of a run. */
public class DataCopyTaskUtil {

    /** The span from the start time to now. */
    public static TimeSpan getTimeSpan(long start) {
        return new TimeSpan(new Date(start), new Date());
    }

    /**
     * The cron expression that fires every interval minutes, aligned on the span's start: under an
     * hour "s m/N * * * ?", whole hours "s m h/N * * ?", whole days "s m h * * ?".
     */
    public static String buildCron(String interval, TimeSpan span) {
        int minutes = D.i(interval);
        if (minutes <= 0) {
            throw new IscBizException("无效的时间间隔：" + interval);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(span == null || span.getStart() == null ? new Date() : span.getStart());
        int s = c.get(Calendar.SECOND);
        int m = c.get(Calendar.MINUTE);
        int h = c.get(Calendar.HOUR_OF_DAY);
        if (minutes < 60) {
            return s + " " + (m % minutes) + "/" + minutes + " * * * ?";
        }
        if (minutes % 1440 == 0) {
            return s + " " + m + " " + h + (minutes == 1440 ? " * * ?" : " 1/" + (minutes / 1440) + " * ?");
        }
        if (minutes % 60 == 0) {
            int hours = minutes / 60;
            return s + " " + m + " " + (h % hours) + "/" + hours + " * * ?";
        }
        throw new IscBizException("时间间隔（分钟）不足1小时，或为整小时、整天：" + interval);
    }

    /**
     * The filter items of a run of the start scheme: the scheme's filter rows, then the start
     * scheme's, each with its value (the fixed one, or the start scheme's value of its variable).
     * An item holds filter_left_bracket, filter_column, filter_compare, filter_value,
     * filter_right_bracket and filter_link.
     */
    public static List<Map<String, Object>> prepareFilter(DynamicObject trigger, DynamicObject schema) {
        Map<String, Object> vars = new LinkedHashMap<>();
        if (trigger != null && trigger.containsProperty("params_entryentity")) {
            for (DynamicObject p : trigger.getDynamicObjectCollection("params_entryentity")) {
                vars.put(p.getString("params_name"), p.get("params_value"));
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        addFilters(items, schema, vars);
        addFilters(items, trigger, vars);
        return items;
    }

    private static void addFilters(List<Map<String, Object>> items, DynamicObject owner, Map<String, Object> vars) {
        if (owner == null || !owner.containsProperty("filter_entries")) {
            return;
        }
        for (DynamicObject row : owner.getDynamicObjectCollection("filter_entries")) {
            if (D.s(row.get("filter_column")) == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("filter_left_bracket", row.get("filter_left_bracket"));
            item.put("filter_column", row.get("filter_column"));
            item.put("filter_compare", D.s(row.get("filter_compare"), "="));
            String var = D.s(row.get("filter_value_var"));
            item.put("filter_value", var != null ? vars.get(var) : row.get("filter_value_fixed"));
            item.put("filter_right_bracket", row.get("filter_right_bracket"));
            item.put("filter_link", items.isEmpty() ? null : D.s(row.get("filter_link"), "AND"));
            items.add(item);
        }
    }

    /** Both filters must hold: (original) AND (items); either alone when the other is empty. */
    public static List<Map<String, Object>> getMergeFilter(List<Map<String, Object>> items, List<Map<String, Object>> original) {
        List<Map<String, Object>> merged = new ArrayList<>();
        addGroup(merged, original);
        addGroup(merged, items);
        return merged;
    }

    private static void addGroup(List<Map<String, Object>> merged, List<Map<String, Object>> group) {
        if (group == null || group.isEmpty()) {
            return;
        }
        for (int i = 0; i < group.size(); i++) {
            Map<String, Object> item = new LinkedHashMap<>(group.get(i));
            if (i == 0) {
                item.put("filter_left_bracket", "(" + D.s(item.get("filter_left_bracket"), ""));
                item.put("filter_link", merged.isEmpty() ? null : "AND");
            }
            if (i == group.size() - 1) {
                item.put("filter_right_bracket", D.s(item.get("filter_right_bracket"), "") + ")");
            }
            merged.add(item);
        }
    }
}
