/*
 * Parses the argument array shared by the script SQL functions into a connection, a SQL string and
 * a parameter list. It fails, naming the function, when the connection or the SQL is missing.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * The arguments of the SQL functions of the scripts: a connection first (else the script's current
 * one, SqlRuntime), the SQL, then its parameters as a list.
 */
final class SqlFunction {

    final Connection connection;
    final String sql;
    final List<?> params;

    SqlFunction(String name, Object[] args) {
        // i is the index of the SQL argument: 1 when a connection leads, else 0.
        int i = args.length > 0 && args[0] instanceof Connection ? 1 : 0;
        this.connection = i == 1 ? (Connection) args[0] : SqlRuntime.getCurrent();
        if (connection == null) {
            throw new IllegalStateException(name + ": no database connection.");
        }
        if (args.length <= i || !(args[i] instanceof String)) {
            throw new IllegalArgumentException(name + ": the SQL is missing.");
        }
        this.sql = (String) args[i];
        // A list right after the SQL is the parameter list, and any later arguments are ignored;
        // otherwise all remaining arguments are the parameters, so f(sql, 1, 2) and f(sql, [1, 2])
        // both bind 1 and 2.
        this.params = args.length > i + 1 && args[i + 1] instanceof List ? (List<?>) args[i + 1]
                : args.length > i + 1 ? new ArrayList<>(java.util.Arrays.asList(args).subList(i + 1, args.length))
                : Collections.emptyList();
    }
}
