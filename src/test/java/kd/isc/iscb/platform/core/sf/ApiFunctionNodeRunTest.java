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

/** A function node runs script APIs only: one naming an open API (another kind) fails its instance there. */
class ApiFunctionNodeRunTest {

    @Test
    void functionOfAnotherKindFailsTheInstance() throws Exception {
        Store.connect();
        Store.reset();
        // the job's flow, its function node turned to the open API resource
        Store.fill(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/sf_api_function.json")), StandardCharsets.UTF_8)
                .replace("\\\"func\\\": \\\"r_calc\\\", \\\"func_type\\\": \\\"isc_apic_script\\\"",
                        "\\\"func\\\": \\\"r_ext\\\", \\\"func_type\\\": \\\"isc_apic_for_external_api\\\""));
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(95), new Object[]{4}, new HashMap<>(), new HashMap<>());
        DynamicObject proc = ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst));
        assertEquals("Failed", proc.getString("state"));
        assertTrue(proc.getString("message").contains("isc_apic_for_external_api类型的函数在本环境中不能运行"), proc.getString("message"));
    }
}
