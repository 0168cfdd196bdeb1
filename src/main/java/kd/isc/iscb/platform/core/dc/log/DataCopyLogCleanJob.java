/*
 * Runs one log clean-up as a platform job. execute reads the JSON parameter and works out a
 * cut-off time for each of the four kinds from its days. It then calls clean for each table, which
 * builds one where clause used first to archive rows and then to delete them. The counts per table
 * are saved, with the run's times and parameter, as one isc_clear_log_record. Factory rebuilds a
 * job from its stored parameter, while CronFactory builds it from the current policy.
 */
package kd.isc.iscb.platform.core.dc.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Cleans logs by the policy: for each kind (data copy, mq, api, service flow) it deletes from the
 * kind's chosen tables the logs older than its days, of the chosen status ("all", "success": a
 * good state, "failed": any other state; a table without states loses its old logs whatever the
 * status). While logs go to ES (EsLogUtil.isElasticEnabled) each log is first stored in the log
 * search server. The counts per table are recorded in isc_clear_log_record. The parameter is JSON:
 * {dataCopyTables: [...], dataCopyDays, dataCopyStatus, mqTables, ..., sfStatus}.
 */
public class DataCopyLogCleanJob extends Job {

    /**
     * DAY is a long, so days * DAY is computed in long: 30 days is 2,592,000,000 ms, beyond the
     * int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Each row holds the tables key, days key and status key of one kind, matching
     * CleanRequestManager.TABLES and getTimedCleanParam.
     */
    private static final String[][] KINDS = {{"dataCopyTables", "dataCopyDays", "dataCopyStatus"},
        {"mqTables", "mqDays", "mqStatus"}, {"apiTables", "apiDays", "apiStatus"}, {"sfTables", "sfDays", "sfStatus"}};

    public DataCopyLogCleanJob(String param, String title) {
        super(title, CleanRequestManager.getOwnerId(), param);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute() {
        Timestamp start = new Timestamp(System.currentTimeMillis());
        Map<String, Object> p = (Map<String, Object>) Json.toObject(getParam());
        boolean toEs = EsLogUtil.isElasticEnabled();
        Map<String, Object> result = new LinkedHashMap<>();
        long total = 0;
        for (String[] kind : KINDS) {
            List<String> tables = (List<String>) p.get(kind[0]);
            // A kind with no tables list in the parameter is skipped entirely.
            if (tables == null) {
                continue;
            }
            Object days = p.get(kind[1]);
            Timestamp before = new Timestamp(start.getTime() - (days == null ? CleanRequestManager.DEFAULT_DAYS : D.i(days)) * DAY);
            String status = D.s(p.get(kind[2]), "all");
            for (String table : tables) {
                // Checked before each table, so a cancel takes effect between tables, not inside
                // one.
                checkCancelled();
                // The table name is concatenated into SQL, so it must be one of the kind's listed
                // tables. An unlisted name stops the job after the earlier tables were already
                // cleaned, and no record is saved.
                if (!CleanRequestManager.TABLES.get(kind[0]).contains(table)) {
                    throw new IllegalArgumentException("Not a table of " + kind[0] + ": " + table);
                }
                setDescription(table);
                long n = clean(table, before, status, toEs);
                result.put(table, n);
                total += n;
            }
        }
        result.put("total", total);
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("isc_clear_log_record");
        r.set("name", getTitle());
        r.set("clean_log_param", getParam());
        r.set("start_time", start);
        r.set("end_time", new Timestamp(System.currentTimeMillis()));
        r.set("creator", RequestContext.get().getCurrUserId());
        r.set("remark", String.valueOf(total));
        r.set("remark_tag", Json.toString(result));
        SaveServiceHelper.save(new DynamicObject[] {r});
        setDescription(String.format(ResManager.loadKDString("共清理%s条日志。", "DataCopyLogCleanJob_0",
                "isc-iscb-platform-core"), total));
    }

    private static long clean(String table, Timestamp before, String status, boolean toEs) {
        LogEnum kind = LogEnum.ofTable(table);
        List<String> good = kind == null ? new ArrayList<>() : kind.getGoodStates();
        // A table with no LogEnum entry is filtered on fcreatetime and has no good states, so the
        // status is ignored for it.
        StringBuilder where = new StringBuilder(" where ").append(kind == null ? "fcreatetime" : kind.getTimeColumn()).append(" < ?");
        List<Object> values = new ArrayList<>(Arrays.asList(before));
        // Example with good states S1 and S2: failed gives fstate is null or fstate not in (?, ?),
        // which counts rows without a state as failed. success gives fstate in (?, ?). The values
        // become [before, S1, S2] in that order.
        if (!"all".equals(status) && !good.isEmpty()) {
            where.append("success".equals(status) ? " and fstate in (" : " and (fstate is null or fstate not in (");
            for (int i = 0; i < good.size(); i++) {
                where.append(i == 0 ? "?" : ", ?");
                values.add(good.get(i));
            }
            where.append("success".equals(status) ? ")" : "))");
        }
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Archiving reads the same rows the delete removes, using the same where clause and
            // values. If archiving throws, that table's rows are left undeleted.
            if (toEs) {
                String billtype = kind != null && kind.getEntity() != null ? kind.getEntity() : table;
                for (DataRow row : DbUtil.executeList(cn, "select * from " + table + where, values, null)) {
                    EsLogUtil.archive(billtype, table, row);
                }
            }
            int n = DbUtil.executeUpdate(cn, "delete from " + table + where, values, null);
            DbUtil.close(cn, true);
            return n;
        } catch (RuntimeException e) {
            DbUtil.close(cn);
            throw e;
        }
    }

    /** Makes the clean-up jobs read back from the job table. */
    public static class Factory implements JobFactory {
        @Override
        public String getType() {
            return "DataCopyLogCleanJob";
        }

        @Override
        public String getOwnerEntity() {
            return null;
        }

        @Override
        public Job createJob(long ownerId, String title, String param) {
            // The owner id passed in is ignored; the constructor always uses
            // CleanRequestManager's.
            return new DataCopyLogCleanJob(param, title);
        }
    }

    /** The work of the timed clean-up (schedule type DataCopyLogCleanCron): the policy as it is when it runs. */
    public static class CronFactory implements JobFactory {
        @Override
        public String getType() {
            return "DataCopyLogCleanCron";
        }

        @Override
        public String getOwnerEntity() {
            return null;
        }

        @Override
        public Job createJob(long ownerId, String title, String param) {
            // The stored parameter is dropped, so each timed run uses the days in the policy at
            // that moment.
            return new DataCopyLogCleanJob(Json.toString(CleanRequestManager.getTimedCleanParam()), title);
        }
    }
}
