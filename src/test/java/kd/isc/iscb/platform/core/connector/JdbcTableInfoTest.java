/*
 * Reads a table's description through JdbcConnectionWrapper on an in-memory H2 database. getTable
 * returns the columns with key flag, nullability, SQL type, precision and scale. getIndexInfo
 * returns each index by name, with its columns in order and their sort direction. The wrapper is
 * built around only the raw Connection, with its other two arguments null.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;

/** What the SQL tool's "desc" shows: a table's columns and indexes read from the database. */
class JdbcTableInfoTest {

    @Test
    void columnsKeysAndIndexesOfATable() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:desc1", "sa", "")) {
            try (Statement st = c.createStatement()) {
                // fid is the primary key and so not nullable; famount has no constraint and stays
                // nullable.
                st.execute("create table t_order (fid bigint primary key, fno varchar(30) not null, famount decimal(18,2))");
                // fno is indexed descending and famount ascending, so both directions appear in
                // one index.
                st.execute("create unique index idx_order_no on t_order (fno desc, famount)");
            }
            JdbcConnectionWrapper cn = new JdbcConnectionWrapper(null, null, c);
            // getTable accepts the lower-case name. getIndexInfo below is given the upper-case
            // name H2 stores for unquoted identifiers, and its index and column keys come back in
            // upper case too.
            Table t = cn.getTable("t_order");
            assertEquals(3, t.getFieldCount());
            // Fields are numbered in the table's column order, starting at 0.
            Column id = t.getField(0);
            assertTrue(id.isPrimaryKey());
            assertFalse(id.isNullable());
            Column amount = t.getField(2);
            assertEquals(Types.DECIMAL, amount.getOrginalSqlType());
            assertEquals(18, amount.getPrecision());
            assertEquals(2, amount.getScale());
            assertTrue(amount.isNullable());

            Map<String, Index> indexes = cn.getIndexInfo("T_ORDER");
            Index idx = indexes.get("IDX_ORDER_NO");
            assertTrue(idx.isUnique());
            assertEquals("FNO", idx.getColumns().get(0).getKey());
            // "D" marks the descending column.
            assertEquals("D", idx.getColumns().get(0).getValue());
            assertEquals("FAMOUNT", idx.getColumns().get(1).getKey());
            // A table that does not exist raises IllegalArgumentException instead of giving an
            // empty table.
            assertThrows(IllegalArgumentException.class, () -> cn.getTable("t_none"));
        }
    }
}
