/*
 * compare drives the whole run. It builds a DataCopyParam scoped to the execution's data scope and
 * parameters and reads source records through DataCopyInput. Each record is mapped with
 * DataCopyMapping and looked up in the target table over JDBC by the candidate keys, then
 * classified, with one detail row written per mismatch. Counts stay in local variables and are set
 * on the execution only after the loop, leaving the save to the caller. CompensateUtil uses scoped
 * too, so compensation reads records the same way.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * Compares the source records of a data comparison run with the target records their data copy
 * scheme would write. Each source record (read in the run's data scope) is mapped as a copy maps
 * it and the target record with the same candidate keys is looked up: none is a missing record
 * (tar_no_exist); with strategy CheckUpdate a record for which the judge expression (ts_expr,
 * over src and tar) is false is not synchronised (tar_no_syn); otherwise a record whose compared
 * fields (tar_field, else all mapped fields) differ is different (tar_no_same). Each such record
 * becomes a detail row (isc_data_comp_exe_det) waiting for compensation (compensate_state N).
 */
public final class DataComparator {
    /**
     * Matches #{src.name} or #{tar.name}: group 1 picks the record and group 2 the field, so
     * #{src.Code} reads key "code" of src.
     */
    private static final Pattern DIGEST = Pattern.compile("#\\{(src|tar)\\.([^}]+)}");

    /** How a comparison reports its progress and learns that it was cancelled. */
    public interface Progress {
        void compared(long count);

        boolean isCancelled();
    }

    private DataComparator() {
    }

    /** A copy of the data copy scheme whose filters are the run's data scope. */
    public static DynamicObject scoped(DynamicObject dataCopy, DynamicObject exe) {
        // A new object of the same type takes every value, so setting filter_entries below leaves
        // the loaded scheme itself unchanged.
        DynamicObject copy = new DynamicObject(dataCopy.getDynamicObjectType());
        dataCopy.values().forEach(copy::set);
        // A null execution keeps the scheme's own filters; CompensateUtil passes null and sets its
        // own.
        if (exe != null) {
            copy.set("filter_entries", exe.getDynamicObjectCollection("data_scope"));
        }
        return copy;
    }

    /** The run's parameter values by name. */
    public static Map<String, Object> params(DynamicObject exe) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject row : exe.getDynamicObjectCollection("params_entryentity")) {
            // A later row with the same name overwrites an earlier one; otherwise order follows
            // the rows.
            params.put(row.getString("param_name"), row.get("param_value"));
        }
        return params;
    }

    /** Runs the comparison of the execution and saves its counts; the connections need a licence. */
    public static void compare(DynamicObject exe, DynamicObject comp, DynamicObject dataCopy, Progress progress) {
        DataCopyParam param = new DataCopyParam(scoped(dataCopy, exe), params(exe));
        DataCopyInput input = new DataCopyInput(param, null);
        String primaryKey = CompensateUtil.getPrimaryKey(dataCopy);
        String strategy = D.s(comp.get("strategy"), "");
        String tsExpr = D.s(comp.get("ts_expr"));
        List<String> fields = fields(comp, param);
        List<String> keys = param.getCandidateKeys();
        // Without candidate keys no target row can be looked up, so the run fails before any
        // source data is read.
        if (keys.isEmpty()) {
            throw new IscBizException("集成方案没有候选键字段，无法对比。");
        }
        long total = 0;
        long missing = 0;
        long notSame = 0;
        long notSyn = 0;
        try {
            ObjectReader<? extends Map<String, Object>> reader = input.getReader();
            DataCopyMapping mapping = new DataCopyMapping(param);
            Connection target = jdbc(param.getTargetConnection());
            // Records are read one at a time until the reader returns null. Cancellation is
            // checked before each one, so a cancelled run stops without counting the current
            // record.
            for (Map<String, Object> src = reader.read(); src != null; src = reader.read()) {
                if (progress.isCancelled()) {
                    break;
                }
                // The copy taken before decorate, which changes src in place, is what the detail
                // row stores and where the source primary key comes from.
                Map<String, Object> original = new LinkedHashMap<>(src);
                input.decorate(src);
                Map<String, Object> mapped = new LinkedHashMap<>();
                mapping.translateAll(src, mapped);
                // The lookup uses mapped values, since target keys carry the names and values the
                // copy would write.
                Map<String, Object> tar = find(target, param.getTargetTable(), keys, mapped);
                total++;
                String result = null;
                List<String> diff = new ArrayList<>();
                if (tar == null) {
                    result = "tar_no_exist";
                    missing++;
                } else if ("CheckUpdate".equals(strategy) && tsExpr != null) {
                    if (!D.x(judge(tsExpr, src, tar))) {
                        result = "tar_no_syn";
                        notSyn++;
                    }
                } else {
                    // With fields [name, amount], a mapped amount of 5 and a target amount of 5.00
                    // count as the same; a differing name puts only "name" in diff.
                    for (String f : fields) {
                        if (!same(mapped.get(f), tar.get(f))) {
                            diff.add(f);
                        }
                    }
                    if (!diff.isEmpty()) {
                        result = "tar_no_same";
                        notSame++;
                    }
                }
                if (result != null) {
                    // Only mismatches get a detail row; src_pk is null when the source object has
                    // no primary key.
                    detail(exe, result, primaryKey == null ? null : original.get(primaryKey), keys, mapped, original, tar,
                            diff, digest(D.s(comp.get("digest")), src, tar));
                }
                // Reported after every record, matched or not, so the completed work equals the
                // records read.
                progress.compared(total);
            }
        } finally {
            // Disposed even on failure; the counts below are not set when an exception escapes.
            input.dispose();
            param.dispose();
        }
        exe.set("total_count", total);
        exe.set("tar_no_exist_count", missing);
        exe.set("tar_no_same_count", notSame);
        exe.set("tar_no_syn_count", notSyn);
    }

    private static List<String> fields(DynamicObject comp, DataCopyParam param) {
        List<String> fields = new ArrayList<>();
        // An explicit comma list wins over the mapping. "Name(x), amount" gives [name, amount]:
        // the part from '(' on is dropped and names are lowercased to match target column labels,
        // while a name that starts with '(' is kept whole.
        String list = D.s(comp.get("tar_field"));
        if (list != null) {
            for (String f : list.split(",")) {
                String name = f.trim();
                int p = name.indexOf('(');
                fields.add((p > 0 ? name.substring(0, p) : name).toLowerCase());
            }
            return fields;
        }
        // Without a list, every mapped target column except the candidate keys is compared, since
        // the keys were already matched by the lookup.
        for (DynamicObject row : param.getMappings()) {
            String f = row.getString("mapping_tar_column").toLowerCase();
            if (!D.x(row.get("candidate_key"))) {
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * The script sees the decorated source as src and the target row as tar; it is compiled again
     * for every record.
     */
    private static Object judge(String expr, Map<String, Object> src, Map<String, Object> tar) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("src", src);
        ctx.put("tar", tar);
        return Script.compile(expr).eval(ctx);
    }

    /**
     * When either side is null, both must give null through D.s to match. If either side is a
     * Number, both trimmed texts are parsed as BigDecimal and compared by value, so 1 and "1.00"
     * match and non-numeric text never matches a number. Otherwise the toString texts must be
     * exactly equal.
     */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return D.s(a) == null && D.s(b) == null;
        }
        if ((a instanceof Number || b instanceof Number)) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** The digest template with #{src.x} / #{tar.x} replaced by the records' values. */
    static String digest(String template, Map<String, Object> src, Map<String, Object> tar) {
        if (template == null) {
            return null;
        }
        Matcher m = DIGEST.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Map<String, Object> rec = "src".equals(m.group(1)) ? src : tar;
            // Field names are lowercased to match the lowercased target labels; a missing record
            // or field gives empty text.
            Object v = rec == null ? null : rec.get(m.group(2).toLowerCase());
            // quoteReplacement keeps $ and backslashes in values literal instead of treating them
            // as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(D.s(v, "")));
        }
        m.appendTail(sb);
        String s = sb.toString();
        // The result is cut to its first 255 characters.
        return s.length() > 255 ? s.substring(0, 255) : s;
    }

    private static void detail(DynamicObject exe, String result, Object srcPk, List<String> keys, Map<String, Object> mapped,
            Map<String, Object> src, Map<String, Object> tar, List<String> diff, String digest) {
        DynamicObject det = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");
        det.set("data_comp_exe", exe.getPkValue());
        det.set("src_pk", D.s(srcPk));
        StringBuilder tarPk = new StringBuilder();
        // tar_pk joins the mapped candidate key values in key order with commas, so keys [org,
        // code] with values 1 and A give "1,A", and null values become empty text.
        for (String k : keys) {
            tarPk.append(tarPk.length() == 0 ? "" : ",").append(D.s(mapped.get(k), ""));
        }
        det.set("tar_pk", tarPk.toString());
        det.set("comp_result", result);
        det.set("compensate_state", "N");
        det.set("diff_fields", String.join(",", diff));
        det.set("digest", digest);
        // src_data_tag holds the record as read before decoration; tar_data_tag is null for a
        // missing target.
        det.set("src_data_tag", Json.toString(src));
        det.set("tar_data_tag", tar == null ? null : Json.toString(tar));
        det.set("createtime", new Timestamp(System.currentTimeMillis()));
        // Each detail is saved as soon as it is found, so rows written before a failure or cancel
        // remain.
        SaveServiceHelper.save(new DynamicObject[] { det });
    }

    static Connection jdbc(ConnectionWrapper cn) {
        // Only database connections can be queried; the message names the connection's configured
        // number when it has a config.
        if (!(cn instanceof JdbcConnectionWrapper)) {
            throw new IscBizException(String.format("目标系统连接（%s）不是数据库连接，无法对比。",
                    cn.getConfig() == null ? null : cn.getConfig().get("number")));
        }
        return ((JdbcConnectionWrapper) cn).getConnection();
    }

    private static Map<String, Object> find(Connection c, String table, List<String> keys, Map<String, Object> tar) {
        // Builds "select * from table where k1 = ? and k2 = ?"; names go into the SQL text and
        // values are bound as parameters.
        StringBuilder sql = new StringBuilder("select * from ").append(table).append(" where ");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "" : " and ").append(keys.get(i)).append(" = ?");
        }
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < keys.size(); i++) {
                // A key missing from the mapped record binds null, and "= null" matches no row, so
                // such a record is reported as missing.
                ps.setObject(i + 1, tar.get(keys.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is used.
                if (!rs.next()) {
                    return null;
                }
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Labels are lowercased so lookups by mapped field names do not depend on the
                    // database's letter case.
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                return row;
            }
        } catch (SQLException e) {
            // An SQL error ends the whole comparison as a business exception that keeps the cause.
            throw new IscBizException("查询目标数据失败：" + e.getMessage(), e);
        }
    }
}
