/*
 * Persists one target record per write call as an upsert built from plain JDBC statements. write
 * runs the script, requires a JDBC target connection and hands off to save. save probes with a
 * count query on the candidate keys, then updates or inserts. The static helpers take an open
 * connection and neither commit nor close it.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * Writes target records into the target object's table. The target script (target_script) runs
 * first; it sees tar and $params and may change tar. A record whose candidate key values match a
 * stored row updates that row, any other is inserted. write gives "U" or "I".
 */
public class DataCopyOutput {

    private final DataCopyParam param;

    public DataCopyOutput(DataCopyParam param) {
        this.param = param;
    }

    public String write(Map<String, Object> tar) {
        String script = param.getScript("target_script");
        if (script != null) {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("tar", tar);
            ctx.put("$params", param.getParams());
            Script.compile(script).eval(ctx);
            Script.toJava(tar);
        }
        ConnectionWrapper cn = param.getTargetConnection();
        // A non-JDBC connection fails with the connection's number in the message, or null when it
        // has no config.
        if (!(cn instanceof JdbcConnectionWrapper)) {
            throw new IscBizException(String.format("目标系统连接（%s）不是数据库连接，无法写入数据表。",
                    cn.getConfig() == null ? null : cn.getConfig().get("number")));
        }
        return save(((JdbcConnectionWrapper) cn).getConnection(), param.getTargetTable(), param.getCandidateKeys(), tar);
    }

    /** Updates the row the candidate keys find ("U"), else inserts the record ("I"). */
    public static String save(java.sql.Connection c, String table, List<String> keys, Map<String, Object> tar) {
        // Without candidate keys every record is inserted, because there is nothing to match on.
        if (!keys.isEmpty() && exists(c, table, keys, tar)) {
            update(c, table, keys, tar);
            return "U";
        }
        insert(c, table, tar);
        return "I";
    }

    public void dispose() {
        // The connections belong to the param, which closes them.
    }

    private static boolean exists(java.sql.Connection c, String table, List<String> keys, Map<String, Object> tar) {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select count(1) from ").append(table).append(" where ");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "" : " and ").append(keys.get(i)).append(" = ?");
            // A null key value binds null, and 'col = null' matches no row in SQL, so such a
            // record is inserted rather than updated.
            values.add(tar.get(keys.get(i)));
        }
        // A count above zero means at least one match; when several rows match, update below
        // changes all of them.
        return DbUtil.executeCount(c, sql.toString(), values, null) > 0;
    }

    public static void update(java.sql.Connection c, String table, List<String> keys, Map<String, Object> tar) {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
        int n = 0;
        for (Map.Entry<String, Object> e : tar.entrySet()) {
            // Key columns are left out of the set list because they form the where condition; they
            // are matched by exact name, so a key must use the same case as its tar entry.
            if (!keys.contains(e.getKey())) {
                sql.append(n++ == 0 ? "" : ", ").append(DataCopyParam.checkName(e.getKey())).append(" = ?");
                values.add(e.getValue());
            }
        }
        // When tar holds only key columns there is nothing to set, so no statement is sent.
        if (n == 0) {
            return;
        }
        sql.append(" where ");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "" : " and ").append(keys.get(i)).append(" = ?");
            values.add(tar.get(keys.get(i)));
        }
        DbUtil.executeUpdate(c, sql.toString(), values, null);
    }

    public static void insert(java.sql.Connection c, String table, Map<String, Object> tar) {
        List<Object> values = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Map.Entry<String, Object> e : tar.entrySet()) {
            // Columns follow the map's iteration order, and values is filled in the same loop, so
            // each ? lines up with its column.
            cols.append(cols.length() == 0 ? "" : ", ").append(DataCopyParam.checkName(e.getKey()));
            marks.append(marks.length() == 0 ? "?" : ", ?");
            values.add(e.getValue());
        }
        DbUtil.executeUpdate(c, "insert into " + table + " (" + cols + ") values (" + marks + ")", values, null);
    }
}
