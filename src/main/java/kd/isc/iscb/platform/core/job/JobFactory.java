package kd.isc.iscb.platform.core.job;

/**
 * Makes the jobs of one type. The engine keeps a factory per job type (JobEngine.register), so
 * that a job read back from the job table (run by another process, or before a restart) can be
 * made again from its stored owner, title and parameter and then started or retried, and so that
 * a job's owner can be shown: getOwnerEntity names the entity whose record the owner id is, null
 * when the owner is no record.
 */
public interface JobFactory {

    /** The job type made, as Job.getType() gives it. */
    String getType();

    /** The entity of the owner record, or null. */
    String getOwnerEntity();

    /** A job of this type for the owner, title and parameter. */
    Job createJob(long ownerId, String title, String param);
}
