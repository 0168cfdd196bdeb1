/*
 * Reads the clean-up policy from the cached app parameter and turns it into the parameter
 * DataCopyLogCleanJob consumes. getPolicy parses the JSON, and getDays and getCronExpr fill in the
 * defaults. getTimedCleanParam merges the listed tables with the days and an all status for each
 * kind. Its keys must match the job's KINDS, and every clean-up job is built with the same owner
 * id.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Quad;

/**
 * The log clean-up policy: the app parameter isc_log_cleanup_policy, JSON of the days to keep the
 * logs of data copy, mq, api and service flows (data_copy_days, mq_days, api_days, sf_days) and the
 * cron expression of the timed clean-up (cron_expr). Logs are kept 30 days and cleaned at 2:00
 * while no policy is stored. It also names the tables of each kind of log and the one owner of
 * every clean-up job, so that one clean-up runs at a time.
 */
public final class CleanRequestManager {

    public static final String POLICY = "isc_log_cleanup_policy";
    public static final int DEFAULT_DAYS = 30;
    public static final String DEFAULT_CRON = "0 0 2 * * ?";
    /**
     * Masking with 0xffffffffL gives the hash as a non-negative value below 2^32. It is the same
     * on every JVM, since the language fixes String.hashCode.
     */
    private static final long OWNER_ID = "isc_log_cleanup".hashCode() & 0xffffffffL;

    /** The tables of each kind of log, under the keys the clean-up parameter uses. */
    public static final Map<String, List<String>> TABLES;

    static {
        Map<String, List<String>> t = new LinkedHashMap<>();
        t.put("dataCopyTables", Arrays.asList("t_isc_data_copy_execution", "t_isc_data_copy_taskstage",
                "t_iscb_con_evt_que", "t_iscb_bill_log_relation", "t_isc_attach_log", "t_isc_attachment",
                "t_iscb_data_ts_log", "t_iscb_biz_trace_tree", "t_dbc_table_copy_log", "t_isc_data_copy_exec_log"));
        t.put("mqTables", Arrays.asList("t_iscb_mq_data_published", "t_iscb_mq_data_received", "t_iscb_biz_execution"));
        t.put("apiTables", Collections.singletonList("t_iscb_apic_log"));
        t.put("sfTables", Arrays.asList("t_isc_sf_proc_log", "t_isc_sf_proc_inst"));
        // A read-only map of read-only lists. The job checks every requested table against it
        // before putting the name into SQL.
        TABLES = Collections.unmodifiableMap(t);
    }

    private CleanRequestManager() {
    }

    public static long getOwnerId() {
        return OWNER_ID;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getPolicy() {
        // Read on every call, so a changed policy takes effect at the next clean-up. JSON that is
        // not an object gives an empty map, and with it all the defaults.
        String json = D.s(AppParameterServiceHelper.getParameterFromCache(POLICY));
        Object p = json == null ? null : Json.toObject(json);
        return p instanceof Map ? (Map<String, Object>) p : Collections.<String, Object>emptyMap();
    }

    /** The days to keep the logs of data copy, mq, api and service flows. */
    public static Quad<Integer, Integer, Integer, Integer> getDays() {
        Map<String, Object> p = getPolicy();
        return new Quad<>(days(p.get("data_copy_days")), days(p.get("mq_days")), days(p.get("api_days")),
                days(p.get("sf_days")));
    }

    public static String getCronExpr() {
        String cron = D.s(getPolicy().get("cron_expr"));
        return cron == null ? DEFAULT_CRON : cron;
    }

    private static int days(Object v) {
        // A missing value, or one that D.s turns into null, falls back to 30. For example, a
        // policy of {"mq_days": 7} makes getDays give 30, 7, 30, 30.
        return v == null || D.s(v) == null ? DEFAULT_DAYS : D.i(v);
    }

    /** The parameter of a timed clean-up: every table of each kind, in every state, by the policy's days. */
    public static Map<String, Object> getTimedCleanParam() {
        Quad<Integer, Integer, Integer, Integer> days = getDays();
        Map<String, Object> m = new LinkedHashMap<>(TABLES);
        m.put("dataCopyDays", days.getA());
        m.put("mqDays", days.getB());
        m.put("apiDays", days.getC());
        m.put("sfDays", days.getD());
        for (String s : Arrays.asList("dataCopyStatus", "mqStatus", "apiStatus", "sfStatus")) {
            m.put(s, "all");
        }
        return m;
    }
}
