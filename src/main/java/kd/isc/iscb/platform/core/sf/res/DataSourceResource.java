/*
 * Hands out data source connections, caching them per thread between createConnectionPool and
 * disposeConnectionPool. A connection is looked up by resource id; when absent, it is opened
 * through ConnectionManager from the data source's dblink and stored in the thread's map. Disposal
 * closes every cached connection. Outside that bracket, each call opens a fresh connection that
 * nothing here tracks.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.util.dt.D;

/**
 * The connections of the data sources (ISC_DATA_SOURCE resources) a running script uses: one a
 * data source, opened through its system connection when first asked for, kept in the pool of the
 * running thread until the pool is disposed.
 */
public final class DataSourceResource {

    /**
     * Null on threads where no pool was created. Because the map is keyed by data source id, each
     * source has at most one connection per pool.
     */
    private static final ThreadLocal<Map<Long, ConnectionWrapper>> POOL = new ThreadLocal<>();

    private DataSourceResource() {
    }

    public static void createConnectionPool() {
        // Calling this again replaces the current map without closing the connections already in
        // it.
        POOL.set(new LinkedHashMap<>());
    }

    /** Closes the pool's connections. */
    public static void disposeConnectionPool() {
        Map<Long, ConnectionWrapper> pool = POOL.get();
        // The map is detached from the thread before closing, so a second dispose finds null and
        // does nothing.
        POOL.remove();
        if (pool != null) {
            for (ConnectionWrapper cn : pool.values()) {
                ConnectorUtil.close(cn);
            }
        }
    }

    /** The connection of the data source: from the pool when there is one, else new (the caller closes it). */
    public static ConnectionWrapper getConnection(Resource dataSource) {
        Map<Long, ConnectionWrapper> pool = POOL.get();
        ConnectionWrapper cn = pool == null ? null : pool.get(dataSource.getId());
        if (cn == null) {
            // Reached on a pool miss or when no pool exists; only in the first case is the new
            // connection kept for later calls.
            DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSource.getId(), "isc_data_source");
            cn = ConnectionManager.getConnection(D.l(ds.getDynamicObject("dblink").getPkValue()));
            if (pool != null) {
                pool.put(dataSource.getId(), cn);
            }
        }
        return cn;
    }
}
