// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.host.Store;

/** SQL on the platform's database; a data set names its fields in lower case. */
public class DB {
    /** A JDBC connection of its own to the platform's database (auto-commit); the caller closes it. */
    public static Connection getConnection(DBRoute route) {
        return Store.connect();
    }

    /** A new id for a record of the table, from the store's sequence. */
    public static long genLongId(String table) {
        return Store.newId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection cn = Store.connect(); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase());
                }
                RowMeta meta = new RowMeta(fields);
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < values.length; i++) {
                        Object v = rs.getObject(i + 1);
                        values[i] = v instanceof java.sql.Clob ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length()) : v;
                    }
                    rows.add(new Row(meta, values));
                }
                return new DataSet(meta, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection cn = Store.connect(); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object v = params[i];
                ps.setObject(i + 1, v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }
}
