/*
 * Each test fills and runs a two-node flow ending in a notice node, then reports the instance's
 * state and message as one string. MessageCenterServiceHelper.take drains the messages sent so
 * far. It is called in setup so earlier messages don't show up, and after each run to see what the
 * node sent.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;

/** A notice goes to the named users and those its variables hold; recipients by phone can't be reached here. */
class NoticeNodeTest {

    @BeforeEach
    void fill() {
        Store.connect();
        Store.reset();
        MessageCenterServiceHelper.take();
    }

    /**
     * The title "order #{billno}" is filled from the billno variable. The inputs "B1" and the list
     * 8, 9 go to billno and bosses. With send_flow_details set, the flow number "nt" plus id
     * appears in the content.
     */
    private static String run(long id, String settings) {
        String node = "{\\\"type\\\":\\\"NoticeSender\\\",\\\"msg_title\\\":\\\"order #{billno}\\\",\\\"send_flow_details\\\":true," + settings + "}";
        Store.fill("{\"isc_service_flow\":[{\"id\":" + id + ",\"number\":\"nt" + id + "\",\"init_mode\":\"MANUAL\",\"version\":0,"
                + "\"define_json_tag\":\"{\\\"nodes\\\":{\\\"1\\\":{\\\"type\\\":\\\"ManualStarter\\\"},\\\"2\\\":" + node + "},"
                + "\\\"links\\\":{\\\"3\\\":{\\\"source\\\":\\\"1\\\",\\\"target\\\":\\\"2\\\"}}}\","
                + "\"variables\":[{\"var_name\":\"billno\",\"is_input_param\":true},{\"var_name\":\"bosses\",\"is_input_param\":true}]}]}");
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(id), new Object[]{"B1", Arrays.asList(8L, 9L)},
                new HashMap<>(), new HashMap<>());
        kd.bos.dataentity.entity.DynamicObject proc = ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst));
        // With no message the string reads "Complete null", because null is concatenated as the
        // text "null".
        return proc.getString("state") + " " + proc.getString("message");
    }

    @Test
    void namedUsersAndUsersOfVariablesGetTheNotice() {
        // "seven(7)" names user 7 and "bosses;" adds users 8 and 9 from the variable, so one
        // message goes to 7, 8 and 9 in that order.
        assertEquals("Complete null", run(102, "\\\"recipient\\\":\\\"seven(7)\\\",\\\"recipientvar_erp\\\":\\\"bosses;\\\""));
        List<MessageInfo> sent = MessageCenterServiceHelper.take();
        assertEquals(Arrays.asList(7L, 8L, 9L), sent.get(0).getUserIds());
        assertEquals("order B1", sent.get(0).getTitle());
        assertTrue(sent.get(0).getContent().contains("nt102"));
    }

    @Test
    void recipientsByPhoneFailTheNode() {
        // A phone recipient in recipient_noterp fails the node with "本环境没有短信服务", and no message
        // reaches anyone.
        assertTrue(run(103, "\\\"recipient_noterp\\\":\\\"ann(13800000000);\\\"").startsWith("Failed 本环境没有短信服务"));
        assertTrue(MessageCenterServiceHelper.take().isEmpty());
    }
}
