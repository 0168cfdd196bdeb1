package kd.bos.host;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.misc.Json;

/**
 * The web API jobs against a local HTTP peer on 127.0.0.1, port from the setting apic.peer.port.
 * POST /api/orders answers from the request: the order's customer, line count, tenant (query)
 * and token (header); other paths answer 404.
 */
class WebApiPeerTest {
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(Settings.get("apic.peer.port", "8091"))), 0);
        server.createContext("/", WebApiPeerTest::answer);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        if ("POST".equals(ex.getRequestMethod()) && "/api/orders".equals(path)) {
            Map<String, Object> body = (Map<String, Object>) Json.toObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String query = ex.getRequestURI().getQuery();
            out = ("{\"code\":0,\"data\":{\"orderId\":42,\"customer\":\"" + body.get("customer") + "\",\"lineCount\":"
                    + ((List<Object>) body.get("lines")).size() + ",\"tenant\":\"" + (query == null ? "" : query.replace("tenant=", ""))
                    + "\",\"token\":\"" + ex.getRequestHeaders().getFirst("X-Token") + "\"}}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            status = 404;
            out = ("no resource " + path).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @Test
    void webApiTest() throws Exception {
        RunnerJobsTest.run(Paths.get("src/test/resources/jobs-http/webapi_test.txt"));
    }
}
