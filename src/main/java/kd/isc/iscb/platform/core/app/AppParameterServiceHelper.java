/*
 * Reads and writes the application's parameters in t_isc_app_param through connections on the ISCB
 * route. It keeps an unmodifiable copy of the last full read in the volatile cache field.
 * getAllParameters always queries the database and refreshes that copy, while the FromCache
 * readers reuse the copy and fall back to a full read while it is null. putAppParameters and
 * removeAppParameter are synchronized on the class and null the copy in finally, so the next
 * cached read goes back to the database even when a write stops part way.
 */
package kd.isc.iscb.platform.core.app;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.entity.param.AppParam;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The application's parameters, stored as text in t_isc_app_param (entity isc_app_param: key,
 * value). The "FromCache" readers keep one in-process copy, dropped by every write and by
 * resetAppParamCache.
 */
public final class AppParameterServiceHelper {

    /**
     * The route name passed to TX.getConnection for every read and write in this class.
     */
    private static final String ROUTE = "ISCB";
    /**
     * Null means nothing is loaded. When set, it holds an unmodifiable map, so readers copy it
     * before handing it out.
     */
    private static volatile Map<String, Object> cache;

    private AppParameterServiceHelper() {
    }

    /** Every stored parameter, read from the database, in key order. */
    public static Map<String, Object> getAllParameters() {
        Map<String, Object> params = new LinkedHashMap<>();
        Connection cn = TX.getConnection(ROUTE, true);
        try {
            for (DataRow row : DbUtil.executeList(cn, "select fkey, fvalue from t_isc_app_param order by fkey",
                    Collections.emptyList(), Collections.<Integer>emptyList())) {
                params.put(D.s(row.get("fkey")), row.get("fvalue"));
            }
        } finally {
            DbUtil.close(cn);
        }
        // The kept copy is separate from params and cannot be changed, so a caller that edits the
        // returned map does not change what later cached reads see.
        cache = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        return params;
    }

    /** Every stored parameter from the in-process copy, loaded on first use. */
    public static Map<String, Object> getAllParametersFromCache() {
        Map<String, Object> c = cache;
        if (c == null) {
            c = getAllParameters();
        }
        // A fresh copy is made on every call, so the caller may change it freely.
        return new LinkedHashMap<>(c);
    }

    public static Object getParameterFromCache(String key) {
        return getAllParametersFromCache().get(key);
    }

    /** This application's parameters, as the platform's parameter service knows them. */
    public static AppParam getAppParam() {
        AppParam param = new AppParam();
        param.setAppId("iscb");
        return param;
    }

    /** One parameter, read from the database; null when it is not stored. */
    public static Object getAppParam(String key) {
        Connection cn = TX.getConnection(ROUTE, true);
        try {
            return DbUtil.executeScalar(cn, "select fvalue from t_isc_app_param where fkey = ?",
                    Collections.singletonList(key), Collections.singletonList(Types.VARCHAR));
        } finally {
            DbUtil.close(cn);
        }
    }

    /** Stores each parameter as text (null stays null), replacing an earlier value of that key. */
    public static synchronized void putAppParameters(Map<String, Object> params) {
        // Null or empty input returns before any connection is opened and leaves the cache as it
        // is.
        if (params == null || params.isEmpty()) {
            return;
        }
        Connection cn = TX.getConnection(ROUTE, false);
        try {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Values are stored through String.valueOf, so an Integer 5 is stored as "5" and
                // reads back as text, not as a number.
                String value = e.getValue() == null ? null : String.valueOf(e.getValue());
                int n = DbUtil.executeUpdate(cn, "update t_isc_app_param set fvalue = ? where fkey = ?",
                        Arrays.asList(value, e.getKey()), Arrays.asList(Types.CLOB, Types.VARCHAR));
                // n counts the rows updated; 0 means the key was not stored yet, so a new row is
                // inserted.
                if (n == 0) {
                    // The new fid is one more than the largest stored fid, e.g. 41 when the
                    // largest fid in the table is 40.
                    long id = DbUtil.executeCount(cn, "select max(fid) from t_isc_app_param",
                            Collections.emptyList(), Collections.<Integer>emptyList()) + 1;
                    DbUtil.executeUpdate(cn, "insert into t_isc_app_param (fid, fkey, fvalue) values (?, ?, ?)",
                            Arrays.asList(id, e.getKey(), value), Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.CLOB));
                }
            }
        } finally {
            // Cleared whether or not the loop finished, so no cached read keeps a value this call
            // may have changed.
            cache = null;
            DbUtil.close(cn, true);
        }
    }

    /**
     * Deletes the key's row. A key that is not stored deletes nothing, yet the cache is still
     * dropped.
     */
    public static synchronized void removeAppParameter(String key) {
        Connection cn = TX.getConnection(ROUTE, false);
        try {
            DbUtil.executeUpdate(cn, "delete from t_isc_app_param where fkey = ?", Collections.singletonList(key),
                    Collections.singletonList(Types.VARCHAR));
        } finally {
            cache = null;
            DbUtil.close(cn, true);
        }
    }

    /** Drops the in-process copy; the next cached read loads the stored parameters again. */
    public static void resetAppParamCache() {
        cache = null;
    }
}
