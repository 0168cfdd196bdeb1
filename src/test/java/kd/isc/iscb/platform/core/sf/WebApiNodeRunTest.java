/*
 * Runs both web API node types end to end against an HttpServer on a free loopback port. release
 * stores an API record with id + 1000 pointing at that server plus a flow whose one resource r_api
 * refers to it, then releases the flow. node builds a webapi_config that maps the response's echo
 * field into out, and run starts one instance with cust = "c1". The server starts and stops once
 * per class, while the store is reset before each test.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;

/**
 * Web API nodes against a peer that echoes the request body (POST /echo; other paths 404): the
 * nested node builds the body from full paths, an array-rooted API gets it in a list, the flat node
 * types its fixed values; a failed call fails the instance at the node.
 */
class WebApiNodeRunTest {
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which release reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            boolean echo = "/echo".equals(ex.getRequestURI().getPath());
            // On /echo the response wraps the raw request body under echo, so mapping echo to out
            // stores exactly what the node sent.
            byte[] out = echo ? ("{\"echo\":" + new String(in, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8)
                    : "no such path".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // Other paths get 404, which the failure test relies on; the length is the byte count
            // of out.
            ex.sendResponseHeaders(echo ? 200 : 404, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void fill() {
        Store.connect();
        Store.reset();
    }

    /** A flow (id) starting with the node, its API (id + 1000) at the path, array-rooted or not. */
    private static long release(long id, String path, boolean arrayRoot, Map<String, Object> node) {
        Map<String, Object> api = new HashMap<>();
        api.put("id", id + 1000);
        api.put("number", "api" + id);
        api.put("method", "POST");
        api.put("url_prefix", "http://127.0.0.1:" + server.getAddress().getPort());
        api.put("url_path", path);
        api.put("req_body_root_type", arrayRoot ? "array" : "object");
        // The diagram is built as maps and serialized to the define_json_tag string, so no manual
        // escaping is needed here.
        String diagram = Json.toString(Map.of("nodes", Map.of("1", Map.of("type", "ManualStarter"), "2", node),
                "links", Map.of("3", Map.of("source", "1", "target", "2"))));
        Map<String, Object> flow = new HashMap<>();
        flow.put("id", id);
        flow.put("number", "f" + id);
        flow.put("init_mode", "MANUAL");
        flow.put("version", 0);
        flow.put("define_json_tag", diagram);
        flow.put("variables", List.of(Map.of("var_name", "cust", "is_input_param", true), Map.of("var_name", "out")));
        flow.put("resources", List.of(Map.of("res_alias", "r_api", "res_category", "isc_apic_webapi", "res_ref", id + 1000)));
        Store.fill(Json.toString(Map.of("isc_apic_webapi", List.of(api), "isc_service_flow", List.of(flow))));
        return ServiceFlowReleaser.releaseDefine(id);
    }

    private static Map<String, Object> node(String type, Map<String, Object> reqBody) {
        return Map.of("type", type, "webapi_config", Map.of("webapi", "r_api", "reqBody", reqBody,
                "respBody", Map.of("echo", Map.of("resp_body_var", "out"))));
    }

    private static FlowRuntime run(long released) {
        return ProcessRuntime.loadRuntime(ServiceFlowEngine.createAndStart(released, new Object[]{"c1"}, new HashMap<>(), new HashMap<>()));
    }

    @Test
    void bodyIsBuiltFromTheBoundRows() {
        // Dotted keys build nested objects, so head.customer and head.no meet under head. note is
        // bound to out, which has no value when the call is made, and the expected body has no
        // note key.
        Map<String, Object> nested = node("WebApiNew", Map.of("head.customer", Map.of("body_var", "cust"),
                "head.no", Map.of("body_fixed_value", "7"), "note", Map.of("body_var", "out")));
        // The array-rooted API wraps the built object in a single-element list.
        assertEquals(Json.toObject("[{\"head\":{\"customer\":\"c1\",\"no\":\"7\"}}]"), run(release(1, "/echo", true, nested)).get("out"));
        // With body_data_type int the fixed "2" arrives as the number 2, but the bound variable
        // "c1" still arrives as a string.
        Map<String, Object> flat = node("WebApi", Map.of("qty", Map.of("body_fixed_value", "2", "body_data_type", "int"),
                "customer", Map.of("body_var", "cust", "body_data_type", "int")));
        assertEquals(Json.toObject("{\"qty\":2,\"customer\":\"c1\"}"), run(release(2, "/echo", false, flat)).get("out"));
    }

    @Test
    void failedCallFailsTheInstanceAtTheNode() {
        // An empty body sent to /missing draws a 404, which fails the instance at the node and
        // puts the HTTP status into the process message.
        FlowRuntime rt = run(release(3, "/missing", false, node("WebApi", Map.of())));
        kd.bos.dataentity.entity.DynamicObject proc = ProcessRuntime.getProcessObj(rt);
        assertEquals("Failed", proc.getString("state"));
        assertTrue(proc.getString("message").contains("HTTP状态码：404"), proc.getString("message"));
    }
}
