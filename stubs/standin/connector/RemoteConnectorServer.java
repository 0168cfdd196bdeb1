// Stand-in for the business systems a connection reaches (EAS, K3Cloud) with this platform's
// connector installed on them, which cannot be had here: a plain in-memory HTTP service answering
// the connector calls from what it was sent, keeping the EAS system's event binding table in its
// own embedded database. See README, "Stand-ins".
package standin.connector;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Settings;

/**
 * Serves on 127.0.0.1 at the port of the setting connector.peer.url (a free port when that one is
 * taken; the setting follows), under any web application path:
 * GET  .../isc/queryEasInfo/dataCenters and .../isc/dataCenters: the data centers of the setting
 *      connector.peer.datacenters ("code:name,code:name") as a JSON object;
 * GET  .../isc/queryEasInfo/version: the setting connector.peer.version;
 * GET  .../isc/queryEasInfo/connectorInfo: the connector's version and the hubs deployed;
 * POST .../isc/connector/deploy {isc_hub, server_url, permission_mode, admin_password}: registers the hub;
 * POST .../isc/connector/undeploy {isc_hub, ...}: forgets the hub, its permits and event bindings;
 * POST .../isc/connector/callbackTest {isc_hub}: connects to the address of the server URL the hub was deployed
 *      with (502 when nothing takes the connection there);
 * POST .../isc/connector/permits {isc_hub, permits}: keeps the hub's permits (hub must be deployed);
 * GET  .../isc/connector/eventBindings?isc_hub=&start=&limit=: the hub's bindings as rows [events, entity];
 * POST .../isc/connector/query {isc_hub, sql, values, types}: runs the query on the system's database (its table
 *      T_ISCB_CON_EVT_BND; hub must be deployed) and answers {columns, rows};
 * POST .../isc/queryEasInfo/checkDeployInfo?dataCenter=&isc_hub=: the access key, AES-GCM encrypted with the
 *      hex digest (SHA-256) of the admin password; answers [{isc_hub, dataCenter, deployed, easUser}].
 * An admin password other than the setting connector.peer.admin.password is refused with 401.
 * The binding table is filled with load(JSON): {"bindings": [{...}]} by column name (at start from
 * the file the setting connector.peer.data names).
 */
public final class RemoteConnectorServer {
    private static final Map<String, JSONObject> HUBS = new ConcurrentHashMap<>();
    private static final String DB = "jdbc:h2:mem:connector_peer;DB_CLOSE_DELAY=-1";
    private static HttpServer server;

    private RemoteConnectorServer() {
    }

    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        server = standin.LocalHttpServer.start("connector.peer.url", "http://127.0.0.1:8093/", "/", RemoteConnectorServer::handle);
        reset();
        String data = Settings.get("connector.peer.data", "");
        if (!data.isEmpty()) {
            try {
                load(java.nio.file.Files.readString(java.nio.file.Paths.get(data)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static int port() {
        ensureStarted();
        return server.getAddress().getPort();
    }

    /** Forgets every registration and binding. */
    public static void reset() {
        HUBS.clear();
        sql("drop table if exists T_ISCB_CON_EVT_BND");
        sql("create table T_ISCB_CON_EVT_BND (FID varchar(44) primary key, FCREATED_TIME timestamp, FISC_HUB varchar(100),"
                + " FENTITY varchar(100), FTRIGGER_TYPE varchar(10), FTRIGGER_ID varchar(36), FEVENTS varchar(255), FREQUIRED_FIELDS varchar(255))");
    }

    /** Adds the bindings (maps of column name to value) to the binding table. */
    @SuppressWarnings("unchecked")
    public static void load(String json) {
        for (Map<String, Object> row : (List<Map<String, Object>>) JSON.parseObject(json).get("bindings")) {
            List<String> cols = new ArrayList<>(row.keySet());
            if (!cols.stream().allMatch(c -> c.matches("[A-Za-z_]+"))) {
                throw new IllegalArgumentException("columns " + cols);
            }
            sql("insert into T_ISCB_CON_EVT_BND (" + String.join(",", cols) + ") values (" + "?,".repeat(cols.size() - 1) + "?)",
                    cols.stream().map(row::get).toArray());
        }
    }

    private static int sql(String sql, Object... values) {
        try (Connection cn = DriverManager.getConnection(DB, "sa", ""); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the query as {columns, rows}, a time as yyyy-MM-dd HH:mm:ss. */
    private static Map<String, Object> query(String sql, List<?> values, List<Integer> types) throws SQLException {
        try (Connection cn = DriverManager.getConnection(DB, "sa", ""); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i), types.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getMetaData().getColumnLabel(i));
                }
                List<List<Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= columns.size(); i++) {
                        Object v = rs.getObject(i);
                        row.add(v instanceof Timestamp ? v.toString().replaceAll("\\.0$", "") : v);
                    }
                    rows.add(row);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("columns", columns);
                out.put("rows", rows);
                return out;
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        boolean check = path.endsWith("/isc/queryEasInfo/checkDeployInfo");
        String easUser = check ? checkDeployInfo(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        JSONObject body = "POST".equals(ex.getRequestMethod()) && !check
                ? JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
        int status = 200;
        Object out;
        String pwd = Settings.get("connector.peer.admin.password", "admin");
        if (body.containsKey("admin_password") && !pwd.equals(body.getString("admin_password"))) {
            status = 401;
            out = error("管理员密码错误");
        } else if (path.endsWith("/isc/queryEasInfo/dataCenters") || path.endsWith("/isc/dataCenters")) {
            Map<String, String> dcs = new LinkedHashMap<>();
            for (String dc : Settings.get("connector.peer.datacenters", "").split(",")) {
                if (!dc.isEmpty()) {
                    dcs.put(dc.split(":", 2)[0], dc.contains(":") ? dc.split(":", 2)[1] : dc);
                }
            }
            out = dcs;
        } else if (check && easUser == null) {
            status = 401;
            out = error("管理员密码错误");
        } else if (check) {
            Map<String, Object> row = new LinkedHashMap<>(query);
            row.put("easUser", easUser);
            row.put("deployed", HUBS.containsKey(query.get("isc_hub")));
            out = List.of(row);
        } else if (path.endsWith("/isc/queryEasInfo/version")) {
            out = Settings.get("connector.peer.version", "4.2");
        } else if (path.endsWith("/isc/queryEasInfo/connectorInfo")) {
            out = "connector " + Settings.get("connector.peer.version", "4.2") + ", deployed hubs: " + HUBS.keySet();
        } else if (path.endsWith("/isc/connector/deploy")) {
            HUBS.put(body.getString("isc_hub"), body);
            out = ok();
        } else if (path.endsWith("/isc/connector/undeploy")) {
            boolean had = HUBS.remove(body.getString("isc_hub")) != null;
            sql("delete from T_ISCB_CON_EVT_BND where FISC_HUB = ?", body.getString("isc_hub"));
            status = had ? 200 : 404;
            out = had ? ok() : error("未部署：" + body.getString("isc_hub"));
        } else if (path.endsWith("/isc/connector/callbackTest")) {
            JSONObject hub = HUBS.get(body.getString("isc_hub"));
            String failure = hub == null ? null : callBack(hub.getString("server_url"));
            status = hub == null ? 404 : failure == null ? 200 : 502;
            out = hub == null ? error("未部署：" + body.getString("isc_hub")) : failure == null ? ok() : error(failure);
        } else if (path.endsWith("/isc/connector/permits")) {
            JSONObject hub = HUBS.get(body.getString("isc_hub"));
            if (hub == null) {
                status = 404;
                out = error("未部署：" + body.getString("isc_hub"));
            } else {
                hub.put("permits", body.get("permits"));
                out = ok();
            }
        } else if (path.endsWith("/isc/connector/query") && !HUBS.containsKey(body.getString("isc_hub"))) {
            status = 404;
            out = error("未部署：" + body.getString("isc_hub"));
        } else if (path.endsWith("/isc/connector/query") || path.endsWith("/isc/connector/eventBindings")) {
            try {
                out = path.endsWith("/query") ? query(body.getString("sql"), body.getJSONArray("values"),
                        body.getJSONArray("types").toJavaList(Integer.class))
                        : query("select FEVENTS, FENTITY from T_ISCB_CON_EVT_BND where FISC_HUB = ? order by FCREATED_TIME desc limit ? offset ?",
                                List.of(query.get("isc_hub"), Integer.valueOf(query.getOrDefault("limit", "100")),
                                        Integer.valueOf(query.getOrDefault("start", "0"))),
                                List.of(java.sql.Types.VARCHAR, java.sql.Types.INTEGER, java.sql.Types.INTEGER)).get("rows");
            } catch (SQLException e) {
                status = 400;
                out = error(e.getMessage());
            }
        } else {
            status = 404;
            out = error("not found: " + path);
        }
        byte[] bytes = (out instanceof String ? (String) out : JSON.toJSONString(out)).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The EAS user of the access key, null when it does not decrypt with the admin password's key. */
    private static String checkDeployInfo(String text) {
        try {
            byte[] pwd = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(Settings.get("connector.peer.admin.password", "admin").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : pwd) {
                hex.append(String.format("%02x", b));
            }
            byte[] key = java.security.MessageDigest.getInstance("SHA-256").digest(hex.toString().getBytes(StandardCharsets.UTF_8));
            byte[] data = java.util.Base64.getDecoder().decode(text.trim());
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.GCMParameterSpec(128, data, 0, 12));
            return JSON.parseObject(new String(c.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8)).getString("easUser");
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Null when the address of the server URL takes a connection, else why not. */
    private static String callBack(String serverURL) {
        try (java.net.Socket socket = new java.net.Socket()) {
            java.net.URI url = java.net.URI.create(serverURL);
            int port = url.getPort() > 0 ? url.getPort() : "https".equals(url.getScheme()) ? 443 : 80;
            socket.connect(new java.net.InetSocketAddress(url.getHost(), port), 3000);
            return null;
        } catch (IOException | RuntimeException e) {
            return "回调失败：" + serverURL + "，" + e;
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        return m;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("message", message);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
