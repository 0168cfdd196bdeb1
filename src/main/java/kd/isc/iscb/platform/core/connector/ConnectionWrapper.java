/*
 * Base of an open connection: it holds the factory that opened it and its isc_database_link
 * record, and it must be closed, e.g. by try-with-resources as ConnectionManager.test does. The
 * query and table methods throw UnsupportedOperationException carrying the SQL or table name
 * unless a database connection overrides them. Callers such as ConnectionManager.query therefore
 * work only on such connections.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * An open connection to a system: its factory, its configuration (the isc_database_link record)
 * and whatever the factory's kind of connection holds (a JDBC connection, an HTTP address, ...).
 */
public abstract class ConnectionWrapper implements AutoCloseable {
    private final ConnectionFactory factory;
    private final DynamicObject config;

    /**
     * Both are fixed at construction, and getConfig returns this same record, so changes to it are
     * shared with every holder of the wrapper.
     */
    protected ConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        this.factory = factory;
        this.config = config;
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public DynamicObject getConfig() {
        return config;
    }

    /** Releases what the connection holds; closing twice does nothing. */
    @Override
    public abstract void close();

    /** Runs a query; only a database connection can. */
    public ObjectReader<DataRow> executeQuery(String sql, List<?> values, List<Integer> types) {
        throw new UnsupportedOperationException(sql);
    }

    /** The fields of a table; only a database connection has tables. */
    public Table getTable(String tableName) {
        throw new UnsupportedOperationException(tableName);
    }

    /** The indexes of a table by name; only a database connection has tables. */
    public Map<String, Index> getIndexInfo(String tableName) {
        throw new UnsupportedOperationException(tableName);
    }

    /** The query limited to its first n rows, in the database's dialect; only a database connection has one. */
    public String topSQL(String sql, int n) {
        throw new UnsupportedOperationException(sql);
    }

    /** How many rows the query gives; only a database connection can run one. */
    public long executeCount(String sql, List<?> values, List<Integer> types) {
        throw new UnsupportedOperationException(sql);
    }
}
