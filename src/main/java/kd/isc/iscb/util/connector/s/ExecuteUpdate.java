/*
 * Script function that runs one change statement through DbUtil.executeUpdate and, when built with
 * commit, commits the connection's open transaction right away.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.SQLException;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * execute_update([connection,] sql, [params]): runs an insert, update or delete and gives the
 * count of rows; with commit, a connection outside auto-commit is committed after it.
 */
public class ExecuteUpdate implements NativeFunction {

    /**
     * When false, the change stays in the connection's transaction for the caller to end.
     */
    private final boolean commit;

    public ExecuteUpdate(boolean commit) {
        this.commit = commit;
    }

    @Override
    public String name() {
        return "execute_update";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        SqlFunction f = new SqlFunction(name(), args);
        int count = DbUtil.executeUpdate(f.connection, f.sql, f.params, null);
        try {
            // Reached only after the update succeeded; an auto-commit connection is skipped
            // because JDBC raises an error on commit in that mode.
            if (commit && !f.connection.getAutoCommit()) {
                f.connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return count;
    }
}
