// Stand-in for the integration connector on a K3Cloud business system (a system that cannot be had
// here): a plain HTTP server keeping the connector's event bindings and event queue in its own
// embedded database. See README, "Stand-ins".
package standin.k3cloud;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Settings;
import kd.isc.iscb.util.misc.Json;

/**
 * Serves the connector's API under /.../isc/connector/ on 127.0.0.1 at the port of the setting
 * k3cloud.peer.port: eventBindings (GET isc_hub, start, limit; POST attach, detach), eventLogs/query (POST FilterString
 * of "FIELD op 'value'" conditions joined by AND, OrderString, StartRow, Limit), eventLogs/get
 * (GET id), eventLogs/delete and eventLogs/rePush (POST ids; a re-pushed event waits to be pushed
 * again, state W), deploy and undeploy (POST isc_hub; undeploy drops the hub's bindings). Its
 * data are loaded with load(JSON): {"bindings": [{...}], "events": [{...}]} by column name (at start
 * from the file the setting k3cloud.peer.data names).
 */
public final class K3CloudConnectorServer {
    private static final String DB = "jdbc:h2:mem:k3cloud_peer;DB_CLOSE_DELAY=-1";
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(FISCHUB|FFORMID|FBILLID|FSTATUS|FCreateDate|FModifyDate)\\s*(=|>=|<=)\\s*'((?:[^']|'')*)'\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ORDER = Pattern.compile("\\s*(FCreateDate|FModifyDate)\\s+(asc|desc)\\s*", Pattern.CASE_INSENSITIVE);
    private static HttpServer server;

    private K3CloudConnectorServer() {
    }

    /** Starts the server once; when the configured port is taken, on a free port, and the setting follows it. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(Settings.get("k3cloud.peer.port", "8097"));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e2) {
                throw new IllegalStateException(e2);
            }
        }
        Settings.set("k3cloud.peer.port", String.valueOf(server.getAddress().getPort()));
        server.createContext("/", K3CloudConnectorServer::handle);
        // started from a daemon thread, so that its dispatcher does not keep the program running
        Thread t = new Thread(server::start);
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        reset();
        String data = Settings.get("k3cloud.peer.data", "");
        if (!data.isEmpty()) {
            try {
                load(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(data)), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Empties the connector's tables. */
    public static void reset() {
        exec("drop table if exists T_ISCB_CON_EVT_BND", "drop table if exists T_ISCB_EVT_QUE", "drop table if exists T_ISCB_HUB",
                "create table T_ISCB_HUB (FISCHUB varchar(100) primary key, FSERVERURL varchar(500))",
                "create table T_ISCB_CON_EVT_BND (FID varchar(36) primary key, FCREATEDTIME timestamp, FMODIFYTIME timestamp,"
                        + " FISCHUB varchar(100), FENTITY varchar(100), FTRIGGERTYPE varchar(10), FTRIGGERID varchar(36),"
                        + " FEVENTS varchar(255), FREQUIREDFIELDS varchar(255))",
                "create table T_ISCB_EVT_QUE (FID varchar(36) primary key, FISCHUB varchar(100), FFORMID varchar(100),"
                        + " FBILLID varchar(100), FEVENT varchar(100), FSTATUS varchar(10), FCreateDate timestamp,"
                        + " FModifyDate timestamp, FTRIGGERTYPE varchar(10), FTRIGGERID varchar(36), FERROR clob, FDATA clob)");
    }

    /** Loads bindings and events (maps of column name to value) into the connector's tables. */
    @SuppressWarnings("unchecked")
    public static void load(String json) {
        Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
        insert("T_ISCB_CON_EVT_BND", (List<Map<String, Object>>) data.get("bindings"));
        insert("T_ISCB_EVT_QUE", (List<Map<String, Object>>) data.get("events"));
    }

    private static void insert(String table, List<Map<String, Object>> rows) {
        if (rows == null) {
            return;
        }
        try (Connection cn = DriverManager.getConnection(DB, "sa", "")) {
            for (Map<String, Object> row : rows) {
                List<String> cols = new ArrayList<>(row.keySet());
                StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (");
                for (int i = 0; i < cols.size(); i++) {
                    if (!cols.get(i).matches("[A-Za-z_]+")) {
                        throw new IllegalArgumentException("column " + cols.get(i));
                    }
                    sql.append(i == 0 ? "" : ",").append(cols.get(i));
                }
                sql.append(") values (").append("?,".repeat(cols.size() - 1)).append("?)");
                try (PreparedStatement ps = cn.prepareStatement(sql.toString())) {
                    for (int i = 0; i < cols.size(); i++) {
                        ps.setObject(i + 1, row.get(cols.get(i)));
                    }
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void exec(String... sqls) {
        try (Connection cn = DriverManager.getConnection(DB, "sa", ""); Statement st = cn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.indexOf("isc/connector/") < 0 ? path.length() : path.indexOf("isc/connector/") + 14);
        Map<String, String> q = new java.util.HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String p : ex.getRequestURI().getRawQuery().split("&")) {
                int i = p.indexOf('=');
                q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : java.net.URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> body = "POST".equals(ex.getRequestMethod())
                ? (Map<String, Object>) Json.toObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        Object result;
        int status = 200;
        try (Connection cn = DriverManager.getConnection(DB, "sa", "")) {
            switch (op) {
                case "eventBindings":
                    result = rows(cn, "select FID, FCREATEDTIME, FMODIFYTIME, FENTITY, FTRIGGERTYPE, FTRIGGERID, FEVENTS, FREQUIREDFIELDS"
                            + " from T_ISCB_CON_EVT_BND where FISCHUB = ? order by FCREATEDTIME desc limit ? offset ?",
                            q.get("isc_hub"), Integer.parseInt(q.getOrDefault("limit", "200")), Integer.parseInt(q.getOrDefault("start", "0")));
                    break;
                case "eventBindings/attach":
                    update(cn, "delete from T_ISCB_CON_EVT_BND where FISCHUB = ? and FTRIGGERID = ? and FENTITY = ?",
                            List.of(String.valueOf(body.get("isc_hub"))), String.valueOf(body.get("trigger_id")), String.valueOf(body.get("entity")));
                    try (PreparedStatement ps = cn.prepareStatement("insert into T_ISCB_CON_EVT_BND values (?, CURRENT_TIMESTAMP,"
                            + " CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?)")) {
                        ps.setObject(1, java.util.UUID.randomUUID().toString());
                        ps.setObject(2, body.get("isc_hub"));
                        ps.setObject(3, body.get("entity"));
                        ps.setObject(4, body.get("trigger_type"));
                        ps.setObject(5, body.get("trigger_id"));
                        ps.setObject(6, body.get("events"));
                        ps.setObject(7, body.get("required_fields"));
                        result = ps.executeUpdate();
                    }
                    break;
                case "eventBindings/detach":
                    result = update(cn, "delete from T_ISCB_CON_EVT_BND where FISCHUB = ? and FTRIGGERID = ?",
                            List.of(String.valueOf(body.get("isc_hub"))), String.valueOf(body.get("trigger_id")));
                    break;
                case "eventLogs/query":
                    result = query(cn, body);
                    break;
                case "eventLogs/get":
                    result = rows(cn, "select FFORMID, FBILLID, FEVENT, FSTATUS, FCreateDate, FModifyDate, FTRIGGERTYPE, FTRIGGERID, FERROR, FDATA"
                            + " from T_ISCB_EVT_QUE where FID = ?", q.get("id"));
                    break;
                case "eventLogs/delete":
                    result = update(cn, "delete from T_ISCB_EVT_QUE where FID = ?", (List<Object>) body.get("ids"));
                    break;
                case "eventLogs/rePush":
                    result = update(cn, "update T_ISCB_EVT_QUE set FSTATUS = 'W', FModifyDate = CURRENT_TIMESTAMP where FID = ?",
                            (List<Object>) body.get("ids"));
                    break;
                case "deploy":
                    try (PreparedStatement ps = cn.prepareStatement("merge into T_ISCB_HUB (FISCHUB, FSERVERURL) key (FISCHUB) values (?, ?)")) {
                        ps.setObject(1, body.get("isc_hub"));
                        ps.setObject(2, body.get("server_url"));
                        result = ps.executeUpdate();
                    }
                    break;
                case "undeploy":
                    update(cn, "delete from T_ISCB_CON_EVT_BND where FISCHUB = ?", List.of(String.valueOf(body.get("isc_hub"))));
                    result = update(cn, "delete from T_ISCB_HUB where FISCHUB = ?", List.of(String.valueOf(body.get("isc_hub"))));
                    break;
                default:
                    status = 404;
                    result = "no resource " + path;
            }
        } catch (RuntimeException | SQLException e) {
            status = 400;
            result = String.valueOf(e.getMessage());
        }
        byte[] out = (status == 200 ? Json.toString(result) : String.valueOf(result)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Object query(Connection cn, Map<String, Object> body) throws SQLException {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select FID, FFORMID, FBILLID, FEVENT, FSTATUS, FCreateDate, FModifyDate, FTRIGGERTYPE, FTRIGGERID from T_ISCB_EVT_QUE");
        String filter = body.get("FilterString") == null ? "" : String.valueOf(body.get("FilterString")).trim();
        if (!filter.isEmpty()) {
            String[] parts = filter.split("(?i)\\s+AND\\s+");
            for (int i = 0; i < parts.length; i++) {
                Matcher m = CONDITION.matcher(parts[i]);
                if (!m.matches()) {
                    throw new IllegalArgumentException("unsupported filter " + parts[i]);
                }
                sql.append(i == 0 ? " where " : " and ").append(m.group(1)).append(' ').append(m.group(2)).append(" ?");
                values.add(m.group(3).replace("''", "'"));
            }
        }
        Matcher o = ORDER.matcher(body.get("OrderString") == null ? "FCreateDate desc" : String.valueOf(body.get("OrderString")));
        if (o.matches()) {
            sql.append(" order by ").append(o.group(1)).append(' ').append(o.group(2));
        }
        sql.append(" limit ? offset ?");
        values.add(body.get("Limit") == null ? 20 : ((Number) body.get("Limit")).intValue());
        values.add(body.get("StartRow") == null ? 0 : ((Number) body.get("StartRow")).intValue());
        return rows(cn, sql.toString(), values.toArray());
    }

    private static List<List<Object>> rows(Connection cn, String sql, Object... values) throws SQLException {
        List<List<Object>> out = new ArrayList<>();
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= n; i++) {
                        Object v = rs.getObject(i);
                        row.add(v instanceof java.sql.Clob ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length())
                                : v instanceof Timestamp ? v.toString().replaceAll("\\.0$", "") : v);
                    }
                    out.add(row);
                }
            }
        }
        return out;
    }

    /** Runs the statement once for each id (its first parameter), with the other parameters after it. */
    private static int update(Connection cn, String sql, List<?> ids, Object... more) throws SQLException {
        int n = 0;
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (Object id : ids) {
                ps.setObject(1, String.valueOf(id));
                for (int i = 0; i < more.length; i++) {
                    ps.setObject(i + 2, more[i]);
                }
                n += ps.executeUpdate();
            }
        }
        return n;
    }
}
