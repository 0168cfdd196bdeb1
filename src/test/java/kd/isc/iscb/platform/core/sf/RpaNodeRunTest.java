/*
 * Loads the RPA flow fixture and sets the required parameter's binding from p to null. It then
 * releases definition 67 and starts it with one input. The instance must end Failed, with a
 * message naming the required parameter period as having no value.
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

/** An RPA node whose required parameter has no value does not run its process: the instance fails at the node. */
class RpaNodeRunTest {

    @Test
    void requiredParameterWithoutValueFailsTheInstance() throws Exception {
        Store.connect();
        Store.reset();
        // the job's RPA flow, its required parameter bound to nothing
        Store.fill(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/sf_pop3_rpa_epm_editors.json")), StandardCharsets.UTF_8)
                .replace("\\\"param_var\\\": \\\"p\\\"", "\\\"param_var\\\": null"));
        // The replace has to match the fixture's escaped text exactly, or the parameter stays
        // bound to p and the Failed assertion does not hold.
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(67), new Object[]{"2026-11"}, new HashMap<>(), new HashMap<>());
        DynamicObject proc = ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst));
        assertEquals("Failed", proc.getString("state"));
        // The message names the parameter period, not the variable it was bound to.
        assertTrue(proc.getString("message").contains("RPA流程的必填参数period没有值"), proc.getString("message"));
    }
}
