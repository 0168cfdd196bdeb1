/*
 * Builds small three-node flows in the store from JSON strings: a manual start followed by
 * attachment nodes that all point at the same record schema and attachment panel. One flow uploads
 * a file and gets it back; the other tries to get a file from a record that has none and must
 * fail. The inputs doc and file fill the flow's first two variables, and the results are read from
 * url and back on the loaded runtime.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/** A file uploaded as a record's attachment is got back by the get node; a record without one fails it. */
class AttachmentNodesTest {
    /**
     * Shared node settings, escaped twice because they sit inside the define_json_tag string of
     * the outer JSON: the record variable doc of schema isc_import_api, and the panel
     * attachmentpanelap.
     */
    private static final String AT = "\\\"data_schema\\\":{\\\"var\\\":\\\"doc\\\",\\\"fullname\\\":\\\"isc_import_api\\\"},"
            + "\\\"attach_panel\\\":\\\"attachmentpanelap\\\"";

    @BeforeEach
    void fill() {
        Store.connect();
        Store.reset();
    }

    /**
     * Fills one flow with number "at" plus id and fixed links 1→2→3, so nodes must define nodes 2
     * and 3. The two arguments map to doc and file in variable order. The store is reset before
     * each test, so ids 99 and 100 never meet.
     */
    private static FlowRuntime run(long id, String nodes, Object doc, Object file) {
        Store.fill("{\"isc_service_flow\":[{\"id\":" + id + ",\"number\":\"at" + id + "\",\"init_mode\":\"MANUAL\",\"version\":0,"
                + "\"define_json_tag\":\"{\\\"nodes\\\":{\\\"1\\\":{\\\"type\\\":\\\"ManualStarter\\\"}," + nodes + "},"
                + "\\\"links\\\":{\\\"7\\\":{\\\"source\\\":\\\"1\\\",\\\"target\\\":\\\"2\\\"},\\\"8\\\":{\\\"source\\\":\\\"2\\\",\\\"target\\\":\\\"3\\\"}}}\","
                + "\"variables\":[{\"var_name\":\"doc\",\"is_input_param\":true},{\"var_name\":\"file\",\"is_input_param\":true},"
                + "{\"var_name\":\"url\"},{\"var_name\":\"back\"}]}]}");
        long inst = ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(id), new Object[]{doc, file}, new HashMap<>(), new HashMap<>());
        return ProcessRuntime.loadRuntime(inst);
    }

    @Test
    void uploadedFileIsGotBack() {
        String nodes = "\\\"2\\\":{\\\"type\\\":\\\"UpFileToIerp\\\"," + AT + ",\\\"upload_var\\\":{\\\"var\\\":\\\"file\\\"},\\\"result_var\\\":{\\\"var\\\":\\\"url\\\"}},"
                + "\\\"3\\\":{\\\"type\\\":\\\"GetFileFromIerp\\\"," + AT + ",\\\"result_var\\\":{\\\"var\\\":\\\"back\\\"}}";
        // The file travels as Base64 text, and the get node must hand back the same text in back.
        String file = Base64.getEncoder().encodeToString("invoice 7".getBytes());
        Map<String, Object> doc = new HashMap<>();
        // The record id tells the nodes which record the attachment belongs to: 5 here, and 6 in
        // the test where the record has none.
        doc.put("id", 5L);
        FlowRuntime rt = run(99, nodes, doc, file);
        assertEquals(file, rt.get("back"));
        assertTrue(String.valueOf(rt.get("url")).contains("name=file"));
    }

    @Test
    void recordWithoutAttachmentFailsTheGetNode() {
        String nodes = "\\\"2\\\":{\\\"type\\\":\\\"GetFileFromIerp\\\"," + AT + ",\\\"result_var\\\":{\\\"var\\\":\\\"back\\\"}},"
                + "\\\"3\\\":{\\\"type\\\":\\\"End\\\"}";
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", 6L);
        // file is null because nothing is uploaded. Record 6 has no attachment, so the get node
        // fails the instance with "没有附件".
        kd.bos.dataentity.entity.DynamicObject proc = ProcessRuntime.getProcessObj(run(100, nodes, doc, null));
        assertEquals("Failed", proc.getString("state"));
        assertTrue(proc.getString("message").contains("没有附件"));
    }
}
