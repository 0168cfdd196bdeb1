/*
 * Seeds mapping rule 1 from schema 10 to schema 20, five source and three target base data rows,
 * and one existing mapping s3 to t9. The test then submits the map job, polls until the job
 * finishes, and checks the mapping rows and the sync log that the job writes.
 */
package kd.isc.iscb.platform.core.syndata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;

/** Automatic matching pairs source and target base data by number, else by name, and skips mapped sources. */
class SyncBaseDataTaskTest {

    @Test
    void matchesByNumberThenNameAndKeepsExistingMappings() throws Exception {
        Store.connect();
        Store.reset();
        Store.fill("{\"isc_metadata_schema\": [{\"id\": 10}, {\"id\": 20}],"
                + "\"isc_value_conver_rule\": [{\"id\": 1, \"rule_type\": \"mapping\", \"source_data_schema\": 10, \"target_data_schema\": 20}],"
                + "\"isc_basic_data\": ["
                + "{\"id\": 101, \"oid\": \"s1\", \"number\": \"A\", \"name\": \"甲\", \"dataschema\": 10},"
                + "{\"id\": 102, \"oid\": \"s2\", \"number\": \"B\", \"name\": \"乙\", \"dataschema\": 10},"
                + "{\"id\": 103, \"oid\": \"s3\", \"number\": \"C\", \"name\": \"丙\", \"dataschema\": 10},"
                + "{\"id\": 104, \"oid\": \"s4\", \"number\": \"D\", \"name\": \"丁\", \"dataschema\": 10},"
                + "{\"id\": 105, \"oid\": \"s5\", \"name\": \"戊\", \"dataschema\": 10},"
                + "{\"id\": 201, \"oid\": \"t1\", \"number\": \"A\", \"name\": \"x\", \"dataschema\": 20},"
                + "{\"id\": 202, \"oid\": \"t2\", \"number\": \"Z\", \"name\": \"乙\", \"dataschema\": 20},"
                + "{\"id\": 203, \"oid\": \"t3\", \"name\": \"y\", \"dataschema\": 20}],"
                + "\"isc_mapping_data\": [{\"id\": 301, \"mapping_rule\": 1, \"source_id\": \"s3\", \"target_id\": \"t9\"}]}");
        // The loop polls up to 100 times 50 ms, about five seconds, and re-reads the job each time
        // because getJob returns the state at the moment of the call.
        long id = JobEngine.submit(SyncBaseDataTask.createMapJob(1));
        JobInfo job = JobEngine.getJob(id);
        for (int i = 0; i < 100 && !job.getState().isFinished(); i++) {
            Thread.sleep(50);
            job = JobEngine.getJob(id);
        }
        // If polling runs out, this assertion fails with whatever state the job was still in.
        assertEquals(Job.State.COMPLETE, job.getState());
        List<DynamicObject> rows = Store.query("isc_mapping_data", new QFilter("mapping_rule", "=", 1L));
        // s1 matches t1 by number A; s2's number B has no target but its name matches t2; s3 keeps
        // t9; s4 and s5 (no number) match nothing, so three rows result.
        assertEquals(3, rows.size());
        assertEquals("t1", target(rows, "s1"));
        assertEquals("t2", target(rows, "s2"));
        assertEquals("t9", target(rows, "s3"));
        DynamicObject log = Store.query("isc_sync_data_log", new QFilter("mapping_rule", "=", 1L)).get(0);
        assertEquals("2", log.get("status"));
        // The success count is 2, the two new pairs; the kept s3 mapping is not counted.
        assertEquals(2L, ((Number) log.get("success_count")).longValue());
    }

    /**
     * Returns the target of the first row for that source, or null when none exists.
     */
    private static String target(List<DynamicObject> rows, String source) {
        for (DynamicObject r : rows) {
            if (source.equals(r.get("source_id"))) {
                return (String) r.get("target_id");
            }
        }
        return null;
    }
}
