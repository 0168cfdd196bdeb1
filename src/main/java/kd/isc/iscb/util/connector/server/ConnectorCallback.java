/*
 * Logs in to the publishing server over a plain HttpURLConnection and returns the access token
 * from the JSON answer. The login map supplies both the server base and the request body. Any
 * failure, from a bad address to a missing token, ends as an IscBizException.
 */
package kd.isc.iscb.util.connector.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Calls back into the platform server that published the APIs: an access token is got by logging
 * in (POST ierp_server_url/api/login.do with the login info as JSON; the answer's
 * data.access_token).
 */
public class ConnectorCallback {

    @SuppressWarnings("unchecked")
    public static String getAccessToken(Map<String, String> loginInfo) {
        String server = loginInfo.get("ierp_server_url");
        if (server == null) {
            throw new IscBizException("登录信息中缺少ierp_server_url。");
        }
        // The copy leaves the caller's map untouched; only the other login fields are posted.
        Map<String, String> body = new LinkedHashMap<>(loginInfo);
        body.remove("ierp_server_url");
        // One trailing slash is dropped, so bases "x/" and "x" both give "x/api/login.do".
        String url = (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + "/api/login.do";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and thirty to read, so an unreachable server fails instead of
            // hanging.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(Json.toString(body).getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            String text;
            // A status of 400 or above is read from the error stream, which may be null; the body
            // is then treated as empty.
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only a body starting with a brace is parsed as JSON; anything else leaves answer
            // null and is quoted raw in the error.
            Object answer = text.trim().startsWith("{") ? Json.toObject(text) : null;
            Object data = answer instanceof Map ? ((Map<String, Object>) answer).get("data") : null;
            Object token = data instanceof Map ? ((Map<String, Object>) data).get("access_token") : null;
            // Both a 200 status and a token are required; the error prefers the message field of a
            // JSON answer.
            if (status != 200 || token == null) {
                Object msg = answer instanceof Map ? ((Map<String, Object>) answer).get("message") : text;
                throw new IscBizException("获取access_token失败（HTTP " + status + "）：" + msg);
            }
            return String.valueOf(token);
        } catch (IscBizException e) {
            // Rethrown unchanged, so the token failure above is not wrapped a second time with the
            // URL.
            throw e;
        } catch (Exception e) {
            throw new IscBizException("获取access_token失败（" + url + "）：" + e, e);
        }
    }
}
