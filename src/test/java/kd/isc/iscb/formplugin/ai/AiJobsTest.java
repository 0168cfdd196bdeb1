/*
 * Runs the AI sessions under jobs-ai through the Runner, with LanguageModelServer started and a
 * local HTTP server at the public resource url. It then checks PropertyUtil's nested property map
 * and ServiceFlowExtHandler's refusal of an unknown node type. The HTTP server is set up once
 * before all tests and stopped after all of them, when the setting is restored and the parameter
 * cache cleared. Each test starts from a reset store and host with a fresh parameter cache.
 */
package kd.isc.iscb.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.host.Settings;
import kd.bos.host.Store;
import kd.isc.iscb.platform.core.ai.ServiceFlowExtHandler;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The AI screens run from the runner against the language-model stand-in, with the public resource
 * service (cloud robots) as a local HTTP server; then the rules they rest on.
 */
class AiJobsTest {
    /**
     * Shared by all tests of the class: created in peers, stopped in stop.
     */
    private static HttpServer cloud;

    @BeforeAll
    static void peers() throws Exception {
        standin.llm.LanguageModelServer.ensureStarted();
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            String robot = "{\"id\":31,\"number\":\"ISCB_DataCopyMappingEX\",\"name\":\"映射助手\",\"cosmicversion\":\"5.0\","
                    + "\"suggest_model\":\"qwen-max\",\"version\":\"2\",\"scene\":\"mapping\",\"label\":\"dc\",\"modifytime\":\"2026-12-01 10:00:00\"";
            // A path ending in KD_ISC_GET_CLOUD_BYID gets robot 31 with its remember count, prompt
            // and one variable src; any other path gets only the base fields. The robot text lacks
            // its closing brace, so each branch can add fields before closing it.
            String data = path.endsWith("KD_ISC_GET_CLOUD_BYID")
                    ? "[" + robot + ",\"remembercount\":2,\"prompt_tag\":\"src: ${src}\",\"var_configs\":[{\"var\":\"src\",\"var_name\":\"来源\",\"vartype\":\"String\"}]}]"
                    : "[" + robot + "}]";
            byte[] body = ("{\"status\":true,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        cloud.start();
        // Port 0 gave a free port, read back from the server's address.
        Settings.set("public.resource.url", "http://127.0.0.1:" + cloud.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stop() {
        Settings.set("public.resource.url", "http://localhost:8090/");
        cloud.stop(0);
        AppParameterServiceHelper.resetAppParamCache();
    }

    @BeforeEach
    void fresh() {
        Store.connect();
        Store.reset();
        Host.reset();
        AppParameterServiceHelper.resetAppParamCache();
    }

    /**
     * Unlike RunnerJobsTest.run, the data file NAME.json must exist, and no wait or reset happens
     * here, since fresh has already reset the store.
     */
    private static void run(String name) throws Exception {
        Path script = Paths.get("src/test/resources/jobs-ai/" + name + ".txt");
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs-ai/" + name + ".json")));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String last = "";
        int n = 0;
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            n++;
            if (line.startsWith("? ") || line.startsWith("! ")) {
                // One test covers both kinds. A "? " line fails when the text is absent, and a "!
                // " line fails when it is present.
                if (last.contains(line.substring(2)) != line.startsWith("? ")) {
                    fail(script.getFileName() + ":" + n + " " + line + " in:\n" + last);
                }
            } else if (!line.isBlank() && !line.startsWith("#")) {
                buf.reset();
                runner.run(line);
                last = buf.toString(StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    void smartRobots() throws Exception {
        run("smart_robot");
    }

    @Test
    void fieldMappingByAi() throws Exception {
        run("ai_mapping");
    }

    @Test
    void fieldMappingByAiReturnsTheMapping() throws Exception {
        run("ai_mapping_reply");
    }

    @Test
    void chatScreens() throws Exception {
        run("ai_chat");
    }

    @Test
    void nestedPropertiesAreNamedByTheirPathAndAnObjectIsNotEnteredTwice() {
        // Schema 1 has a STRUCT b pointing to schema 2, whose back points to schema 1 again,
        // making a cycle.
        Store.fill("{\"isc_metadata_schema\": [{\"id\": 1, \"number\": \"a\", \"prop_entryentity\": ["
                + "{\"prop_name\": \"b\", \"prop_label\": \"B\", \"data_type\": \"STRUCT\", \"data_schema\": \"2\"}]},"
                + "{\"id\": 2, \"number\": \"c\", \"prop_entryentity\": [{\"prop_name\": \"d\", \"data_type\": \"STRING\"},"
                + "{\"prop_name\": \"back\", \"data_type\": \"STRUCT\", \"data_schema\": \"1\"}]}]}");
        Map<String, PropertyModel> props = PropertyUtil.initPropertyMap(1, "", "");
        PropertyModel b = props.get("b");
        // Child keys carry their parent's path. back is not expanded again, because schema 1 is
        // already on the path, so its children are empty. The description joins the parent label
        // B, the child name and its type.
        assertEquals("[b.d, b.back]", b.getChildProps().keySet().toString());
        assertTrue(b.getChildProps().get("b.back").getChildProps().isEmpty());
        assertEquals("B.d(STRING)", b.getChildProps().get("b.d").getDetailedDesc());
    }

    @Test
    void anUnknownNodeTypeIsRefused() {
        IscBizException e = assertThrows(IscBizException.class, () -> ServiceFlowExtHandler.getNodeSchema("Teleport"));
        assertEquals("不支持的流程节点类型：Teleport", e.getMessage());
    }
}
