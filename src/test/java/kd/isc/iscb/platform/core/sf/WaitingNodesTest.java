/*
 * Starts small manual flows in which node 2 waits (for an object's event, on a timer, inside a
 * loop block or through a sub-flow) and node 3 copies n into got, then drives them from outside.
 * ServiceFlowGenerator.notifyWaiting delivers an event record of object 701 and returns the ids of
 * the instances it resumed; CronJobUtil.fireDue fires the cron jobs due by a given time;
 * ProcessRunner.terminate ends an instance. state and bindings read back the instance state and
 * the wait bindings in the H2 table. Between them the tests check that an ended wait also drops
 * its waiting rows, its binding and its schedule.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRunner;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/** Waiting nodes: an event wait ends on the event of its object that carries its values; a timer wait on its condition. */
class WaitingNodesTest {

    @BeforeEach
    void fill() throws Exception {
        Store.connect();
        Store.reset();
        Store.fill(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/sf_event_param.json")), StandardCharsets.UTF_8));
    }

    private static long start(long id, String waitNode, Object input) {
        // Same as the four-argument form with no extra links.
        return start(id, waitNode, "", input);
    }

    private static long start(long id, String waitNode, String links, Object input) {
        // links is spliced inside the links object, so extra links must start with a comma. The
        // replace runs over the whole diagram, which lets node text use single quotes, but no node
        // may hold a literal single quote.
        String diagram = ("{'nodes':{'1':{'type':'ManualStarter'},'2':" + waitNode + ",'3':{'type':'Script','script':'got = n'}},"
                + "'links':{'4':{'source':'1','target':'2'},'5':{'source':'2','target':'3'}" + links + "}}").replace("'", "\\\"");
        // r_order refers to metadata schema 701, the object whose events the tests send through
        // notifyWaiting(701, ...); r_sub refers to flow 95, which only the sub-flow test fills and
        // releases.
        Store.fill("{\"isc_service_flow\":[{\"id\":" + id + ",\"number\":\"w" + id + "\",\"init_mode\":\"MANUAL\",\"version\":0,"
                + "\"define_json_tag\":\"" + diagram + "\",\"variables\":[{\"var_name\":\"n\",\"is_input_param\":true},"
                + "{\"var_name\":\"ord\"},{\"var_name\":\"got\"}],"
                + "\"resources\":[{\"res_alias\":\"r_order\",\"res_category\":\"isc_metadata_schema\",\"res_ref\":701},"
                + "{\"res_alias\":\"r_sub\",\"res_category\":\"isc_service_flow\",\"res_ref\":95}]}]}");
        return ServiceFlowEngine.createAndStart(ServiceFlowReleaser.releaseDefine(id), new Object[]{input}, new HashMap<>(), new HashMap<>());
    }

    private static String state(long inst) {
        return ProcessRuntime.getProcessObj(ProcessRuntime.loadRuntime(inst)).getString("state");
    }

    /**
     * #EVENT names the event, billno is the field the waits filter on, and amount lets a test see
     * that the whole record was copied into the wait's variable.
     */
    private static Map<String, Object> event(String event, String billno) {
        Map<String, Object> record = new HashMap<>();
        record.put("#EVENT", event);
        record.put("billno", billno);
        record.put("amount", 12);
        return record;
    }

    @Test
    void eventWaitEndsOnItsEventWithTheRecordCarryingItsValue() {
        // The wait matches audit events whose billno equals variable n, and n is the input "B001".
        long inst = start(91, "{'type':'EventWaiting','data_schema':'r_order','bill_events':'audit','variables_value':'ord',"
                + "'filter_entry':[{'filter_column':'billno','filter_value':'n'}]}", "B001");
        assertEquals("Waiting", state(inst));
        // bindings joins entity, events and required fields of each row; exactly one row is
        // expected here, binding audit on t_order with billno required for the filter.
        assertEquals("t_order audit billno", bindings(), "the wait's events are bound on the object's system");
        // A matching billno with the wrong event, or the right event with another billno, resumes
        // nothing and returns an empty list.
        assertTrue(ServiceFlowGenerator.notifyWaiting(701, event("audit", "B002")).isEmpty(), "another record's event");
        assertTrue(ServiceFlowGenerator.notifyWaiting(701, event("save", "B001")).isEmpty(), "another event");
        assertEquals(Collections.singletonList(inst), ServiceFlowGenerator.notifyWaiting(701, event("audit", "B001")));
        FlowRuntime rt = ProcessRuntime.loadRuntime(inst);
        assertEquals("Complete", ProcessRuntime.getProcessObj(rt).getString("state"));
        // ord holds the event record, so its amount 12 reaches the variable.
        assertEquals(12, ((Map<?, ?>) rt.get("ord")).get("amount"));
        // A repeat of the matching event finds no wait once the instance has completed.
        assertTrue(ServiceFlowGenerator.notifyWaiting(701, event("audit", "B001")).isEmpty(), "the wait has ended");
        assertEquals("", bindings(), "and its binding is gone");
    }

    /** The event bindings of waits (trigger type W) kept on the object's system. */
    private static String bindings() {
        // Reads the table straight from the in-memory H2 database sf_evt. Rows are appended with
        // no separator, so the checks only work for zero or one row, which is what the tests
        // expect.
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:sf_evt");
             java.sql.ResultSet rs = c.createStatement().executeQuery("select fentity, fevents, frequired_fields from T_ISCB_CON_EVT_BND where ftrigger_type = 'W'")) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3));
            }
            return sb.toString();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void eventWaitInsideALoopBlockWaitsOncePerElement() {
        // The filter uses no, the variable the loop fills with the current element.
        String wait = "'2_2':{'type':'EventWaiting','data_schema':'r_order','bill_events':'audit','variables_value':'ord',"
                + "'filter_entry':[{'filter_column':'billno','filter_value':'no'}]}";
        // n is the list [B001, B002]; the loop splits it into no one element at a time and runs
        // the inner sub-diagram, starter then wait, once for each.
        long inst = start(93, "{'type':'LoopBlock','loop_var':'n','inner_split_var':'no','subNode':{'nodes':{"
                + "'2_1':{'type':'SubFlowStarter'}," + wait + "},'links':{'2_3':{'source':'2_1','target':'2_2'}}}}",
                java.util.Arrays.asList("B001", "B002"));
        // The elements run in order, so only B001's wait exists yet and a B002 event resumes
        // nothing.
        assertTrue(ServiceFlowGenerator.notifyWaiting(701, event("audit", "B002")).isEmpty(), "the second element's turn has not come");
        assertEquals(Collections.singletonList(inst), ServiceFlowGenerator.notifyWaiting(701, event("audit", "B001")));
        // After the first element's wait ends, the loop moves on to B002 and the instance waits
        // again.
        assertEquals("Waiting", state(inst));
        assertEquals(Collections.singletonList(inst), ServiceFlowGenerator.notifyWaiting(701, event("audit", "B002")));
        FlowRuntime rt = ProcessRuntime.loadRuntime(inst);
        assertEquals("Complete", ProcessRuntime.getProcessObj(rt).getString("state"));
        // ord is overwritten by each resumed wait, so it ends holding the second event record.
        assertEquals("B002", ((Map<?, ?>) rt.get("ord")).get("billno"));
        // Two log rows for node 2_2 show the inner wait ran once per element.
        assertEquals(2, Store.all("isc_sf_proc_log").stream().filter(l -> "2_2".equals(l.getString("node"))).count(), "the inner node's runs are logged");
    }

    @Test
    void aSubFlowNodeWaitsForItsWaitingInstanceAndFailsWhenItDoesNotComplete() {
        // Flow 95 starts with a SubFlowStarter, waits for an audit of billno n and hands ord back
        // as an output parameter.
        String diagram = ("{'nodes':{'1':{'type':'SubFlowStarter'},'2':{'type':'EventWaiting','data_schema':'r_order','bill_events':'audit',"
                + "'variables_value':'ord','filter_entry':[{'filter_column':'billno','filter_value':'n'}]}},"
                + "'links':{'3':{'source':'1','target':'2'}}}").replace("'", "\\\"");
        Store.fill("{\"isc_service_flow\":[{\"id\":95,\"number\":\"sub\",\"init_mode\":\"SUB_FLOW\",\"version\":0,\"define_json_tag\":\"" + diagram + "\","
                + "\"variables\":[{\"var_name\":\"n\",\"is_input_param\":true},{\"var_name\":\"ord\",\"is_output_param\":true}],"
                + "\"resources\":[{\"res_alias\":\"r_order\",\"res_category\":\"isc_metadata_schema\",\"res_ref\":701}]}]}");
        // Flow 95 is released before the caller starts, because the caller's SubFlow node resolves
        // r_sub to it.
        ServiceFlowReleaser.releaseDefine(95);
        String call = "{'type':'SubFlow','sub_flow':'r_sub','input':{'n':{'value':'n'}},'output':{'ord':{'value':'ord'}}}";
        // The SubFlow node passes n to the sub-flow and maps its ord output back, so the caller
        // waits as long as its sub-flow instance waits.
        long inst = start(96, call, "B001");
        assertEquals("Waiting", state(inst));
        // The event resumes the sub-flow's instance, not the caller; the caller moves on only
        // because its sub-flow completed.
        long sub = ServiceFlowGenerator.notifyWaiting(701, event("audit", "B001")).get(0);
        assertTrue(sub != inst);
        FlowRuntime rt = ProcessRuntime.loadRuntime(inst);
        assertEquals("Complete", ProcessRuntime.getProcessObj(rt).getString("state"));
        assertEquals("B001", ((Map<?, ?>) rt.get("ord")).get("billno"));
        // got is set by node 3, so its value proves the caller continued past node 2.
        assertEquals("B001", rt.get("got"), "the caller ran on after its sub-flow node");
        // A second caller with B002 leaves its sub-flow waiting, since no B002 event is sent.
        long other = start(97, call, "B002");
        // Only this second caller still waits on a SubFlow node; its waiting row's events field
        // holds the sub-flow instance id, parsed with D.l, and terminating that instance must fail
        // the caller.
        ProcessRunner.terminate(D.l(Store.all("isc_sf_waiting_event").stream().filter(w -> "SubFlow".equals(w.getString("node_type")))
                .findFirst().get().getString("events")));
        assertEquals("Failed", state(other), "its sub-flow's instance was terminated");
    }

    @Test
    void timerWaitGoesOnWaitingWhileItsConditionFailsAndEndsWithTheInstance() throws Exception {
        // The cron expression fires daily at 01:00; the condition n > 2 is false for n = 1, so
        // each firing leaves the wait in place.
        long inst = start(92, "{'type':'TimerWaiting','waiting_schedule':'0 0 1 * * ?','condition':'n > 2'}", 1);
        // Firing everything due within two days starts exactly one job, the timer; awaitIdle lets
        // that job finish before the state is read.
        assertEquals(1, CronJobUtil.fireDue(new Date(System.currentTimeMillis() + 2 * 86_400_000L)));
        JobEngine.awaitIdle(10000);
        assertEquals("Waiting", state(inst));
        ProcessRunner.terminate(inst);
        assertEquals("Terminated", state(inst));
        // Termination removes the waiting row and turns the schedule off, so firing four days
        // ahead starts no job.
        assertTrue(Store.all("isc_sf_waiting_event").isEmpty());
        assertEquals(0, CronJobUtil.fireDue(new Date(System.currentTimeMillis() + 4 * 86_400_000L)), "its schedule is off");
    }

    @Test
    void aTerminationEndCompletesTheInstanceAndEndsTheWaitOfAnotherBranch() {
        // The wait text closes node 2 and adds node 6, an EndTermination; link 7 runs from the
        // starter to node 6 beside the timer branch, so the instance completes at once and the
        // timer's waiting row is dropped.
        long inst = start(98, "{'type':'TimerWaiting','waiting_schedule':'0 0 1 * * ?'},'6':{'type':'EndTermination'}",
                ",'7':{'source':'1','target':'6'}", 1);
        assertEquals("Complete", state(inst));
        assertTrue(Store.all("isc_sf_waiting_event").isEmpty());
    }
}
