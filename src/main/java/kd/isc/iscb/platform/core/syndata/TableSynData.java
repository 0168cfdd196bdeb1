/*
 * Reads a TABLE, ENTITY or VIEW integration object as the rows of one database table, over the
 * JDBC connection behind the link's wrapper. Each row is wrapped so its columns can be found by
 * property name regardless of case. The key is the schema's first primary key property, or else
 * the base schema's number field.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** The records of a TABLE/ENTITY schema are the rows of its table, read through the link's JDBC connection. */
public class TableSynData extends AbstractSynData {

    @Override
    public long queryCount(ConnectionWrapper cn, DynamicObject dataSchema) {
        // The count covers the whole table, because the query has no condition and no parameters.
        return DbUtil.executeCount(jdbc(cn), "select count(*) from " + table(dataSchema), new ArrayList<>(),
                new ArrayList<>());
    }

    @Override
    protected List<Map<String, Object>> read(ConnectionWrapper cn, DynamicObject dataSchema) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DataRow r : DbUtil.executeList(jdbc(cn), "select * from " + table(dataSchema), new ArrayList<>(),
                new ArrayList<>())) {
            // Wrapped so that lookups by prop_name, number_field or name_field find the column
            // whatever case the driver reports.
            rows.add(new CaseInsensitiveRow(r));
        }
        return rows;
    }

    @Override
    protected String keyOf(DynamicObject baseSchema, DynamicObject dataSchema) {
        for (DynamicObject p : dataSchema.getDynamicObjectCollection("prop_entryentity")) {
            // The first property flagged as a primary key is used, so for a composite key only its
            // first column identifies a record.
            if (D.x(p.get("is_primary_key"))) {
                return p.getString("prop_name");
            }
        }
        return baseSchema.getString("number_field");
    }

    private static String table(DynamicObject dataSchema) {
        String t = D.s(dataSchema.get("table_name"));
        // Falls back to the schema number when no table name is set.
        return t != null ? t : dataSchema.getString("number");
    }

    private static java.sql.Connection jdbc(ConnectionWrapper cn) {
        // A null connection or a wrapper of another kind stops the sync here with a business
        // error.
        if (!(cn instanceof JdbcConnectionWrapper)) {
            throw new IscBizException("只支持数据库连接的表同步参照数据。");
        }
        return ((JdbcConnectionWrapper) cn).getConnection();
    }

    /** A row whose columns are found whatever the case the database gave them. */
    private static final class CaseInsensitiveRow extends java.util.TreeMap<String, Object> {
        private static final long serialVersionUID = 1L;

        CaseInsensitiveRow(DataRow r) {
            // Column names differing only in case become one key; a later column overwrites an
            // earlier one.
            super(String.CASE_INSENSITIVE_ORDER);
            for (String k : r.keySet()) {
                put(k, r.get(k));
            }
        }
    }
}
