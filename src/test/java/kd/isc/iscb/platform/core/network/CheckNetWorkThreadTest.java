/*
 * Starts a throwaway HTTP server on a loopback port and runs the curl check against it twice. Each
 * run leaves its outcome in a map-backed page cache under "check_result", and the test reads it
 * from there. The first request goes to a path answered with 200 and the second to one answered
 * with 404, so the status line and the end of the body are checked for both replies.
 */
package kd.isc.iscb.platform.core.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.form.IPageCache;

/** The curl check reports the status line, the headers and the start of the body of a local server's reply. */
class CheckNetWorkThreadTest {

    @Test
    void curlReportsTheReply() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built, so runs never need a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ("path " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Peer", "local");
            // Only the exact path "/ok" gets 200, and every other path, such as "/gone", gets 404.
            // Both replies carry the same header and a body naming the path.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        Map<String, String> cache = new HashMap<>();
        // A page cache backed by a plain HashMap, so whatever the check writes can be read
        // straight back. getAll returns the live map itself.
        IPageCache pageCache = new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public Map<String, String> getAll() {
                return cache;
            }
        };
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // run is called directly on the test thread, so the result is already in the cache
            // when it returns.
            new CheckNetWorkThread("127.0.0.1", 0, base + "/ok", pageCache, "check_curl", 0).run();
            String r = cache.get("check_result");
            // The result is lower-cased before looking for the header, so the match holds whatever
            // case the header name is reported in. endsWith requires the body to be the last part
            // of the result.
            assertTrue(r.contains("HTTP 200") && r.toLowerCase().contains("x-peer: local") && r.endsWith("path /ok"), r);
            new CheckNetWorkThread("127.0.0.1", 0, base + "/gone", pageCache, "check_curl", 0).run();
            r = cache.get("check_result");
            assertTrue(r.contains("HTTP 404") && r.endsWith("path /gone"), r);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
