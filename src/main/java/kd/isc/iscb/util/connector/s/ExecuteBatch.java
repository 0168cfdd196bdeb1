/*
 * Script function that parses its arguments through SqlFunction, treats each parameter as one row
 * of values, and runs all the rows through DbUtil.executeBatch on one statement.
 */
package kd.isc.iscb.util.connector.s;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * execute_batch([connection,] sql, [[params], ...]): runs the statement once a parameter list, in
 * one batch, and gives the counts.
 */
public class ExecuteBatch implements NativeFunction {

    @Override
    public String name() {
        return "execute_batch";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        SqlFunction f = new SqlFunction(name(), args);
        List<List<?>> batch = new ArrayList<>();
        for (Object row : f.params) {
            // Every parameter must be a list; a non-list entry fails with ClassCastException.
            batch.add((List<?>) row);
        }
        List<Integer> counts = new ArrayList<>();
        // No type codes are passed, so the driver picks each parameter's type; an empty batch
        // gives an empty list without touching the database.
        for (int n : DbUtil.executeBatch(f.connection, f.sql, batch, null)) {
            counts.add(n);
        }
        return counts;
    }
}
