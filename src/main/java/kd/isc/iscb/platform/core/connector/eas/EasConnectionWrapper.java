/*
 * Runs SQL on the remote system's database by posting it to the connector installed there and
 * turning the JSON answer into rows. executeQuery does the round trip and wraps the rows of the
 * answer in a reader. executeCount and topSQL rewrite a query into a count or a limited form, and
 * executeCount sends its count through executeQuery.
 */
package kd.isc.iscb.platform.core.connector.eas;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.HttpConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * A connection to an EAS system: its HTTP address, and queries of the EAS system's database, which
 * the connector installed there runs for the hub it was deployed with.
 */
public class EasConnectionWrapper extends HttpConnectionWrapper {

    public EasConnectionWrapper(ConnectionFactory factory, DynamicObject config, String url) {
        super(factory, config, url);
    }

    /**
     * POST isc/connector/query {isc_hub, sql, values, types}; the connector answers the result as
     * {columns: [label...], rows: [[value...]...]}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ObjectReader<DataRow> executeQuery(String sql, List<?> values, List<Integer> types) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", ConnectorUtil.getIscHub(getConfig()));
        body.put("sql", sql);
        body.put("values", values);
        body.put("types", types);
        String base = getURL();
        // The whole answer is read and parsed here, before the reader is returned, so reading rows
        // makes no further calls.
        Map<String, Object> result = (Map<String, Object>) Json.toObject(NetUtil.readText(NetUtil.httpPost(
                base + (base.endsWith("/") ? "" : "/") + "isc/connector/query", Json.toString(body), "UTF-8", null)));
        List<String> columns = (List<String>) result.get("columns");
        Iterator<List<Object>> rows = ((List<List<Object>>) result.get("rows")).iterator();
        return new ObjectReader<DataRow>() {
            @Override
            public DataRow read() {
                // Null marks the end for the reader's callers once every row has been handed out.
                if (!rows.hasNext()) {
                    return null;
                }
                List<Object> row = rows.next();
                Map<String, Object> values = new LinkedHashMap<>();
                // Pairs each column label with the cell at the same index, so a row with fewer
                // cells than columns throws IndexOutOfBoundsException and extra cells are ignored;
                // a repeated label keeps the value of its last cell.
                for (int i = 0; i < columns.size(); i++) {
                    values.put(columns.get(i), row.get(i));
                }
                return new DataRow(values);
            }

            @Override
            public void close() {
                // the whole result came in the answer
            }
        };
    }

    /** How many rows the query gives, counted on the EAS system's database. */
    @Override
    public long executeCount(String sql, List<?> values, List<Integer> types) {
        // Wraps the query as a derived table: "select a from b" becomes "select count(1) from
        // (select a from b) t", and the first value of the first row is the count; the same bound
        // values and types still apply.
        try (ObjectReader<DataRow> reader = executeQuery("select count(1) from (" + sql + ") t", values, types)) {
            return D.l(reader.read().getValue(0));
        }
    }

    /** The query's first n rows, as the EAS system's SQL takes them: select top n. */
    @Override
    public String topSQL(String sql, int n) {
        // Trims the query, then inserts top after select and after an optional distinct, ignoring
        // case: "SELECT DISTINCT a FROM b" with n 5 gives "select DISTINCT top 5 a FROM b".
        // Without distinct, $1 adds nothing. A query that does not start with select comes back
        // trimmed but otherwise unchanged.
        return sql.trim().replaceFirst("(?i)^select\\s+(distinct\\s+)?", "select $1top " + n + " ");
    }
}
