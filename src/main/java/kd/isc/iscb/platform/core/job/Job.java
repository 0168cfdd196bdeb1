/*
 * A job's fixed identity (title, owner, parameter) is kept in final fields and its progress in
 * volatile fields, because execute() writes progress on the engine thread while JobInfo and the
 * engine read it from other threads. The engine calls reset() before each run and then execute().
 * cancel() only raises a flag, which execute() must poll through isCancelled() or
 * checkCancelled().
 */
package kd.isc.iscb.platform.core.job;

import java.util.concurrent.CancellationException;

/**
 * A background job: what JobEngine.submit runs on one of its threads. A subclass gives the title,
 * the owner (the id of the record the job works for; the engine lets callers find a job by it,
 * so that one owner has one job at a time) and an optional parameter text, and does its work in
 * execute(), reporting how far it got with setTotalWork / setCompletedWork / worked and
 * setDescription. A cancel sets isCancelled() and interrupts the thread; execute() should then
 * return or throw (checkCancelled() throws). A job that was reset after failing runs execute()
 * again on the same object.
 */
public abstract class Job {

    /** The states of a job: waiting to run, running, and the three ends. */
    public enum State {
        CREATED, RUNNING, COMPLETE, FAILED, TERMINATED;

        /**
         * The engine uses this to tell whether a job can still be cancelled and whether it is
         * listed among an owner's pending jobs.
         */
        public boolean isFinished() {
            return this == COMPLETE || this == FAILED || this == TERMINATED;
        }
    }

    /** A snapshot of how far a job got. */
    public static final class Progress {
        private final State state;
        private final long totalWork;
        private final long completedWork;
        private final String description;
        private final String stackTrace;

        public Progress(State state, long totalWork, long completedWork, String description, String stackTrace) {
            this.state = state;
            this.totalWork = totalWork;
            this.completedWork = completedWork;
            this.description = description;
            this.stackTrace = stackTrace;
        }

        public State getState() {
            return state;
        }

        /** The amount of work the job announced, 0 while it announced none. */
        public long getTotalWork() {
            return totalWork;
        }

        public long getCompletedWork() {
            return completedWork;
        }

        public String getDescription() {
            return description;
        }

        /** The stack trace of the failure, null unless the job failed. */
        public String getStackTrace() {
            return stackTrace;
        }
    }

    private final String title;
    private final long ownerId;
    private final String param;
    private volatile long totalWork;
    private volatile long completedWork;
    private volatile String description;
    private volatile boolean cancelled;

    protected Job(String title, long ownerId, String param) {
        this.title = title;
        this.ownerId = ownerId;
        this.param = param;
    }

    protected Job(String title, long ownerId) {
        this(title, ownerId, null);
    }

    /** The job's work, run on an engine thread. A throw fails the job, unless it was cancelled. */
    protected abstract void execute() throws Exception;

    /** The kind of job, stored with it; by default the simple class name (of the superclass for an anonymous one). */
    public String getType() {
        // getSimpleName() is empty for an anonymous class, so the loop climbs to the first named
        // class; that name is what the engine stores and later uses to look up the factory.
        Class<?> c = getClass();
        while (c.getSimpleName().isEmpty()) {
            c = c.getSuperclass();
        }
        return c.getSimpleName();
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

    /** Higher runs first among waiting jobs. */
    public int getPriority() {
        return 0;
    }

    protected void setTotalWork(long totalWork) {
        this.totalWork = totalWork;
    }

    protected void setCompletedWork(long completedWork) {
        this.completedWork = completedWork;
    }

    /**
     * Synchronized because += on a volatile is a separate read and write; with the lock, two
     * threads each calling worked(5) from 10 always end at 20, never 15.
     */
    protected synchronized void worked(long amount) {
        this.completedWork += amount;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected void checkCancelled() {
        // Either the flag or the thread's interrupt status ends the work, and the
        // CancellationException thrown here makes the engine record TERMINATED rather than FAILED.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new CancellationException(title);
        }
    }

    /**
     * Package-private, so only the engine and JobInfo read the live progress; a subclass writes it
     * through the protected setters.
     */
    long getTotalWork() {
        return totalWork;
    }

    long getCompletedWork() {
        return completedWork;
    }

    String getDescription() {
        return description;
    }

    /**
     * Only sets the flag; the engine interrupts the running thread separately, and reset() clears
     * the flag before the next run.
     */
    void cancel() {
        cancelled = true;
    }

    /** Runs another job's work in this job's thread, as a part of this job; its last description becomes this job's. */
    protected final void runInline(Job work) throws Exception {
        // The inner job is reset first, so its counters start at zero and its cancel flag is
        // cleared; its work counts are not added to this job's, and an exception from it
        // propagates out of this job's execute().
        work.reset();
        work.execute();
        setDescription(work.getDescription());
    }

    /** Called by the engine before each run. */
    void reset() {
        // Clearing the cancel flag here lets a job that was cancelled or failed run again on the
        // same object without ending at once.
        totalWork = 0;
        completedWork = 0;
        description = null;
        cancelled = false;
    }
}
