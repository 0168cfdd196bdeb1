/*
 * Loads a fixture holding the publisher resource, then adds flow 101, whose MQ publish node takes
 * the orders variable, and starts it with three orders. After it completes, queue "order_topic" of
 * "isc" must hold two messages. Each message is a JSON array of records keeping only billno.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.bos.mq.MQFactory;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;

/** A publish node sends its records, cut to its fields, in batches to its topic's queue. */
class MQPublishNodeTest {

    /**
     * Each order has billno and amount, so the published messages show that amount is dropped.
     */
    private static Map<String, Object> order(String billno, int amount) {
        Map<String, Object> m = new HashMap<>();
        m.put("billno", billno);
        m.put("amount", amount);
        return m;
    }

    @Test
    void recordsGoOutInBatchesOfTheirFields() throws Exception {
        Store.connect();
        Store.reset();
        // The fixture must hold the isc_mq_publisher record 821 that the alias r_topic refers to.
        Store.fill(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/jobs/sf_file_notice_mq_editors.json")),
                java.nio.charset.StandardCharsets.UTF_8));
        // batch_size 2 and billno as the only listed field: three records go out as a batch of 2
        // and a batch of 1.
        String node = "{\\\"type\\\":\\\"MQPublisher\\\",\\\"pub_topic\\\":{\\\"var\\\":\\\"r_topic\\\"},\\\"meta_data\\\":{\\\"var\\\":\\\"orders\\\"},"
                + "\\\"batch_size\\\":2,\\\"entryentity_field\\\":[{\\\"field_name\\\":\\\"billno\\\"}]}";
        Store.fill("{\"isc_service_flow\":[{\"id\":101,\"number\":\"mq1\",\"init_mode\":\"MANUAL\",\"version\":0,"
                + "\"define_json_tag\":\"{\\\"nodes\\\":{\\\"1\\\":{\\\"type\\\":\\\"ManualStarter\\\"},\\\"2\\\":" + node + "},"
                + "\\\"links\\\":{\\\"3\\\":{\\\"source\\\":\\\"1\\\",\\\"target\\\":\\\"2\\\"}}}\","
                + "\"variables\":[{\"var_name\":\"orders\",\"is_input_param\":true}],"
                + "\"resources\":[{\"res_alias\":\"r_topic\",\"res_category\":\"isc_mq_publisher\",\"res_ref\":821}]}]}");
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(101),
                new Object[]{Arrays.asList(order("A", 1), order("B", 2), order("C", 3))}, new HashMap<>(), new HashMap<>());
        assertEquals("Complete", ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst)).getString("state"));
        // take returns the messages sent to the queue in order: A and B first, then C, each cut to
        // billno.
        assertEquals(Arrays.asList("[{\"billno\":\"A\"},{\"billno\":\"B\"}]", "[{\"billno\":\"C\"}]"), MQFactory.get().take("isc", "order_topic"));
    }
}
