/*
 * Loads the OpenAPI flow fixture, rewrites its node's URL to isc/gone/save, releases definition 97
 * and starts it with "C1". The instance must end Failed, with a message naming that URL as an
 * OpenAPI that does not exist.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;

/** An OpenAPI node whose URL is no longer in the platform's OpenAPI list fails its instance there. */
class OpenApiNodeRunTest {

    @Test
    void apiGoneFromTheListFailsTheInstance() throws Exception {
        Store.connect();
        Store.reset();
        // the job's flow, its node naming a URL no API has
        Store.fill(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/sf_openapi_node.json")), StandardCharsets.UTF_8)
                .replace("\\\"api_urlformat\\\": \\\"isc/schema_category/save\\\"", "\\\"api_urlformat\\\": \\\"isc/gone/save\\\""));
        // The replace has to match the fixture text exactly, including the space after the colon.
        // Otherwise the node keeps its old URL and the Failed assertion does not hold.
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(97), new Object[]{"C1"}, new HashMap<>(), new HashMap<>());
        DynamicObject proc = ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst));
        assertEquals("Failed", proc.getString("state"));
        // The message quotes the URL exactly as the node names it.
        assertTrue(proc.getString("message").contains("URL为isc/gone/save的OpenAPI不存在"), proc.getString("message"));
    }
}
