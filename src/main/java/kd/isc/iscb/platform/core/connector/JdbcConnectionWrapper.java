/*
 * Holds the open java.sql.Connection made by JdbcConnectionFactory and answers the platform's
 * query and metadata calls on it. Queries and counts go through DbUtil with positional values and
 * their SQL types. Table and index lookups first pass the name through resolve, which finds the
 * case the database stored it in. SQLException from metadata becomes IllegalStateException. The
 * connection is released only by close.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

/** An open JDBC connection of a system connection. */
public class JdbcConnectionWrapper extends ConnectionWrapper {
    /**
     * getConnection hands out this same object, and close releases it for everyone holding it.
     */
    private final Connection connection;

    public JdbcConnectionWrapper(ConnectionFactory factory, DynamicObject config, Connection connection) {
        super(factory, config);
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        DbUtil.close(connection);
    }

    @Override
    public ObjectReader<DataRow> executeQuery(String sql, List<?> values, List<Integer> types) {
        return DbUtil.executeQuery(connection, sql, values, types);
    }

    /**
     * The table's columns in their order, from the database's metadata; "schema.table" names the
     * schema too. The name is looked up as given, then upper case, then lower case.
     */
    @Override
    public Table getTable(String tableName) {
        try {
            DatabaseMetaData md = connection.getMetaData();
            String[] name = resolve(md, tableName);
            Set<String> keys = new HashSet<>();
            // Primary key columns are gathered first so each column below can be flagged as part
            // of the key.
            try (ResultSet rs = md.getPrimaryKeys(null, name[0], name[1])) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            List<Column> fields = new ArrayList<>();
            // A null column pattern lists all columns, which JDBC orders by ORDINAL_POSITION
            // within the table.
            try (ResultSet rs = md.getColumns(null, name[0], name[1], null)) {
                while (rs.next()) {
                    String c = rs.getString("COLUMN_NAME");
                    // Nullable is true for columnNullable and also for columnNullableUnknown; only
                    // columnNoNulls gives false.
                    fields.add(new Column(c, rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, keys.contains(c)));
                }
            }
            // The name is the resolved one without its schema; for example a lookup of
            // sales.orders on a database storing ORDERS yields ORDERS.
            return new Table(name[1], fields);
        } catch (SQLException e) {
            // Metadata failures surface as IllegalStateException, not the IscBizException used in
            // JdbcConnectionFactory.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The table's indexes by name, each with its columns in order and "A"/"D" for the sort. */
    @Override
    public Map<String, Index> getIndexInfo(String tableName) {
        try {
            DatabaseMetaData md = connection.getMetaData();
            String[] name = resolve(md, tableName);
            Map<String, List<Pair<String, String>>> columns = new LinkedHashMap<>();
            Map<String, Boolean> unique = new LinkedHashMap<>();
            try (ResultSet rs = md.getIndexInfo(null, name[0], name[1], false, false)) {
                while (rs.next()) {
                    String index = rs.getString("INDEX_NAME");
                    if (index == null || rs.getString("COLUMN_NAME") == null) {
                        continue;
                    }
                    unique.put(index, !rs.getBoolean("NON_UNIQUE"));
                    // ASC_OR_DESC is kept as the driver reports it: A, D, or null where the driver
                    // gives no sort order.
                    columns.computeIfAbsent(index, k -> new ArrayList<>())
                            .add(new Pair<>(rs.getString("COLUMN_NAME"), rs.getString("ASC_OR_DESC")));
                }
            }
            Map<String, Index> indexes = new LinkedHashMap<>();
            for (Map.Entry<String, List<Pair<String, String>>> e : columns.entrySet()) {
                indexes.put(e.getKey(), new Index(e.getKey(), unique.get(e.getKey()), e.getValue()));
            }
            return indexes;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String[] resolve(DatabaseMetaData md, String tableName) throws SQLException {
        // The split is at the last dot: a.b.orders gives schema a.b and table orders; a leading
        // dot, as in .orders, counts as no schema.
        int dot = tableName.lastIndexOf('.');
        String schema = dot > 0 ? tableName.substring(0, dot) : null;
        String table = tableName.substring(dot + 1);
        for (String t : new String[]{table, table.toUpperCase(), table.toLowerCase()}) {
            // Each try cases the schema like the table; for Sales.Orders the tries are
            // Sales/Orders, then SALES/ORDERS, then sales/orders.
            String s = schema == null ? null : t.equals(table) ? schema : t.equals(table.toUpperCase())
                    ? schema.toUpperCase() : schema.toLowerCase();
            try (ResultSet rs = md.getTables(null, s, t, null)) {
                // The first combination the database reports is the one the caller's later
                // metadata calls use.
                if (rs.next()) {
                    return new String[]{s, t};
                }
            }
        }
        // IllegalArgumentException is not caught by the callers' SQLException handlers, so it
        // reaches their callers unchanged.
        throw new IllegalArgumentException("Table not found: " + tableName);
    }

    /** The query with a row limit (LIMIT, as H2, MySQL and PostgreSQL take it). */
    @Override
    public String topSQL(String sql, int n) {
        // For example select * from t and 10 give select * from t limit 10.
        return sql + " limit " + n;
    }

    @Override
    public long executeCount(String sql, List<?> values, List<Integer> types) {
        // The query becomes a derived table aliased t, so its placeholders keep their positions;
        // for example select id from a where x = ? is counted as select count(1) from (select id
        // from a where x = ?) t.
        return DbUtil.executeCount(connection, "select count(1) from (" + sql + ") t", values, types);
    }
}
