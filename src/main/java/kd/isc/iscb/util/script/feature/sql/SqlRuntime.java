/*
 * Keeps the SQL connection for each thread in a static inheritable thread-local; setCurrent binds
 * or clears it, and getCurrent reads it.
 */
package kd.isc.iscb.util.script.feature.sql;

import java.sql.Connection;

/**
 * The database connection that SQL run by a script goes to, one for each running script (a script
 * run on a worker thread sees the connection of the thread that started it).
 */
public final class SqlRuntime {

    /**
     * Only threads created after the value is set inherit it, and their copy does not follow later
     * changes.
     */
    private static final InheritableThreadLocal<Connection> CURRENT = new InheritableThreadLocal<>();

    private SqlRuntime() {
    }

    public static Connection getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(Connection cn) {
        if (cn == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(cn);
        }
    }
}
