/*
 * Loads a flow fixture and, by text replacement, sets the open API node's input value to null. It
 * then releases definition 95 and starts it with the single input 4. The instance must end Failed,
 * with a message naming the missing required parameter data.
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

/** A function node's open API is not called without its required input: the instance fails at the node. */
class ApiFunctionNodeRunTest {

    @Test
    void openApiWithoutRequiredInputFailsTheInstance() throws Exception {
        Store.connect();
        Store.reset();
        // the job's flow, the open API node's input left without an expression
        Store.fill(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/sf_api_function.json")), StandardCharsets.UTF_8)
                .replace("\\\"var_value\\\": \\\"({number: 'C2'})\\\"", "\\\"var_value\\\": null"));
        // The replace only takes effect if it matches the fixture's escaped text exactly. If it
        // matches nothing, the input keeps its expression and the Failed assertion does not hold.
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(95), new Object[]{4}, new HashMap<>(), new HashMap<>());
        DynamicObject proc = ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst));
        assertEquals("Failed", proc.getString("state"));
        // The actual message is passed as the assertion text, so a mismatch shows what the node
        // reported.
        assertTrue(proc.getString("message").contains("缺少必填参数：data"), proc.getString("message"));
    }
}
