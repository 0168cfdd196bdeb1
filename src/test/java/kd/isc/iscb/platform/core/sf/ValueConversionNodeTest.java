/*
 * Runs a one-node service flow whose ValueConversion node reads order.unit and writes
 * order.unit_std through a conversion rule picked by alias, then checks the reloaded runtime. run
 * writes the flow definition as JSON, releases it, starts one instance with the given record and
 * loads that instance's runtime. The flow's only resource is r_unit, which refers to rule 801, so
 * the two tests differ only in whether the alias names that resource. fill resets the store and
 * reloads the fixture file before every test, so each run starts from the same data.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/** A value conversion node converts into a field of a record variable; a rule must be a resource of the flow. */
class ValueConversionNodeTest {

    @BeforeEach
    void fill() throws Exception {
        Store.connect();
        Store.reset();
        Store.fill(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/jobs/sf_value_conversion.json")),
                java.nio.charset.StandardCharsets.UTF_8));
    }

    private static FlowRuntime run(long id, String alias, Object input) {
        // The node text is escaped twice: it is embedded in define_json_tag, which is itself a
        // JSON string inside the fill document, so each quote appears as \\\" in the Java source.
        String node = "{\\\"type\\\":\\\"ValueConversion\\\",\\\"entryentity\\\":[{\\\"src_var\\\":\\\"order.unit\\\","
                + "\\\"tar_var\\\":\\\"order.unit_std\\\",\\\"value_conver_rule\\\":\\\"" + alias + "\\\"}]}";
        Store.fill("{\"isc_service_flow\":[{\"id\":" + id + ",\"number\":\"v" + id + "\",\"init_mode\":\"MANUAL\",\"version\":0,"
                + "\"define_json_tag\":\"{\\\"nodes\\\":{\\\"1\\\":{\\\"type\\\":\\\"ManualStarter\\\"},\\\"2\\\":" + node + "},"
                + "\\\"links\\\":{\\\"3\\\":{\\\"source\\\":\\\"1\\\",\\\"target\\\":\\\"2\\\"}}}\","
                + "\"variables\":[{\"var_name\":\"order\",\"is_input_param\":true}],"
                + "\"resources\":[{\"res_alias\":\"r_unit\",\"res_category\":\"isc_value_conver_rule\",\"res_ref\":801}]}]}");
        // releaseDefine returns the id that createAndStart takes; the single input element binds
        // to order, the only variable marked as an input parameter.
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(id), new Object[]{input}, new HashMap<>(), new HashMap<>());
        return ProcessRuntime.loadRuntime(inst);
    }

    @Test
    void convertsIntoAFieldOfARecord() {
        Map<String, Object> order = new HashMap<>();
        order.put("unit", "pcs");
        FlowRuntime rt = run(95, "r_unit", order);
        // "pcs" comes back as "PCS" in unit_std of the same order record, so the node's target is
        // a field of the existing record, not a new variable.
        assertEquals("PCS", ((Map<?, ?>) rt.get("order")).get("unit_std"));
    }

    @Test
    void ruleOutsideTheFlowsResourcesFailsTheNode() {
        // r_other matches no resource of flow 96, yet run still returns a runtime, so the failure
        // is raised when the node runs and is recorded on the process object, not thrown to the
        // caller.
        FlowRuntime rt = run(96, "r_other", new HashMap<>());
        kd.bos.dataentity.entity.DynamicObject proc = ProcessRuntime.getProcessObj(rt);
        assertEquals("Failed", proc.getString("state"));
        assertTrue(proc.getString("message").contains("值转换规则r_other不是流程的资源"));
    }
}
