/*
 * Runs queries and counts on the "ISCB" database through one lazily opened connection. Count and
 * top-n requests are rewritten into SQL text before they run.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * A connection to the platform itself: queries run on the platform's own database, over a
 * connection taken at the first query and released on close.
 */
public class SelfConnectionWrapper extends ConnectionWrapper {
    /**
     * Null until first use and again after close. One connection serves all queries in between.
     */
    private Connection cn;

    public SelfConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        super(factory, config);
    }

    Connection connection() {
        // The connection is opened once; later calls reuse it until close.
        if (cn == null) {
            cn = TX.getConnection("ISCB", true);
        }
        return cn;
    }

    @Override
    public ObjectReader<DataRow> executeQuery(String sql, List<?> values, List<Integer> types) {
        return DbUtil.executeQuery(connection(), sql, values, types);
    }

    @Override
    public long executeCount(String sql, List<?> values, List<Integer> types) {
        // Counts by wrapping the query as a derived table, with the same bind values. For example,
        // "select a from b" becomes "select count(1) from (select a from b) t".
        return DbUtil.executeCount(connection(), "select count(1) from (" + sql + ") t", values, types);
    }

    /** The platform's SQL takes a query's first n rows as select top n. */
    @Override
    public String topSQL(String sql, int n) {
        // Only a leading select is rewritten, in any letter case and with an optional distinct.
        // For example, "select distinct a from b" with n=5 becomes "select distinct top 5 a from
        // b". Text that does not start with select comes back trimmed but otherwise unchanged.
        return sql.trim().replaceFirst("(?i)^select\\s+(distinct\\s+)?", "select $1top " + n + " ");
    }

    @Override
    public void close() {
        DbUtil.close(cn);
        // Cleared so that the next query opens a new connection instead of reusing the closed one.
        cn = null;
    }
}
