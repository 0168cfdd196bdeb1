/*
 * Parses the parameter into a map and keeps the known check numbers. On one connection it then
 * empties the three result tables and fills them anew, reporting progress one unit per item. Every
 * row takes its fid from one counter seeded by the start time, and every time column gets that
 * same start time. Entity counts are recorded as each entity is first met; the four check-wide
 * keys follow after the last item.
 */
package kd.isc.iscb.platform.core.rc.job;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * Runs the chosen check items (the parameter is JSON of their numbers) over the platform's
 * database and replaces the stored result of the last check: the numbers checked
 * (T_ISC_RES_CHECK_LIST), each record at risk under its risk item (T_ISC_RES_CHECK_RESULT), and the
 * record (T_ISC_RES_CHECK_RECORD) of each entity's resource count and of the check itself. One
 * check runs at a time.
 */
public class CheckHealthJob extends Job {

    /**
     * String.hashCode is fixed by the language, and masking with 0xffffffffL makes it a
     * non-negative long from 0 to 4294967295, the same on every server.
     */
    public static final long OWNER_ID = "isc_health_check".hashCode() & 0xffffffffL;

    public CheckHealthJob(String param, String title) {
        super(title, OWNER_ID, param);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute() {
        Map<String, Object> chosen = (Map<String, Object>) Json.toObject(getParam());
        List<CheckItem> items = new ArrayList<>();
        // Only the map's keys are used; their values are ignored, and numbers not in the catalogue
        // are dropped without error.
        for (String number : chosen.keySet()) {
            CheckItem item = Util.getCheckItem(number);
            if (item != null) {
                items.add(item);
            }
        }
        // Only known items count toward the total, and each one calls worked once.
        setTotalWork(items.size());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // All three tables are emptied before writing, so nothing from an earlier check is
            // kept, not even for items left out this time.
            for (String table : Arrays.asList("t_isc_res_check_list", "t_isc_res_check_result", "t_isc_res_check_record")) {
                DbUtil.executeUpdate(cn, "delete from " + table, Collections.emptyList(), Collections.emptyList());
            }
            Set<EntityEnum> counted = new LinkedHashSet<>();
            // Row ids start from the start time in milliseconds times 100 and are pre-incremented
            // per row; a start at 1000 ms gives 100001 for the first row.
            long id = now.getTime() * 100;
            for (CheckItem item : items) {
                // Runs once per item, before that item's queries.
                checkCancelled();
                setDescription(item.getNumber());
                EntityEnum entity = item.getEntityName();
                // add returns false for an entity already counted, so items sharing a table, like
                // the four on isc_database_link, write one count row.
                if (counted.add(entity)) {
                    long total = DbUtil.executeCount(cn, "select count(*) from " + entity.getTable(),
                            Collections.emptyList(), Collections.emptyList());
                    // The count is stored as text under the constant's name, the key
                    // Util.getRecordValue looks up.
                    record(cn, ++id, entity.name(), String.valueOf(total));
                }
                DbUtil.executeUpdate(cn, "insert into t_isc_res_check_list (fid, fcheck_number, fcheck_time) values (?, ?, ?)",
                        Arrays.asList(++id, item.getNumber(), now), null);
                for (RiskItem risk : item.getRiskItemList()) {
                    List<Object> params = new ArrayList<>();
                    String where = risk.where(params);
                    // The table name and condition are concatenated into the SQL, and only the
                    // risk item's values are parameters. One result row is written per record at
                    // risk, with its fid and the check and risk numbers.
                    for (DataRow r : DbUtil.executeList(cn, "select fid from " + entity.getTable() + " where " + where, params, null)) {
                        DbUtil.executeUpdate(cn, "insert into t_isc_res_check_result (fid, fcheck_number, frisk_number, "
                                + "fentity, fres_id, fcheck_time) values (?, ?, ?, ?, ?, ?)",
                                Arrays.asList(++id, item.getNumber(), risk.getNumber(), entity.name(), r.get("fid"), now), null);
                    }
                }
                worked(1);
            }
            // SimpleDateFormat uses the JVM's default time zone and is made here for this one
            // call.
            record(cn, ++id, "checktime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            record(cn, ++id, "operatorid", String.valueOf(RequestContext.get().getCurrUserId()));
            record(cn, ++id, "serverid", serverId());
            // checkstatus is written last, after every item and the other keys.
            record(cn, ++id, "checkstatus", "complete");
            // Only the success path uses the two-argument close. On a RuntimeException the
            // one-argument close runs and the exception is rethrown, so the final description is
            // never set.
            DbUtil.close(cn, true);
        } catch (RuntimeException e) {
            DbUtil.close(cn);
            throw e;
        }
        setDescription(String.format(ResManager.loadKDString("已完成%s项检测。", "CheckHealthJob_0", "isc-iscb-platform-core"),
                items.size()));
    }

    /**
     * Writes one key and value row of the record table with the given id; every value is text.
     */
    private static void record(Connection cn, long id, String key, String value) {
        DbUtil.executeUpdate(cn, "insert into t_isc_res_check_record (fid, fkey, fvalue) values (?, ?, ?)",
                Arrays.asList(id, key, value), null);
    }

    private static String serverId() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
