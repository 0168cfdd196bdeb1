// Stand-in for the business systems a connection reaches (EAS, K3Cloud) with this platform's
// connector installed on them, which cannot be had here: a plain in-memory HTTP service answering
// the connector calls from what it was sent. See README, "Stand-ins".
package standin.connector;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
 * POST .../isc/connector/eventBindings {isc_hub, event, entity}: adds an event binding of the hub;
 * GET  .../isc/connector/eventBindings?isc_hub=&start=&limit=: the hub's bindings as rows [event, entity];
 * POST .../isc/queryEasInfo/checkDeployInfo?dataCenter=&isc_hub=: the access key, AES-GCM encrypted with the
 *      hex digest (SHA-256) of the admin password; answers [{isc_hub, dataCenter, deployed, easUser}].
 * An admin password other than the setting connector.peer.admin.password is refused with 401.
 */
public final class RemoteConnectorServer {
    private static final Map<String, JSONObject> HUBS = new ConcurrentHashMap<>();
    private static final Map<String, List<List<String>>> BINDINGS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private RemoteConnectorServer() {
    }

    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        server = standin.LocalHttpServer.start("connector.peer.url", "http://127.0.0.1:8093/", "/", RemoteConnectorServer::handle);
    }

    public static int port() {
        ensureStarted();
        return server.getAddress().getPort();
    }

    /** Forgets every registration and binding. */
    public static void reset() {
        HUBS.clear();
        BINDINGS.clear();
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
            BINDINGS.remove(body.getString("isc_hub"));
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
        } else if (path.endsWith("/isc/connector/eventBindings") && "POST".equals(ex.getRequestMethod())) {
            List<String> row = new ArrayList<>();
            row.add(body.getString("event"));
            row.add(body.getString("entity"));
            BINDINGS.computeIfAbsent(body.getString("isc_hub"), k -> new ArrayList<>()).add(row);
            out = ok();
        } else if (path.endsWith("/isc/connector/eventBindings")) {
            List<List<String>> rows = BINDINGS.getOrDefault(query.get("isc_hub"), new ArrayList<>());
            int start = Integer.parseInt(query.getOrDefault("start", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
            out = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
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
