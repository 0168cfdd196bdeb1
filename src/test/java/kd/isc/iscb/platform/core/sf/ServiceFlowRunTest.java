/*
 * Builds flow definitions as JSON strings, fills them into the store, releases them and runs them,
 * then reads variables and state from the loaded runtime. The cases cover condition branches with
 * an error link, the one-starter rule on release, and a loop block feeding a sub flow. They also
 * cover a failure inside a block with and without an error link, resuming at the failed node, an
 * event-started flow, and a mail node under the licence check. The store is reset before each
 * test, so flow ids need only be unique within one test.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/** A designed flow is released and run: conditions pick the branch, an error link catches a failure. */
class ServiceFlowRunTest {
    /**
     * Node 2 sets q = a / b and then throws 'zero divisor' when b is 0. Nodes 3, 7 and 9 set kind
     * to big, small and error, and node 4 ends the flow.
     */
    private static final String NODES = "\"1\":{\"type\":\"ManualStarter\"},"
            + "\"2\":{\"type\":\"Script\",\"script\":\"q = a / b; if (b == 0) throw 'zero divisor';\"},"
            + "\"3\":{\"type\":\"Script\",\"script\":\"kind = 'big'\"},\"7\":{\"type\":\"Script\",\"script\":\"kind = 'small'\"},"
            + "\"9\":{\"type\":\"Script\",\"script\":\"kind = 'error'\"},\"4\":{\"type\":\"End\"}";
    /**
     * Links 5 and 6 leave node 2 on q > 2 or q <= 2. Link 8 is an ErrorTransition taken when the
     * error message contains 'zero'. Links 10 to 13 join the starter to node 2 and each branch
     * node to End.
     */
    private static final String LINKS = "\"5\":{\"id\":\"5\",\"type\":\"NormalTransition\",\"source\":\"2\",\"target\":\"3\",\"condition\":\"q > 2\"},"
            + "\"6\":{\"id\":\"6\",\"type\":\"NormalTransition\",\"source\":\"2\",\"target\":\"7\",\"condition\":\"q <= 2\"},"
            + "\"8\":{\"id\":\"8\",\"type\":\"ErrorTransition\",\"source\":\"2\",\"target\":\"9\",\"condition\":\"$error.message.indexOf('zero') >= 0\"},"
            + "\"10\":{\"id\":\"10\",\"source\":\"1\",\"target\":\"2\"},\"11\":{\"id\":\"11\",\"source\":\"3\",\"target\":\"4\"},"
            + "\"12\":{\"id\":\"12\",\"source\":\"7\",\"target\":\"4\"},\"13\":{\"id\":\"13\",\"source\":\"9\",\"target\":\"4\"}";

    @BeforeEach
    void fill() {
        Store.connect();
        Store.reset();
    }

    /**
     * Joins the nodes with the shared links and escapes the quotes once, so the diagram fits
     * inside the define_json_tag string. Inputs are a and b; q and kind are plain variables.
     */
    private static void flow(long id, String nodes) {
        String diagram = ("{\"nodes\":{" + nodes + "},\"links\":{" + LINKS + "}}").replace("\"", "\\\"");
        String vars = "[{\"var_name\":\"a\",\"is_input_param\":true},{\"var_name\":\"b\",\"is_input_param\":true},"
                + "{\"var_name\":\"q\"},{\"var_name\":\"kind\"}]";
        Store.fill("{\"isc_service_flow\":[{\"id\":" + id + ",\"number\":\"f" + id + "\",\"name\":\"branches\",\"init_mode\":\"MANUAL\","
                + "\"version\":0,\"define_json_tag\":\"" + diagram + "\",\"variables\":" + vars + "}]}");
    }

    /**
     * The arguments fill the input variables in order: first a, then b.
     */
    private static FlowRuntime run(long releasedId, long a, long b) {
        long inst = ServiceFlowEngine.createAndStart(releasedId, new Object[]{a, b}, new HashMap<>(), new HashMap<>());
        return ProcessRuntime.loadRuntime(inst);
    }

    @Test
    void conditionsAndErrorLinkChooseTheBranch() {
        flow(1, NODES);
        long released = ServiceFlowReleaser.releaseDefine(1);
        // After release, findReleasedFlowId maps the definition to its released id. It returns 0
        // when the definition has no released flow.
        assertEquals(released, ServiceFlowParser.findReleasedFlowId(1));
        // 10/2 = 5 > 2 gives big and 2/2 = 1 <= 2 gives small. With 1 and 0 the script throws,
        // link 8 leads to kind = error, and the instance still ends Complete.
        assertEquals("big", run(released, 10, 2).get("kind"));
        assertEquals("small", run(released, 2, 2).get("kind"));
        FlowRuntime failed = run(released, 1, 0);
        assertEquals("error", failed.get("kind"));
        assertEquals("Complete", ProcessRuntime.getProcessObj(failed).getString("state"));
    }

    @Test
    void releaseNeedsExactlyOneStarter() {
        // Adds a TimerStarter as node 14 next to the ManualStarter. Release refuses the flow and
        // leaves it with no released id.
        flow(2, NODES + ",\"14\":{\"type\":\"TimerStarter\"}");
        IscBizException e = assertThrows(IscBizException.class, () -> ServiceFlowReleaser.releaseDefine(2));
        assertTrue(e.getMessage().contains("只有一个开始节点"));
        assertEquals(0, ServiceFlowParser.findReleasedFlowId(2));
    }

    @Test
    void loopBlockAndSubFlowRun() {
        // Simple value type 301, "integer", which sum's var_type refers to, so sum starts from a
        // typed value of 0.
        Store.fill("{\"isc_type_simple_value\":[{\"id\":301,\"number\":\"integer\"}]}");
        // sub flow 3: y = x * 2
        Store.fill("{\"isc_service_flow\":[{\"id\":3,\"number\":\"sub\",\"init_mode\":\"SUB_FLOW\",\"version\":0,"
                + "\"define_json_tag\":\"{\\\"nodes\\\":{\\\"1\\\":{\\\"type\\\":\\\"SubFlowStarter\\\"},\\\"2\\\":{\\\"type\\\":\\\"Script\\\",\\\"script\\\":\\\"y = x * 2\\\"}},"
                + "\\\"links\\\":{\\\"3\\\":{\\\"source\\\":\\\"1\\\",\\\"target\\\":\\\"2\\\"}}}\","
                + "\"variables\":[{\"var_name\":\"x\",\"is_input_param\":true},{\"var_name\":\"y\",\"is_output_param\":true}]}]}");
        // Sub flow 3 doubles x into its output y and is released here, before flow 4, which refers
        // to it through resource r_sub.
        ServiceFlowReleaser.releaseDefine(3);
        // flow 4: sum the list in a loop block, then double the sum in sub flow 3
        String loop = "{\"type\":\"LoopBlock\",\"loop_var\":\"list\",\"inner_split_var\":\"item\",\"subNode\":{\"nodes\":{"
                + "\"1\":{\"type\":\"SubFlowStarter\"},\"2\":{\"type\":\"Script\",\"script\":\"sum = sum + item\"}},"
                + "\"links\":{\"3\":{\"source\":\"1\",\"target\":\"2\"}}}}";
        // Maps sum into the sub flow's x, and its output y back into doubled.
        String sub = "{\"type\":\"SubFlow\",\"sub_flow\":\"r_sub\",\"input\":{\"x\":{\"value\":\"sum\"}},"
                + "\"output\":{\"y\":{\"value\":\"doubled\"}}}";
        String diagram = "{\"nodes\":{\"1\":{\"type\":\"ManualStarter\"},\"2\":" + loop + ",\"3\":" + sub + "},"
                + "\"links\":{\"4\":{\"source\":\"1\",\"target\":\"2\"},\"5\":{\"source\":\"2\",\"target\":\"3\"}}}";
        // Backslashes are escaped before quotes. The other order would double the backslashes that
        // quote-escaping had just added.
        Store.fill("{\"isc_service_flow\":[{\"id\":4,\"number\":\"main\",\"init_mode\":\"MANUAL\",\"version\":0,"
                + "\"define_json_tag\":\"" + diagram.replace("\\", "\\\\").replace("\"", "\\\"") + "\","
                + "\"variables\":[{\"var_name\":\"list\",\"is_input_param\":true},{\"var_name\":\"sum\",\"init_value\":\"0\",\"var_category\":\"isc_type_simple_value\",\"var_type\":301},"
                + "{\"var_name\":\"doubled\"}],\"resources\":[{\"res_alias\":\"r_sub\",\"res_category\":\"isc_service_flow\",\"res_ref\":3}]}]}");
        long released = ServiceFlowReleaser.releaseDefine(4);
        // For the list 1, 2, 3: sum = 0+1+2+3 = 6, and the sub flow doubles it to 12.
        long inst = ServiceFlowEngine.createAndStart(released, new Object[]{java.util.Arrays.asList(1, 2, 3)}, new HashMap<>(), new HashMap<>());
        FlowRuntime rt = ProcessRuntime.loadRuntime(inst);
        assertEquals("Complete", ProcessRuntime.getProcessObj(rt).getString("state"));
        assertEquals(6, ((Number) rt.get("sum")).intValue());
        assertEquals(12, ((Number) rt.get("doubled")).intValue());
    }

    @Test
    void aFailureInsideABlockTakesTheBlocksErrorLinkOrStopsTheInstanceAtTheFailedNode() {
        // Inside the block, 2_2 raises n to 1 and then 2_3 reads text.length. With text null, 2_3
        // fails after n is already set.
        String block = "{\"type\":\"Block\",\"subNode\":{\"nodes\":{\"2_1\":{\"type\":\"SubFlowStarter\"},"
                + "\"2_2\":{\"type\":\"Script\",\"script\":\"n = (n || 0) + 1\"},\"2_3\":{\"type\":\"Script\",\"script\":\"len = text.length\"}},"
                + "\"links\":{\"2_4\":{\"source\":\"2_1\",\"target\":\"2_2\"},\"2_5\":{\"source\":\"2_2\",\"target\":\"2_3\"}}}}";
        String nodes = "{\"1\":{\"type\":\"ManualStarter\"},\"2\":" + block + ",\"3\":{\"type\":\"Script\",\"script\":\"kind = 'caught'\"}}";
        // Flow 5 has an error link from block 2 to node 3, and flow 6 has none. Otherwise the two
        // flows are the same.
        for (int id = 5; id <= 6; id++) {
            String error = id == 5 ? ",\"7\":{\"type\":\"ErrorTransition\",\"source\":\"2\",\"target\":\"3\"}" : "";
            String diagram = "{\"nodes\":" + nodes + ",\"links\":{\"6\":{\"source\":\"1\",\"target\":\"2\"}" + error + "}}";
            Store.fill("{\"isc_service_flow\":[{\"id\":" + id + ",\"number\":\"b" + id + "\",\"init_mode\":\"MANUAL\",\"version\":0,"
                    + "\"define_json_tag\":\"" + diagram.replace("\\", "\\\\").replace("\"", "\\\"") + "\","
                    + "\"variables\":[{\"var_name\":\"text\",\"is_input_param\":true},{\"var_name\":\"n\"},"
                    + "{\"var_name\":\"len\"},{\"var_name\":\"kind\"}]}]}");
        }
        // The failure inside the block takes flow 5's error link to node 3, so kind becomes caught
        // and the instance completes.
        long caught = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(5), new Object[]{null}, new HashMap<>(), new HashMap<>());
        FlowRuntime rt = ProcessRuntime.loadRuntime(caught);
        assertEquals("Complete", ProcessRuntime.getProcessObj(rt).getString("state"));
        assertEquals("caught", rt.get("kind"));
        // With no error link, the same failure leaves flow 6 Failed.
        long failed = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(6), new Object[]{null}, new HashMap<>(), new HashMap<>());
        assertEquals("Failed", ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(failed)).getString("state"));
        // Setting text to "abc" and then resuming runs on from 2_3: len becomes 3, and n stays 1
        // because 2_2 is not run again.
        ProcessRuntime.updateVariable(failed, "text", "abc");
        kd.isc.iscb.platform.core.sf.runtime.ProcessRunner.resume(failed);
        rt = ProcessRuntime.loadRuntime(failed);
        assertEquals("Complete", ProcessRuntime.getProcessObj(rt).getString("state"));
        assertEquals(3, ((Number) rt.get("len")).intValue());
        assertEquals(1, ((Number) rt.get("n")).intValue(), "the resumed run goes on at the failed node, not at the block's start");
    }

    @Test
    void eventStartPutsTheRecordIntoTheStartersVariable() throws Exception {
        Store.fill(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/jobs/sf_event_param.json")),
                java.nio.charset.StandardCharsets.UTF_8));
        java.util.Map<String, Object> record = new java.util.HashMap<>();
        record.put("billno", "B001");
        record.put("amount", 12);
        record.put("#EVENT", "audit");
        // generate takes flow id 81 and the record, with #EVENT set to "audit", and returns the
        // started instance's id, cast here to Long.
        long inst = (Long) kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator.generate(81, record, new HashMap<>());
        FlowRuntime rt = ProcessRuntime.loadRuntime(inst);
        assertEquals(12, ((Number) rt.get("total")).intValue());
        // The whole record lands in v_order, and total comes out as 12, the record's amount.
        assertEquals("B001", ((java.util.Map<?, ?>) rt.get("v_order")).get("billno"));
    }

    @Test
    void mailNodeOpensItsConnectionUnderTheLicenceCheck() throws Exception {
        Store.fill(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/jobs/sf_node_editors.json")),
                java.nio.charset.StandardCharsets.UTF_8));
        // An ImapSearch node reads the mail group from resource r_mail and writes the found ids to
        // ids.
        String node = "{\\\"type\\\":\\\"ImapSearch\\\",\\\"group\\\":{\\\"var\\\":\\\"r_mail\\\"},\\\"output_value\\\":{\\\"var\\\":\\\"ids\\\"}}";
        Store.fill("{\"isc_service_flow\":[{\"id\":66,\"number\":\"m2\",\"init_mode\":\"MANUAL\",\"version\":0,"
                + "\"define_json_tag\":\"{\\\"nodes\\\":{\\\"1\\\":{\\\"type\\\":\\\"ManualStarter\\\"},\\\"2\\\":" + node + "},"
                + "\\\"links\\\":{\\\"3\\\":{\\\"source\\\":\\\"1\\\",\\\"target\\\":\\\"2\\\"}}}\","
                + "\"variables\":[{\"var_name\":\"ids\"}],\"resources\":[{\"res_alias\":\"r_mail\",\"res_category\":\"isc_data_source\",\"res_ref\":503}]}]}");
        // The flow has no inputs, so it starts with an empty argument array.
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(66), new Object[0], new HashMap<>(), new HashMap<>());
        kd.bos.dataentity.entity.DynamicObject proc = ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst));
        assertEquals("Failed", proc.getString("state"));
        // The node fails with "没有可用的许可" when it opens its connection, so the instance ends Failed.
        assertTrue(proc.getString("message").contains("没有可用的许可"));
    }
}
