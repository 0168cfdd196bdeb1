/*
 * Reads and cleans up the event bindings and the event log that the connector on a remote system
 * keeps, using the factory's get and post helpers. Query answers are expected as JSON arrays of
 * arrays. Bindings and log pages become rows of strings, a single event keeps its values as they
 * came, and an answer that is not a list gives an empty result.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;

/** The event bindings and the event queue the connector on a K3Cloud system keeps for this platform. */
public final class K3EventUtils {

    private K3EventUtils() {
    }

    /** A page of the event bindings of this platform's isc hub, one row of texts each. */
    public static List<List<String>> queryEventBnd(ConnectionWrapper cn, int start, int limit) {
        // The hub is URL-encoded in UTF-8, so a space or & in it cannot break the query; paging
        // goes as, for example, start=0&limit=20.
        Object rows = K3CloudWebApiFactory.get(cn, "isc/connector/eventBindings?isc_hub="
                + java.net.URLEncoder.encode(ConnectorUtil.getIscHub(cn.getConfig()), java.nio.charset.StandardCharsets.UTF_8)
                + "&start=" + start + "&limit=" + limit);
        List<List<String>> out = new ArrayList<>();
        // An answer that is not a list gives an empty list instead of failing; each row must
        // itself be a list, or the cast throws.
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                List<String> r = new ArrayList<>();
                for (Object v : (List<?>) row) {
                    r.add(D.s(v));
                }
                out.add(r);
            }
        }
        return out;
    }

    /**
     * A page of the event queue the connector keeps on the system: params are the system's query
     * (FilterString, OrderString, StartRow, Limit); a row is id, entity, bill id, event, state,
     * created and modified time, trigger type and trigger id.
     */
    public static List<List<String>> queryByDatabaseLink(ConnectionWrapper cn, Map<String, Object> params) {
        // params is sent unchanged as the JSON body.
        return texts(K3CloudWebApiFactory.post(cn, "isc/connector/eventLogs/query", params));
    }

    /** One event of the queue: entity, bill id, event, state, created, modified, trigger type and id, error, data. */
    public static List<List<Object>> queryLogData(ConnectionWrapper cn, String id) {
        Object rows = K3CloudWebApiFactory.get(cn, "isc/connector/eventLogs/get?id="
                + java.net.URLEncoder.encode(id, java.nio.charset.StandardCharsets.UTF_8));
        List<List<Object>> out = new ArrayList<>();
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                // Copies each row, so callers can change it without touching the parsed answer.
                out.add(new ArrayList<>((List<?>) row));
            }
        }
        return out;
    }

    /** Deletes the events with these ids from the queue. */
    public static void deleteLogData(ConnectionWrapper cn, List<Object> ids) {
        Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("ids", ids);
        // The answer is ignored; an empty id list is still posted.
        K3CloudWebApiFactory.post(cn, "isc/connector/eventLogs/delete", body);
    }

    private static List<List<String>> texts(Object rows) {
        List<List<String>> out = new ArrayList<>();
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                List<String> r = new ArrayList<>();
                for (Object v : (List<?>) row) {
                    r.add(D.s(v));
                }
                out.add(r);
            }
        }
        return out;
    }
}
