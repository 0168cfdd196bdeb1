/*
 * Script function that runs a stored procedure call on the connection SqlFunction chooses, binding
 * the parameters in order, and turns the first result into a script value. A result set becomes a
 * list of maps keyed by lower-cased column labels, in column order; otherwise the update count is
 * returned. SQL errors come out as IllegalStateException with the driver's message.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * execute_call([connection,] sql, [params]): calls a stored procedure ("{call p(?, ?)}"); gives
 * the rows of its result set, or the count of rows it changed.
 */
public class ExecuteCall implements NativeFunction {

    @Override
    public String name() {
        return "execute_call";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        SqlFunction f = new SqlFunction(name(), args);
        try (CallableStatement cs = f.connection.prepareCall(f.sql)) {
            for (int i = 0; i < f.params.size(); i++) {
                // JDBC parameters are 1-based, and setObject leaves each value's type to the
                // driver.
                cs.setObject(i + 1, f.params.get(i));
            }
            // execute gives false when the first result is an update count; only that first result
            // is ever read.
            if (!cs.execute()) {
                return cs.getUpdateCount();
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = cs.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Two columns whose labels lower-case alike share one key, and the later
                        // column's value wins.
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
