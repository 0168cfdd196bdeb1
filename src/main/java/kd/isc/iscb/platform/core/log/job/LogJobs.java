/*
 * Turns the JSON parameter of the log query and delete jobs into a Request, then counts or deletes
 * the matching rows of each chosen log kind's master table over the ISCB connection. Request fixes
 * the date range, the state flag and the distinct kinds in order. run walks those kinds, asks each
 * LogEnum for its where clause and bound values, and collects one number per master table in the
 * same order.
 */
package kd.isc.iscb.platform.core.log.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.log.LogEnum;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * What the log query and delete jobs share: their parameter ({range: [from] or [from, to],
 * params: {checkbox key: LogEnum name}, isAllState}) read back, and the count or deletion of the
 * chosen logs of one kind.
 */
final class LogJobs {

    private LogJobs() {
    }

    /**
     * Parsed once per job. kinds keeps the first-seen order without duplicates, so two checkboxes
     * that map to the same LogEnum name give only one count.
     */
    static final class Request {
        final Date from;
        final Date to;
        final boolean allStates;
        final List<LogEnum> kinds = new ArrayList<>();

        @SuppressWarnings("unchecked")
        Request(String json) {
            Map<String, Object> m = (Map<String, Object>) Json.toObject(json);
            List<Object> range = (List<Object>) m.get("range");
            // Only the start of the range is required. With a one-element range such as [from], to
            // stays null.
            if (range == null || range.isEmpty() || range.get(0) == null) {
                throw new IllegalArgumentException("The date range of the logs is missing.");
            }
            from = D.t(range.get(0));
            to = range.size() > 1 ? D.t(range.get(1)) : null;
            allStates = D.x(m.get("isAllState"));
            Map<String, Object> params = (Map<String, Object>) m.get("params");
            if (params != null) {
                for (Object e : params.values()) {
                    // LogEnum.valueOf throws IllegalArgumentException for a name that matches no
                    // constant, so one unknown checkbox value fails the whole request.
                    LogEnum kind = LogEnum.valueOf(D.s(e));
                    if (!kinds.contains(kind)) {
                        kinds.add(kind);
                    }
                }
            }
        }
    }

    /** Counts (delete false) or deletes the logs of each kind; gives the number per master table. */
    static Map<String, Long> run(Request r, boolean delete, Runnable checkCancelled) {
        // A LinkedHashMap keeps the order of r.kinds. If two kinds share a master table, the later
        // number replaces the earlier one under that key.
        Map<String, Long> counts = new LinkedHashMap<>();
        for (LogEnum kind : r.kinds) {
            // Checked before each kind, so a cancel takes effect between tables and not during a
            // running statement.
            checkCancelled.run();
            List<Object> values = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            // where() fills values and types with the bind parameters for its placeholders. Both
            // lists are passed with the SQL to DbUtil.
            String where = kind.where(r.from, r.to, r.allStates, values, types);
            // A fresh connection is taken for each kind and closed before the next kind starts.
            Connection cn = TX.getConnection("ISCB", !delete);
            try {
                long n = delete ? DbUtil.executeUpdate(cn, "delete from " + kind.getMasterTable() + " where " + where, values, types)
                        : DbUtil.executeCount(cn, "select count(*) from " + kind.getMasterTable() + " where " + where, values, types);
                // The connection is closed with the delete flag only after the statement succeeds.
                // On failure the plain close below runs and the exception is rethrown, so later
                // kinds are not run and the map built so far is not returned.
                DbUtil.close(cn, delete);
                counts.put(kind.getMasterTable(), n);
            } catch (RuntimeException e) {
                DbUtil.close(cn);
                throw e;
            }
        }
        return counts;
    }

    static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
