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
 * The API jobs that need more than the runner: a local HTTP peer on 127.0.0.1 (port from the
 * setting apic.peer.port), or a test password configured (ISC_TEST_PASSWORD, the password "pw").
 * The web API jobs call the peer.
 * POST /api/orders answers from the request: the order's customer, line count, tenant (query)
 * and token (header); /api/orders.xml answers an order in XML; other paths answer 404.
 */
class ApicJobsTest {
    private static final String DEFAULT_PORT = "8091";
    private static HttpServer server;
    private static volatile String lastOrder;

    @BeforeAll
    static void start() throws Exception {
        // a free port, set as the setting; the jobs' data names the setting's default port
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ApicJobsTest::answer);
        server.start();
        Settings.set("apic.peer.port", String.valueOf(server.getAddress().getPort()));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        Settings.set("apic.peer.port", DEFAULT_PORT);
    }

    /** Runs a job (and its data) with the peer's address at the port the peer got. */
    private static void runWithPeer(java.nio.file.Path job) throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("apic-jobs");
        String port = Settings.get("apic.peer.port", DEFAULT_PORT);
        for (String ext : new String[]{".txt", ".json"}) {
            java.nio.file.Path f = java.nio.file.Paths.get(job.toString().replace(".txt", ext));
            if (java.nio.file.Files.exists(f)) {
                java.nio.file.Files.writeString(dir.resolve(f.getFileName()),
                        java.nio.file.Files.readString(f).replace("127.0.0.1:" + DEFAULT_PORT, "127.0.0.1:" + port)
                        .replace("\"server_port\": \"" + DEFAULT_PORT + "\"", "\"server_port\": \"" + port + "\""));
            }
        }
        RunnerJobsTest.run(dir.resolve(job.getFileName()));
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        if ("POST".equals(ex.getRequestMethod()) && "/api/orders".equals(path)) {
            Map<String, Object> body = (Map<String, Object>) Json.toObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String query = ex.getRequestURI().getQuery();
            lastOrder = body.get("customer") + "/" + ((List<Object>) body.get("lines")).size() + "/"
                    + (query == null ? "" : query.replace("tenant=", "")) + "/" + ex.getRequestHeaders().getFirst("X-Token");
            out = ("{\"code\":0,\"data\":{\"orderId\":42,\"customer\":\"" + body.get("customer") + "\",\"lineCount\":"
                    + ((List<Object>) body.get("lines")).size() + ",\"tenant\":\"" + (query == null ? "" : query.replace("tenant=", ""))
                    + "\",\"token\":\"" + ex.getRequestHeaders().getFirst("X-Token") + "\"}}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } else if ("/api/orders.xml".equals(path)) {
            out = "<order><sku>A1</sku></order>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml");
        } else if ("/ierp/api/login.do".equals(path)) {
            // the platform's login: a token for the user of the login info
            Map<String, Object> login = (Map<String, Object>) Json.toObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            out = ("{\"data\":{\"access_token\":\"tok-" + login.get("user") + "@" + login.get("isc_hub") + "\"}}").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/ierp/kapi/isc/apic/") && ex.getRequestHeaders().getFirst("access_token") != null) {
            // a published API: answers with the input it got and the token it was called with
            String input = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = ("{\"success\":true,\"data\":" + input + ",\"token\":\"" + ex.getRequestHeaders().getFirst("access_token") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            out = ("no resource " + path).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @Test
    void jobsBehindTheTestPassword() throws Exception {
        System.setProperty("ISC_TEST_PASSWORD", kd.isc.iscb.formplugin.safety.Util.encode("pw"));
        String url = Settings.get("url", null);
        Settings.set("url", "http://127.0.0.1:" + Settings.get("apic.peer.port", DEFAULT_PORT) + "/ierp");
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(Paths.get("src/test/resources/jobs-pwd"))) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) s.filter(f -> f.toString().endsWith(".txt")).sorted()::iterator) {
                runWithPeer(p);
            }
        } finally {
            System.clearProperty("ISC_TEST_PASSWORD");
            Settings.set("url", url);
        }
    }

    @Test
    void productionEnvironmentRefusesDebugging() throws Exception {
        System.setProperty("isc.env.type", "proc");
        try {
            runWithPeer(Paths.get("src/test/resources/jobs-http/apic_proc_env.txt"));
        } finally {
            System.clearProperty("isc.env.type");
        }
    }

    /**
     * Replies of forms not in the project to the web API form. The connection-variable picker
     * replies with the row it was opened for and the variable picked: the cell gets the variable
     * and its description; the URL path gets "#{var}" unless that makes it longer than 255
     * characters. The script editor's digest script goes to its field.
     */
    @Test
    void pickerRepliesFillTheWebApi() {
        Store.connect();
        Store.reset();
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("isc_apic_webapi");
        FormView api = Host.open(p, null);
        try {
            api.getModel().getDataEntity(true).getDynamicObjectCollection("web_url_params").addNew();
            api.getModel().setValue("url_path", "/stock/");
            reply(api, "SET_URL_PARAM", Map.of("$row", 0, "var_name", "token", "var_desc", "令牌"));
            reply(api, "urlPath_select", Map.of("var_name", "sku"));
            kd.bos.dataentity.entity.DynamicObject row = api.getModel().getEntryRowEntity("web_url_params", 0);
            org.junit.jupiter.api.Assertions.assertEquals("token/令牌", row.get("url_param_value") + "/" + row.get("url_param_desc"));
            org.junit.jupiter.api.Assertions.assertEquals("/stock/#{sku}", api.getModel().getValue("url_path"));
            String longPath = "/" + "a".repeat(249); // 256 characters with "#{sku}"
            api.getModel().setValue("url_path", longPath);
            reply(api, "urlPath_select", Map.of("var_name", "sku"));
            org.junit.jupiter.api.Assertions.assertEquals(longPath, api.getModel().getValue("url_path"));
            org.junit.jupiter.api.Assertions.assertTrue(api.messages.contains("tip: url信息超长，本次插入变量操作已忽略。"));
            reply(api, "in_digest", Map.of("script", "#{sku}"));
            org.junit.jupiter.api.Assertions.assertEquals("#{sku}", api.getModel().getValue("in_digest"));
        } finally {
            Host.close(api);
        }
    }

    private static void reply(FormView view, String actionId, Object data) {
        kd.bos.form.events.ClosedCallBackEvent e = new kd.bos.form.events.ClosedCallBackEvent(view, actionId, data);
        view.fire(plugin -> plugin.closedCallBack(e));
    }

    @Test
    void timerForm() throws Exception {
        runWithPeer(Paths.get("src/test/resources/jobs-http/apic_timer.txt"));
    }

    /** An enabled timer's schedule fires: its job runs the script, which calls the web API on the peer. */
    @Test
    void timerCallsApiWhenItsScheduleFires() throws Exception {
        Store.connect();
        Store.reset();
        Store.fill(java.nio.file.Files.readString(Paths.get("src/test/resources/jobs-http/apic_timer.json"))
                .replace("127.0.0.1:" + DEFAULT_PORT, "127.0.0.1:" + Settings.get("apic.peer.port", DEFAULT_PORT)));
        kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil.enableTrigger("2001", "T1", "zhangsan",
                new kd.isc.iscb.platform.core.api.TimerParam("0 0/10 * * * ?", null, null, "0"));
        lastOrder = null;
        org.junit.jupiter.api.Assertions.assertEquals(1, kd.isc.iscb.platform.core.startjob.CronJobUtil.fireDue(
                new java.util.Date(System.currentTimeMillis() + 11 * 60 * 1000L)));
        org.junit.jupiter.api.Assertions.assertTrue(kd.isc.iscb.platform.core.job.JobEngine.awaitIdle(10000));
        org.junit.jupiter.api.Assertions.assertEquals("timer/1/t9/secret-1", lastOrder);
        kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil.disableTrigger("2001");
        org.junit.jupiter.api.Assertions.assertEquals(0, kd.isc.iscb.platform.core.startjob.CronJobUtil.fireDue(
                new java.util.Date(System.currentTimeMillis() + 30 * 60 * 1000L)));
    }

    /** The web API node editors, then a flow whose web API nodes call the peer. */
    @Test
    void webApiNodes() throws Exception {
        runWithPeer(Paths.get("src/test/resources/jobs-http/sf_webapi_node.txt"));
    }

    @Test
    void webApiTest() throws Exception {
        runWithPeer(Paths.get("src/test/resources/jobs-http/webapi_test.txt"));
    }

    @Test
    void webApiDefinedAndCalled() throws Exception {
        runWithPeer(Paths.get("src/test/resources/jobs-http/webapi_define.txt"));
    }
}
