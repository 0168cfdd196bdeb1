/*
 * Exercises JobEngine with stored and planned jobs, together with the DataCopyLogCleanJob
 * clean-up. When its failure is reset, a stored job is rebuilt from its type and param_tag and
 * runs on the next notify. await waits for the engine to go idle and then reads back the job
 * state. The clean-up job deletes old log rows by status and fails when asked to clean
 * t_isc_job_schedule. CronJobUtil schedules plan their next run as a created job that only fireDue
 * starts, and a schedule past its end date disables itself and cancels that run.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;

/**
 * Jobs of the job table taken over through their type's factory, the clean-up's status rule, and
 * schedules past their end.
 */
class StoredJobsAndLogCleanTest {

    @BeforeEach
    void reset() {
        // Every test starts from an empty Store, so job records from one test never leak into
        // another.
        Store.connect();
        Store.reset();
    }

    private static Job.State await(long id) throws InterruptedException {
        // Waits up to 10 seconds for running jobs to finish, so the state it reads is the final
        // one.
        JobEngine.awaitIdle(10000);
        return JobEngine.getJob(id).getState();
    }

    @Test
    void storedFailedJobIsRetriedOnlyWithAFactory() throws Exception {
        Store.fill("{\"isc_job_inst\": ["
                + "{\"id\": 9101, \"type\": \"DataCopyLogCleanJob\", \"name\": \"clean\", \"state\": \"FAILED\", \"createtime\": \"2026-01-01 00:00:00\","
                + " \"param_tag\": \"{\\\"apiTables\\\":[\\\"t_iscb_apic_log\\\"],\\\"apiDays\\\":1,\\\"apiStatus\\\":\\\"all\\\"}\"},"
                + "{\"id\": 9102, \"type\": \"NoSuchJob\", \"name\": \"x\", \"state\": \"FAILED\", \"createtime\": \"2026-01-01 00:00:00\"},"
                + "{\"id\": 9103, \"type\": \"DataCopyLogCleanJob\", \"name\": \"done\", \"state\": \"COMPLETE\"}]}");
        // NoSuchJob has no factory that can rebuild it, so resetting it returns false.
        assertFalse(JobEngine.resetFailedJob(9102));
        // Only a failed job can be reset, and 9103 is already complete.
        assertFalse(JobEngine.resetFailedJob(9103));
        assertTrue(JobEngine.resetFailedJob(9101));
        // A notify with the current time lets the engine pick up the reset job.
        JobEngine.notify(System.currentTimeMillis());
        assertEquals(Job.State.COMPLETE, await(9101));
        // The final state is also written back to the stored record.
        assertEquals("COMPLETE", Store.load(9101L, "isc_job_inst").get("state"));
    }

    @Test
    void aPlannedJobStartedAheadRunsAgainOnceItsFailureIsReset() throws Exception {
        // Cleaning t_isc_job_schedule makes this job fail, as the last case of the clean-up test
        // also shows, so every run of it ends FAILED.
        long id = JobEngine.plan(new kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanJob(
                "{\"dataCopyTables\":[\"t_isc_job_schedule\"],\"dataCopyDays\":1}", "clean"), new Date());
        assertTrue(JobEngine.startImmediately(id));
        assertEquals(Job.State.FAILED, await(id));
        assertTrue(JobEngine.resetFailedJob(id));
        JobEngine.notify(System.currentTimeMillis());
        // Reaching FAILED again here shows that the notify ran the job a second time after the
        // reset.
        assertEquals(Job.State.FAILED, await(id), "the next notify ran it again");
    }

    @Test
    void cleanByStatusKeepsTheOtherStatesAndTheRecentLogs() throws Exception {
        // Rows 1 and 3 are old and failed or without a state, row 2 is old but succeeded, and row
        // 4 is failed but dated in the future, inside the 30-day window.
        Store.fill("{\"isc_data_copy_exec_log\": ["
                + "{\"id\": 1, \"state\": \"F\", \"createtime\": \"2020-01-01 00:00:00\"},"
                + "{\"id\": 2, \"state\": \"S\", \"createtime\": \"2020-01-01 00:00:00\"},"
                + "{\"id\": 3, \"state\": null, \"createtime\": \"2020-01-01 00:00:00\"},"
                + "{\"id\": 4, \"state\": \"F\", \"createtime\": \"2099-01-01 00:00:00\"}]}");
        long id = JobEngine.submit(new kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanJob(
                "{\"dataCopyTables\":[\"t_isc_data_copy_exec_log\"],\"dataCopyDays\":30,\"dataCopyStatus\":\"failed\"}", "clean"));
        assertEquals(Job.State.COMPLETE, await(id));
        assertNull(Store.load(1L, "isc_data_copy_exec_log"));
        // A row with a null state is removed along with the failed rows, so the failed status also
        // covers rows that have no state.
        assertNull(Store.load(3L, "isc_data_copy_exec_log"));
        assertEquals("S", Store.load(2L, "isc_data_copy_exec_log").get("state"));
        // Row 4 survives because it is newer than 30 days.
        assertEquals("F", Store.load(4L, "isc_data_copy_exec_log").get("state"));

        long bad = JobEngine.submit(new kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanJob(
                "{\"dataCopyTables\":[\"t_isc_job_schedule\"],\"dataCopyDays\":1}", "clean"));
        assertEquals(Job.State.FAILED, await(bad));
    }

    @Test
    void scheduleStartsItsWorkAndStopsAfterItsEnd() throws Exception {
        long now = System.currentTimeMillis();
        // The schedule runs daily at 02:00, ends three days from now and has owner id 5; the
        // created job found by that owner is its next run.
        long id = CronJobUtil.enable("DataCopyLogCleanCron", "0 0 2 * * ?", null, new Date(now + 3 * 86_400_000L), 5, "timed", 1);
        List<JobInfo> planned = JobEngine.getCreatedJobsWithOwnerId(5);
        assertEquals(1, planned.size(), "its next run waits as a planned job");
        // Two days later, a notify alone leaves the planned job in CREATED.
        JobEngine.notify(now + 2 * 86_400_000L);
        JobEngine.awaitIdle(2000);
        assertEquals(Job.State.CREATED, JobEngine.getJob(planned.get(0).getId()).getState(), "only its schedule starts it");
        assertEquals(0, CronJobUtil.fireDue(new Date(now)), "not due before its time");
        // A daily 02:00 time always falls within the next 24 hours, so by now plus 36 hours a fire
        // time has passed and the one planned run is started.
        assertEquals(1, CronJobUtil.fireDue(new Date(now + 36 * 3_600_000L)));
        assertEquals(Job.State.COMPLETE, await(planned.get(0).getId()), "the planned job is the run");
        // Running the job plans the following run, so there is one created job again.
        assertEquals(1, JobEngine.getCreatedJobsWithOwnerId(5).size(), "the run after it is planned");
        assertEquals("ENABLE", Store.load(id, "isc_job_schedule").get("state"));
        // Four days out is past the three-day end date.
        assertEquals(0, CronJobUtil.fireDue(new Date(now + 4 * 86_400_000L)), "past its end it starts nothing");
        assertEquals("DISABLE", Store.load(id, "isc_job_schedule").get("state"));
        assertTrue(JobEngine.getCreatedJobsWithOwnerId(5).isEmpty(), "and its planned run is cancelled");
        // Lets the engine finish its work before the next test resets the Store.
        JobEngine.awaitIdle(10000);
    }
}
