/*
 * Opens connections for system connections and runs simple reads on them. getConnection loads the
 * isc_database_link record, requires a licence, then has DatabaseType pick the factory for the
 * record's database_type and connect. The licence comes either from IscLicenseUtil for the
 * connection or from a per-thread stack of resource-licence flags. Callers push a flag before the
 * call and pop it after, in a finally, as test does. checkConnection validates a data source's
 * link without opening it, and query builds a parameterised SELECT from filter maps and hands the
 * rows back as maps.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Opens the connections of system connections (isc_database_link) through their type's factory.
 *
 * A connection is opened only under a licence: either the system connection holds one of the
 * tenant's licences, or the caller has pushed that the resource it works for has a resource
 * licence (pushResLicense, undone by popResLicense in the same thread).
 */
public final class ConnectionManager {
    /**
     * Each thread has its own stack, so nested callers can each push a flag; only the top flag
     * counts. For example, push(true) then push(false) leaves false on top, so a licence on the
     * system connection is needed again until the inner pop.
     */
    private static final ThreadLocal<Deque<Boolean>> RES_LICENSE = ThreadLocal.withInitial(ArrayDeque::new);

    private ConnectionManager() {
    }

    public static void pushResLicense(boolean hasLicense) {
        RES_LICENSE.get().push(hasLicense);
    }

    public static void popResLicense() {
        Deque<Boolean> stack = RES_LICENSE.get();
        // Popping an empty stack does nothing, so an extra pop does not throw.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    private static boolean resHasLicense() {
        Boolean top = RES_LICENSE.get().peek();
        // An empty stack gives null, which counts as having no resource licence.
        return top != null && top;
    }

    /** Opens a connection of the system connection with this id. */
    public static ConnectionWrapper getConnection(long dblinkId) {
        // Loaded first so that a missing record fails before the licence check, and so that the
        // licence error can name the connection's number.
        DynamicObject cfg = ConnectionConfig.getConfig(dblinkId);
        // The thread's resource licence is checked first; IscLicenseUtil is asked only when that
        // flag is absent or false.
        if (!resHasLicense() && !IscLicenseUtil.hasLicense(dblinkId)) {
            throw new IscBizException(String.format(ResManager.loadKDString("系统连接（%s）没有可用的许可，无法建立连接。",
                    "ConnectionManager_0", "isc-iscb-platform-core"), cfg.getString("number")));
        }
        return DatabaseType.get(cfg.getString("database_type")).connect(cfg);
    }

    /** The indexes of a table of the connection, by index name. */
    public static Map<String, Index> GetIndexInfo(ConnectionWrapper cn, String table) {
        return cn.getIndexInfo(table);
    }

    /**
     * Tests the system connection: opens it and lets its factory check that the system answers.
     * A test needs no licence; it only checks that the system can be reached.
     */
    public static void test(long dblinkId) {
        // The pushed true satisfies getConnection's licence check. The finally pops it even when
        // connecting or testing fails, after try-with-resources has already closed the connection.
        pushResLicense(true);
        try (ConnectionWrapper cn = getConnection(dblinkId)) {
            cn.getFactory().test(cn);
        } finally {
            popResLicense();
        }
    }

    /**
     * Checks that a data source (isc_data_source) has a system connection that can be used: it
     * must name one, the connection must exist and not be disabled.
     */
    public static void checkConnection(DynamicObject dataSource) {
        Object link = dataSource == null ? null : dataSource.get("dblink");
        // dblink may hold the linked record or just its id; either way the result is a number,
        // with 0 meaning none.
        long id = link instanceof DynamicObject ? D.l(((DynamicObject) link).getPkValue()) : D.l(link);
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据源（%s）未指定系统连接。",
                    "ConnectionManager_1", "isc-iscb-platform-core"), dataSource == null ? null : dataSource.get("number")));
        }
        DynamicObject cfg = ConnectionConfig.getConfig(id);
        // Only an enable value of "0" counts as disabled; any other value, null included, passes.
        if ("0".equals(D.s(cfg.get("enable")))) {
            throw new IscBizException(String.format(ResManager.loadKDString("系统连接（%s）已禁用。",
                    "ConnectionManager_2", "isc-iscb-platform-core"), cfg.getString("number")));
        }
    }

    /**
     * Reads the records of a table of the connection: the head fields the requires name, where the
     * filters hold ("(" column compare value ")" joined by AND/OR), values passed as parameters.
     */
    public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
            List<Map<String, Object>> filters, Map<String, Object> options) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<String> columns = new ArrayList<>();
        for (Map.Entry<String, Object> e : requires.entrySet()) {
            // Entries whose value is a Map are not head columns and are left out. If none remain,
            // every column is selected.
            if (!(e.getValue() instanceof Map)) {
                columns.add(e.getKey());
            }
        }
        sql.append(columns.isEmpty() ? "*" : String.join(", ", columns)).append(" FROM ").append(entity);
        List<Object> values = new ArrayList<>();
        if (filters != null && !filters.isEmpty()) {
            sql.append(" WHERE ");
            for (Map<String, Object> f : filters) {
                // filter_link joins this filter to the one before it: "or" in any case becomes OR,
                // and every other non-null value becomes AND.
                String link = D.s(f.get("filter_link"));
                if (link != null) {
                    sql.append(' ').append("OR".equalsIgnoreCase(link) ? "OR" : "AND").append(' ');
                }
                // The comparison defaults to "=" and, since it is written into the SQL text, must
                // be one of the listed operators; only lower-case like is accepted.
                String compare = D.s(f.get("filter_compare"), "=");
                if (!compare.matches("=|<>|!=|>|<|>=|<=|like")) {
                    throw new IscBizException(String.format(ResManager.loadKDString("不支持的比较符：%s。",
                            "ConnectionManager_3", "isc-iscb-platform-core"), compare));
                }
                String column = D.s(f.get("filter_column"));
                // The column is written into the SQL text, so it must be a plain identifier; "a.b"
                // or a blank is rejected.
                if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    throw new IscBizException(String.format(ResManager.loadKDString("过滤字段不合法：%s。",
                            "ConnectionManager_4", "isc-iscb-platform-core"), column));
                }
                String left = D.s(f.get("filter_left_bracket"), "");
                String right = D.s(f.get("filter_right_bracket"), "");
                // The bracket strings may hold only "(" or ")" and blanks, so a filter can open or
                // close groups but add nothing else.
                if (!left.matches("[(\\s]*") || !right.matches("[)\\s]*")) {
                    throw new IscBizException(String.format(ResManager.loadKDString("过滤括号不合法：%s %s。",
                            "ConnectionManager_5", "isc-iscb-platform-core"), left, right));
                }
                // For example, filters {left bracket "(", column a, value 1} and {link "or",
                // compare ">", column b, right bracket ")", value 2} give " WHERE (a = ? OR b >
                // ?)" with the values [1, 2].
                sql.append(left).append(column).append(' ').append(compare).append(" ?")
                        .append(right);
                // Values are added in the same order as their placeholders appear in the SQL.
                values.add(f.get("filter_value"));
            }
        }
        // ConnectionWrapper's own executeQuery throws unless a subclass overrides it, so only
        // database connections can be queried this way.
        ObjectReader<DataRow> rows = cn.executeQuery(sql.toString(), values, null);
        return new ObjectReader<Map<String, Object>>() {
            @Override
            public Map<String, Object> read() {
                DataRow row = rows.read();
                // Each row is copied into a new LinkedHashMap. A null from the row reader marks
                // the end and is passed on unchanged.
                return row == null ? null : new LinkedHashMap<>(row.toMap());
            }

            @Override
            public void close() {
                // Closing this reader closes the underlying row reader; the connection itself
                // stays open for the caller to close.
                rows.close();
            }
        };
    }
}
