/*
 * Two sources feed the same fields. A Job run in this process supplies live progress through
 * getDescription and getProgress while RUNNING, and the engine copies the final values into the
 * volatile fields when the run ends; a row read back has only those fields. The package-private
 * fields claimed, queued, planned and thread carry the engine's scheduling state and are read
 * without locks.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the engine knows of one job: its id, kind, title, owner and parameter, its state and
 * times, and how far it got. A job run by this process also holds its Job; one read back from
 * the job table (isc_job_inst) holds only the stored fields.
 */
public final class JobInfo {

    private final long id;
    private final Job job;
    private final String type;
    private final String title;
    private final long ownerId;
    private final String param;
    private final long creatorId;
    private final Timestamp createTime;
    private volatile Job.State state;
    private volatile int priority;
    private volatile Timestamp startTime;
    private volatile Timestamp endTime;
    private volatile String description;
    private volatile String stackTrace;
    private volatile long totalWork;
    private volatile long completedWork;
    /** Set by whichever thread takes the job to run, so that it runs once per start. */
    final AtomicBoolean claimed = new AtomicBoolean();
    /**
     * Set by JobEngine.enqueue and cleared only by dequeue and resetFailedJob, so it stays true
     * after the job has run.
     */
    volatile boolean queued;
    /** A job planned for its time (JobEngine.plan): only its schedule queues it. */
    volatile boolean planned;
    /**
     * The thread running the job, set at the start of JobEngine.runJob and cleared after its last
     * store; null otherwise.
     */
    volatile Thread thread;

    /**
     * For a new job, identity and priority are read from the Job, the create time is now and the
     * state is CREATED.
     */
    JobInfo(long id, Job job, long creatorId) {
        this(id, job, job.getType(), job.getTitle(), job.getOwnerId(), job.getParam(), creatorId,
                new Timestamp(System.currentTimeMillis()), Job.State.CREATED, job.getPriority());
    }

    JobInfo(long id, Job job, String type, String title, long ownerId, String param, long creatorId,
            Timestamp createTime, Job.State state, int priority) {
        this.id = id;
        this.job = job;
        this.type = type;
        this.title = title;
        this.ownerId = ownerId;
        this.param = param;
        this.creatorId = creatorId;
        this.createTime = createTime;
        this.state = state;
        this.priority = priority;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getParam() {
        return param;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public Job.State getState() {
        return state;
    }

    public int getPriority() {
        return priority;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public String getDescription() {
        // While RUNNING the live text comes from the Job, since the description field is filled
        // only at the end of a run or from the table.
        return job != null && state == Job.State.RUNNING ? job.getDescription() : description;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public Job.Progress getProgress() {
        // Live counts come from the Job while it runs, with no stack trace. Otherwise the stored
        // fields are used, which runJob fills when the run ends and loadStored fills from the
        // table.
        if (job != null && state == Job.State.RUNNING) {
            return new Job.Progress(state, job.getTotalWork(), job.getCompletedWork(), job.getDescription(), null);
        }
        return new Job.Progress(state, totalWork, completedWork, description, stackTrace);
    }

    Job getJob() {
        return job;
    }

    void setState(Job.State state) {
        this.state = state;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Used by runJob at the end of a run, by resetFailedJob with 0 and 0, and by loadStored with
     * the stored counts.
     */
    void setWork(long totalWork, long completedWork) {
        this.totalWork = totalWork;
        this.completedWork = completedWork;
    }

    @Override
    public String toString() {
        // The text used in the engine's log messages.
        return "job " + id + " " + type + " (" + title + ", owner " + ownerId + ") " + state;
    }
}
