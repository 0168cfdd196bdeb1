/*
 * Checks what happens when the licence server refuses. IscLicenseUtil.refreshCache marks link 81
 * as unlicensed and writes no over its stored yes. The cloud white-list job submitted to JobEngine
 * ends FAILED with the refusal in its stack trace.
 */
package kd.isc.iscb.platform.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.misc.Json;

/** The licence server refuses: nothing is licensed, and the white-list job fails with the refusal. */
class LicenceRefusalTest {

    @Test
    void linksAreUnlicensedAndTheWhiteListJobFails() throws Exception {
        Store.connect();
        Store.reset();
        Store.fill("{\"isc_database_link\": [{\"id\": 81, \"number\": \"l1\", \"license_info\": \"yes\"}]}");
        IscLicenseUtil.refreshCache();
        assertFalse(IscLicenseUtil.hasLicense(81));
        assertEquals("no", Store.load(81L, "isc_database_link").get("license_info"));

        Map<String, Object> param = new HashMap<>();
        long id = JobEngine.submit(new UpdateCloudWhiteListJob("更新云端白名单", Json.toString(param)));
        JobInfo job = JobEngine.getJob(id);
        // Polls up to 100 times at 50 ms intervals, about five seconds, until the job finishes.
        for (int i = 0; i < 100 && !job.getState().isFinished(); i++) {
            Thread.sleep(50);
            job = JobEngine.getJob(id);
        }
        assertEquals(Job.State.FAILED, job.getState());
        // The stack trace is also the assertion message, so a failure shows it.
        assertTrue(job.getStackTrace().contains("refused"), job.getStackTrace());
    }
}
