/*
 * Wraps JDBC for the rest of the code. Every query and update goes through prepare, which creates
 * the statement and binds values through bind. Every SQLException is turned by failed into an
 * IscBizException that carries the SQL. Rows are built into DataRow objects by labels and row, and
 * value reads CLOB columns into strings. The list and single-row methods close the statement and
 * result set before returning, while executeQuery hands both to a RowReader. The size estimator
 * and the close helpers stand apart from the statement path.
 */
package kd.isc.iscb.util.db;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Plain JDBC helpers. Statement values are always bound as parameters: values[i] is bound with
 * the java.sql.Types code types[i]; without a type code the driver picks the type. SQL failures
 * are raised as IscBizException naming the statement.
 */
public final class DbUtil {

    private DbUtil() {
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    public static Object executeScalar(Connection cn, String sql) {
        // Empty lists bind nothing, so the SQL must have no placeholders.
        return executeScalar(cn, sql, Collections.emptyList(), Collections.<Integer>emptyList());
    }

    public static Object executeScalar(Connection cn, String sql, List<?> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types); ResultSet rs = ps.executeQuery()) {
            // Only the first row is read; any further rows are dropped when the result set closes.
            return rs.next() ? value(rs, 1) : null;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /**
     * The first column of the first row as a number, 0 when there is no row or the value is null.
     */
    public static long executeCount(Connection cn, String sql, List<?> values, List<Integer> types) {
        return D.l(executeScalar(cn, sql, values, types));
    }

    /**
     * The first row, or null when there is none.
     */
    public static DataRow executeRow(Connection cn, String sql) {
        return executeRow(cn, sql, Collections.emptyList(), Collections.<Integer>emptyList());
    }

    public static DataRow executeRow(Connection cn, String sql, List<?> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types); ResultSet rs = ps.executeQuery()) {
            // Unlike executeScalar, all columns are kept, under the labels that labels()
            // normalizes.
            return rs.next() ? row(rs, labels(rs)) : null;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    public static List<DataRow> executeList(Connection cn, String sql, List<?> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types); ResultSet rs = ps.executeQuery()) {
            // Labels are worked out once per result set and shared by every row.
            String[] labels = labels(rs);
            List<DataRow> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(row(rs, labels));
            }
            // No rows gives an empty list, never null.
            return rows;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /**
     * Runs the query and reads its rows one at a time. The reader must be closed; that closes the
     * statement but not the connection.
     */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<Integer> types) {
        return executeQuery(cn, sql, values, types, 0);
    }

    /**
     * As executeQuery, asking the driver to fetch fetchSize rows at a time (0 leaves the driver's
     * default).
     */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<Integer> types,
            int fetchSize) {
        // Declared outside the try so the catch can close a statement whose query failed.
        PreparedStatement ps = null;
        try {
            ps = prepare(cn, sql, values, types);
            if (fetchSize > 0) {
                ps.setFetchSize(fetchSize);
            }
            // From here the reader owns the statement and result set; nothing is closed on
            // success.
            return new RowReader(sql, ps, ps.executeQuery());
        } catch (SQLException e) {
            // If setFetchSize or executeQuery fails, the statement has no owner yet, so it is
            // closed here; a statement that prepare already closed is closed again, which JDBC
            // treats as a no-op.
            close(ps);
            throw failed(sql, e);
        }
    }

    /**
     * Runs an insert, update, delete or DDL statement and returns the number of rows changed.
     */
    public static int executeUpdate(Connection cn, String sql, List<?> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types)) {
            // JDBC gives 0 for statements, such as DDL, that return nothing.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /**
     * Runs the statement once for every list of values in the batch, all with the same types.
     */
    public static int[] executeBatch(Connection cn, String sql, List<? extends List<?>> batch, List<Integer> types) {
        // A null or empty batch never touches the connection.
        if (batch == null || batch.isEmpty()) {
            return new int[0];
        }
        // Prepared directly rather than through prepare, because binding happens once per row
        // before each addBatch.
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (List<?> values : batch) {
                bind(ps, values, types);
                ps.addBatch();
            }
            // One count per row, in batch order, as the driver reports them.
            return ps.executeBatch();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            // Any exception from close is swallowed, which makes this usable in cleanup after
            // another error.
            resource.close();
        } catch (Exception e) {
            // closing is best effort
        }
    }

    /**
     * Ends the connection's open transaction, committing it when commit is true and rolling it
     * back otherwise, then closes the connection. A connection in auto-commit mode, or anything
     * that is not a JDBC connection, is just closed.
     */
    public static void close(AutoCloseable resource, boolean commit) {
        if (resource instanceof Connection) {
            Connection cn = (Connection) resource;
            try {
                // A closed connection is only passed on to close; no commit or rollback is tried.
                if (!cn.isClosed() && !cn.getAutoCommit()) {
                    if (commit) {
                        cn.commit();
                    } else {
                        cn.rollback();
                    }
                }
            } catch (SQLException e) {
                // On a failed commit or rollback the connection is still closed before the error
                // is raised; the close below is then never reached.
                close(cn);
                throw new IscBizException(commit ? "Commit failed." : "Rollback failed.", e);
            }
        }
        // For a connection, this is reached only after a successful commit or rollback, or when
        // nothing had to be ended.
        close(resource);
    }

    /**
     * Rough number of bytes the object takes in memory: strings count two bytes a character,
     * collections, maps and arrays the sum of their elements, shared objects once.
     */
    public static long getObjectSize(Object value) {
        // The identity map records the objects already counted, comparing them by reference rather
        // than by equals.
        return size(value, new IdentityHashMap<>());
    }

    private static long size(Object value, Map<Object, Boolean> seen) {
        if (value == null) {
            return 0;
        }
        if (value instanceof CharSequence) {
            // For example, "abc" counts 40 + 2 × 3 = 46.
            return 40L + 2L * ((CharSequence) value).length();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character
                || value instanceof java.util.Date) {
            // Boxed values and dates count a flat 16 and are not recorded in seen, so each
            // occurrence counts again.
            return 16;
        }
        // A repeat visit counts 0, which also ends cycles such as a list that contains itself.
        if (seen.put(value, Boolean.TRUE) != null) {
            return 0;
        }
        if (value instanceof byte[]) {
            // byte[] is counted directly; other primitive arrays take the reflective path below.
            return 16L + ((byte[]) value).length;
        }
        if (value instanceof Map) {
            // For example, {"a": 1} counts 48 + 32 + 42 + 16 = 138.
            long total = 48;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                total += 32 + size(e.getKey(), seen) + size(e.getValue(), seen);
            }
            return total;
        }
        if (value instanceof Collection) {
            long total = 40;
            for (Object item : (Collection<?>) value) {
                // For example, a list holding "ab" counts 40 + 8 + 44 = 92.
                total += 8 + size(item, seen);
            }
            return total;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            long total = 16;
            for (int i = 0; i < length; i++) {
                // Array.get boxes primitive elements, so an int[3] counts 16 + 3 × (8 + 16) = 88.
                total += 8 + size(Array.get(value, i), seen);
            }
            return total;
        }
        // Any other object counts 16; its fields are not followed.
        return 16;
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<?> values, List<Integer> types)
            throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        try {
            // If binding fails, the statement is closed here, since the caller never receives it
            // to close.
            bind(ps, values, types);
            return ps;
        } catch (SQLException | RuntimeException e) {
            close(ps);
            throw e;
        }
    }

    private static void bind(PreparedStatement ps, List<?> values, List<Integer> types) throws SQLException {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            // A null or short types list leaves the remaining parameters untyped.
            Integer type = types != null && i < types.size() ? types.get(i) : null;
            bind(ps, i + 1, values.get(i), type);
        }
    }

    private static void bind(PreparedStatement ps, int index, Object value, Integer type) throws SQLException {
        if (value == null) {
            // Without a type code, a null is bound as Types.NULL.
            ps.setNull(index, type == null ? Types.NULL : type);
            return;
        }
        if (type == null) {
            // java.util.Date values, java.sql.Date included, go in as the Timestamp that D.t
            // gives; everything else is passed as it is.
            ps.setObject(index, value instanceof java.util.Date ? D.t(value) : value);
            return;
        }
        // With a type code, the value is first converted by the D helper for that Java type, so a
        // String bound as Types.BIGINT goes through D.l before setLong.
        switch (type) {
        case Types.BIGINT:
            ps.setLong(index, D.l(value));
            break;
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            ps.setInt(index, D.i(value));
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            ps.setBigDecimal(index, D.n(value));
            break;
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            // DOUBLE, FLOAT and REAL all go through D.n and then doubleValue, so REAL is not
            // narrowed to float here.
            ps.setDouble(index, D.n(value).doubleValue());
            break;
        case Types.BOOLEAN:
        case Types.BIT:
            ps.setBoolean(index, D.x(value));
            break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
            // Blank text is bound as it is; only null becomes SQL NULL.
            ps.setString(index, value instanceof String ? (String) value : D.s(value));
            break;
        case Types.TIMESTAMP:
        case Types.DATE:
        case Types.TIME:
            // DATE and TIME are bound as full timestamps too.
            ps.setTimestamp(index, D.t(value));
            break;
        default:
            // Any other code is left to setObject, which asks the driver to convert the value to
            // that SQL type.
            ps.setObject(index, value, type);
        }
    }

    private static String[] labels(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        String[] labels = new String[meta.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            String label = meta.getColumnLabel(i + 1);
            // A null or empty label falls back to the column name.
            label = label == null || label.isEmpty() ? meta.getColumnName(i + 1) : label;
            // unquoted names come back in lower case, as the platform's databases give them
            labels[i] = label.equals(label.toUpperCase()) ? label.toLowerCase() : label;
        }
        return labels;
    }

    private static DataRow row(ResultSet rs, String[] labels) throws SQLException {
        // A capacity of twice the column count keeps the map from resizing while it fills.
        Map<String, Object> values = new LinkedHashMap<>(labels.length * 2);
        for (int i = 0; i < labels.length; i++) {
            // A column whose label repeats an earlier one overwrites it, so such a row has fewer
            // entries than the result set has columns.
            values.put(labels[i], value(rs, i + 1));
        }
        return new DataRow(values);
    }

    /**
     * Character large objects are read into strings, so rows stay usable after the result set
     * is closed.
     */
    private static Object value(ResultSet rs, int index) throws SQLException {
        Object value = rs.getObject(index);
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            // The reader is closed and the CLOB freed even when reading fails.
            try (Reader reader = clob.getCharacterStream()) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                    sb.append(buffer, 0, n);
                }
                return sb.toString();
            } catch (IOException e) {
                // Wrapped as SQLException so the public methods report it through failed, together
                // with the SQL.
                throw new SQLException("Cannot read CLOB column " + index, e);
            } finally {
                clob.free();
            }
        }
        return value;
    }

    private static IscBizException failed(String sql, SQLException e) {
        // The SQL text goes into the message; the bound values do not.
        return new IscBizException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
    }

    /**
     * Reader over an open result set. Labels are read lazily on the first read. closed makes close
     * idempotent and makes later reads return null.
     */
    private static final class RowReader implements ObjectReader<DataRow> {

        private final String sql;
        private final PreparedStatement ps;
        private final ResultSet rs;
        private String[] labels;
        private boolean closed;

        RowReader(String sql, PreparedStatement ps, ResultSet rs) {
            this.sql = sql;
            this.ps = ps;
            this.rs = rs;
        }

        @Override
        public DataRow read() {
            if (closed) {
                return null;
            }
            try {
                if (labels == null) {
                    labels = labels(rs);
                }
                if (rs.next()) {
                    // Each call returns at most one row; the result set cursor is the reader's
                    // only position.
                    return row(rs, labels);
                }
            } catch (SQLException e) {
                // A read error closes the reader before it is reported, so the caller need not
                // close it after a failure.
                close();
                throw failed(sql, e);
            }
            // Reaching the end closes the statement at once, so a fully read reader holds nothing
            // open.
            close();
            return null;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                // The result set is closed first, then its statement; errors while closing are
                // swallowed by DbUtil.close.
                DbUtil.close(rs);
                DbUtil.close(ps);
            }
        }
    }
}
