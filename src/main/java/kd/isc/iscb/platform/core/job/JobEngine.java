/*
 * Every job of this process is kept in JOBS by id, and each queued one is handed to a fixed pool
 * through a Runner. The claimed flag on JobInfo decides which of a pool worker, startImmediately
 * or cancel takes a waiting job, so each start runs it once. Every state change goes through
 * store(), which updates or inserts the row. Lookups by id or owner merge that table with memory,
 * preferring the in-memory JobInfo. A job read from the table is rebuilt by its type's JobFactory
 * in adopt before it can be queued, started, cancelled or reset.
 */
package kd.isc.iscb.platform.core.job;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * The in-process job engine. A submitted job gets an id and waits (CREATED) in a queue served by
 * a few daemon threads, higher priority and then older first; it runs (RUNNING) and ends as
 * COMPLETE, FAILED (with its stack trace) or TERMINATED (cancelled). The engine keeps a JobInfo
 * per job id and writes each change to the job table t_isc_job_inst (entity isc_job_inst), so the
 * job list shows the jobs; a job that is only in that table (not run by this process) is read back
 * from it. A table that cannot be written is logged and the job goes on.
 */
public final class JobEngine {

    private static final Log LOG = LogFactory.getLog(JobEngine.class);
    private static final int THREADS = 4;
    /**
     * Ids start from the current time in milliseconds times 1000 and only grow, so within this
     * process a larger id means a later submit or plan; the Runner ordering and the owner lists
     * sort on this.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    /**
     * Holds every job this process submitted, planned or adopted; nothing here removes an entry,
     * so finished jobs stay readable from memory.
     */
    private static final Map<Long, JobInfo> JOBS = new ConcurrentHashMap<>();
    /**
     * The Runner waiting in the pool for each job id, kept so that dequeue can pull it back out of
     * the pool queue.
     */
    private static final Map<Long, Runner> QUEUED = new ConcurrentHashMap<>();
    private static final AtomicInteger THREAD_NO = new AtomicInteger();
    /**
     * Core and maximum size are both THREADS and the queue is an unbounded PriorityBlockingQueue,
     * so at most four jobs run on the pool at once and the rest wait in Runner.compareTo order.
     * Only startImmediately runs jobs on extra threads.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(THREADS, THREADS, 60, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "isc-job-" + THREAD_NO.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    private static final Map<String, JobFactory> FACTORIES = new ConcurrentHashMap<>();

    static {
        // Built-in job types are registered when the class loads, so adopt can rebuild their
        // stored jobs without a caller registering them first.
        register(new kd.isc.iscb.platform.core.job.schedule.CronJobFactory());
        register(new kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanJob.Factory());
        register(new kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanJob.CronFactory());
        register(new kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil.Factory());
        register(new kd.isc.iscb.platform.core.dc.DataCopyTaskUtil.Factory());
        register(new kd.isc.iscb.platform.core.sf.runtime.WaitingNodes.TimerFactory());
    }

    private JobEngine() {
    }

    /** Registers the factory of its job type, replacing the one registered before. */
    public static void register(JobFactory factory) {
        // Keyed by getType(), which has to equal Job.getType() of the jobs the factory makes, or
        // stored jobs of that type cannot be adopted.
        FACTORIES.put(factory.getType(), factory);
    }

    /** The factory of the job type, null when none is registered. */
    public static JobFactory findFactory(String type) {
        return type == null ? null : FACTORIES.get(type);
    }

    /** The factory of the job type; throws when none is registered. */
    public static JobFactory getFactory(String type) {
        JobFactory f = findFactory(type);
        if (f == null) {
            throw new kd.isc.iscb.util.except.IscBizException("No job factory for the job type " + type);
        }
        return f;
    }

    /**
     * The pool task for one queue entry. A job can get several Runners over time, for example
     * after a reset and requeue, and the claimed flag on the shared JobInfo lets only one of them
     * run it.
     */
    private static final class Runner implements Runnable, Comparable<Runner> {
        final JobInfo info;

        Runner(JobInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            // The two-argument remove drops the entry only if it still maps to this Runner, so a
            // newer Runner for the same id stays findable by dequeue.
            QUEUED.remove(info.getId(), this);
            // Losing this race means cancel or startImmediately already took the job, and this
            // runner just ends.
            if (info.claimed.compareAndSet(false, true)) {
                runJob(info);
            }
        }

        @Override
        public int compareTo(Runner o) {
            // The arguments are swapped so the higher priority sorts first, and equal priorities
            // fall back to the smaller, older id. Example: against a priority-0 runner, a
            // priority-1 runner gets -1 and goes first; two priority-0 runners with ids 5 and 7
            // run 5 first.
            int c = Integer.compare(o.info.getPriority(), info.getPriority());
            return c != 0 ? c : Long.compare(info.getId(), o.info.getId());
        }
    }

    /** Queues the job and returns its id. */
    public static long submit(Job job) {
        JobInfo info = new JobInfo(IDS.incrementAndGet(), job, currentUser());
        JOBS.put(info.getId(), info);
        store(info);
        enqueue(info);
        return info.getId();
    }

    /**
     * Plans the job for the time: it waits (CREATED) with that time as its create time, and runs
     * when it is queued (queue) or started ahead of it (startImmediately). Gives its id.
     */
    public static long plan(Job job, java.util.Date at) {
        // The planned time becomes the create time. On another process, which sees only the stored
        // row, getJobsWithOwnerId therefore hides the job while that time lies ahead.
        JobInfo info = new JobInfo(IDS.incrementAndGet(), job, job.getType(), job.getTitle(), job.getOwnerId(),
                job.getParam(), currentUser(), new Timestamp(at.getTime()), Job.State.CREATED, job.getPriority());
        // Marks the job so that notify never queues it; only queue(jobId) clears the mark, and
        // startImmediately runs it regardless.
        info.planned = true;
        JOBS.put(info.getId(), info);
        store(info);
        return info.getId();
    }

    /** Queues a waiting job that is not queued yet (of this process or of the job table); gives whether it was queued. */
    public static boolean queue(long jobId) {
        JobInfo info = adopt(jobId);
        if (info == null) {
            return false;
        }
        synchronized (info) {
            // Checked under the JobInfo lock that notify also takes, so queue and notify cannot
            // both enqueue the same waiting job.
            if (info.getState() != Job.State.CREATED || info.queued || info.claimed.get() || info.getJob() == null) {
                return false;
            }
            info.planned = false;
            enqueue(info);
        }
        return true;
    }

    private static void enqueue(JobInfo info) {
        Runner r = new Runner(info);
        // queued is set before the pool sees the runner, so notify and awaitIdle already count the
        // job as queued when a worker picks it up.
        info.queued = true;
        QUEUED.put(info.getId(), r);
        POOL.execute(r);
    }

    private static void runJob(JobInfo info) {
        Job job = info.getJob();
        // The thread is recorded first, so cancel can interrupt it and getRunningStackTrace can
        // sample it.
        info.thread = Thread.currentThread();
        // Clears the counts and cancel flag of an earlier run, as for a failed job put back by
        // resetFailedJob.
        job.reset();
        info.setStartTime(new Timestamp(System.currentTimeMillis()));
        info.setEndTime(null);
        info.setStackTrace(null);
        info.setState(Job.State.RUNNING);
        // The RUNNING row is written before the work starts, so the job list shows the start even
        // if the work never returns.
        store(info);
        try {
            TraceStack.trace(Caller.Job, TraceStack.getTraceId(info.getId()), new TraceTask() {
                @Override
                public Object invoke() {
                    try {
                        job.execute();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw D.e(e);
                    }
                    return null;
                }
            });
            info.setDescription(job.getDescription());
            // A job that noticed the cancel and returned normally still ends TERMINATED rather
            // than COMPLETE.
            info.setState(job.isCancelled() ? Job.State.TERMINATED : Job.State.COMPLETE);
        } catch (Throwable t) {
            // A CancellationException counts as a cancel even without the flag. Anything else
            // fails the job, keeping its message (or its class name when the message is null) and
            // its full stack trace.
            if (job.isCancelled() || t instanceof CancellationException) {
                info.setDescription(job.getDescription());
                info.setState(Job.State.TERMINATED);
            } else {
                LOG.warn("Job failed: " + info, t);
                info.setDescription(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
                info.setStackTrace(stackTrace(t));
                info.setState(Job.State.FAILED);
            }
        } finally {
            // The final counts are copied from the Job, because getProgress reads the JobInfo
            // fields once the state is no longer RUNNING.
            info.setWork(job.getTotalWork(), job.getCompletedWork());
            info.setEndTime(new Timestamp(System.currentTimeMillis()));
            // Clears an interrupt left by cancel, so the pool thread does not carry it into the
            // next job it runs.
            Thread.interrupted();
            store(info);
            // Cleared only after the final store, so awaitIdle reports busy until the finished row
            // is written.
            info.thread = null;
        }
    }

    /** The job, from this process or else from the job table; null when there is none. */
    public static JobInfo getJob(long jobId) {
        JobInfo info = JOBS.get(jobId);
        if (info != null) {
            return info;
        }
        // A job of another process, or one stored by an earlier run of this one, comes back
        // without a Job and cannot be run from this info.
        List<JobInfo> stored = loadStored("fid", jobId);
        return stored.isEmpty() ? null : stored.get(0);
    }

    /**
     * How far the job got, null when there is no such job. With fromStore the job table is read
     * even for a job of this process, which gives what was last written.
     */
    public static Job.Progress getProgress(long jobId, boolean fromStore) {
        // With fromStore the memory lookup is skipped, so a running job of this process shows the
        // counts of its last store instead of live ones.
        JobInfo info = fromStore ? null : JOBS.get(jobId);
        if (info == null) {
            List<JobInfo> stored = loadStored("fid", jobId);
            info = stored.isEmpty() ? null : stored.get(0);
        }
        return info == null ? null : info.getProgress();
    }

    /** The owner's jobs that are waiting or running, oldest first; a job planned for a later time (plan) is not waiting yet. */
    public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
        List<JobInfo> jobs = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JobInfo info : withOwner(ownerId)) {
            // Finished jobs are left out, and so are waiting ones that are planned or whose create
            // time lies ahead. The time test is what hides planned jobs read from the table, whose
            // planned flag is always false.
            if (!info.getState().isFinished()
                    && !(info.getState() == Job.State.CREATED && (info.planned || info.getCreateTime().getTime() > now))) {
                jobs.add(info);
            }
        }
        return jobs;
    }

    /** The jobs that run in this process now. */
    public static List<JobInfo> getRunningJobs() {
        List<JobInfo> jobs = new ArrayList<>();
        for (JobInfo info : JOBS.values()) {
            if (info.getState() == Job.State.RUNNING) {
                jobs.add(info);
            }
        }
        return jobs;
    }

    /** The owner's jobs that are waiting to run, oldest first. */
    public static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
        List<JobInfo> jobs = new ArrayList<>();
        for (JobInfo info : withOwner(ownerId)) {
            if (info.getState() == Job.State.CREATED) {
                jobs.add(info);
            }
        }
        return jobs;
    }

    /** All of the owner's jobs, finished ones too, newest first. */
    public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
        List<JobInfo> jobs = withOwner(ownerId);
        // withOwner sorts ascending by id, so reversing gives newest first.
        Collections.reverse(jobs);
        return jobs;
    }

    private static List<JobInfo> withOwner(long ownerId) {
        Map<Long, JobInfo> found = new LinkedHashMap<>();
        // Stored rows go in first; an in-memory JobInfo with the same id then replaces the value,
        // and the final sort by id fixes the order either way.
        for (JobInfo info : loadStored("fjob_owner", ownerId)) {
            found.put(info.getId(), info);
        }
        for (JobInfo info : JOBS.values()) {
            if (info.getOwnerId() == ownerId) {
                found.put(info.getId(), info);
            }
        }
        List<JobInfo> jobs = new ArrayList<>(found.values());
        jobs.sort(Comparator.comparingLong(JobInfo::getId));
        return jobs;
    }

    /**
     * Cancels a job: a waiting one (of this process or only in the job table) ends TERMINATED at once; a running one is told to stop and its
     * thread interrupted, and it ends TERMINATED when its work returns. Gives false when the job
     * is not waiting or running in this process.
     */
    public static boolean cancel(long jobId) {
        JobInfo info = adopt(jobId);
        if (info == null) {
            // adopt gives null for a table job whose type has no factory or whose state is neither
            // CREATED nor FAILED. A CREATED one is still ended here by writing TERMINATED to its
            // row, with no Job involved.
            List<JobInfo> stored = loadStored("fid", jobId);
            info = stored.isEmpty() || stored.get(0).getState() != Job.State.CREATED ? null : stored.get(0);
            if (info != null) {
                info.setState(Job.State.TERMINATED);
                info.setEndTime(new Timestamp(System.currentTimeMillis()));
                store(info);
                return true;
            }
        }
        if (info == null || info.getState().isFinished()) {
            return false;
        }
        // Winning the claim means no worker or startImmediately has taken the job, so it is pulled
        // from the queue and ended here; losing means it is starting or running, and the code
        // below only signals it.
        if (info.getState() == Job.State.CREATED && info.claimed.compareAndSet(false, true)) {
            dequeue(info);
            info.getJob().cancel();
            info.setState(Job.State.TERMINATED);
            info.setEndTime(new Timestamp(System.currentTimeMillis()));
            store(info);
            return true;
        }
        // The flag is set before the interrupt, so a job woken by the interrupt already sees
        // isCancelled(); runJob then records TERMINATED.
        info.getJob().cancel();
        Thread t = info.thread;
        if (t != null) {
            t.interrupt();
        }
        return true;
    }

    /** Runs a waiting job now on a thread of its own, ahead of the queue. */
    public static boolean startImmediately(long jobId) {
        JobInfo info = adopt(jobId);
        // The claim makes sure a worker that picks up a leftover runner for this job does not run
        // it too, because that runner's own claim then fails.
        if (info == null || info.getState() != Job.State.CREATED || !info.claimed.compareAndSet(false, true)) {
            return false;
        }
        dequeue(info);
        // A dedicated daemon thread, so the start does not wait for a free pool thread and is not
        // limited by THREADS.
        Thread t = new Thread(() -> runJob(info), "isc-job-now-" + jobId);
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Raises the job's priority by one, then runs it now. */
    public static boolean priorityUpAndStartImmediately(long jobId) {
        JobInfo info = adopt(jobId);
        if (info == null || info.getState() != Job.State.CREATED) {
            return false;
        }
        // The raised priority is stored before the start is tried, so it stays in the row and in
        // memory whether or not the start succeeds.
        info.setPriority(info.getPriority() + 1);
        store(info);
        return startImmediately(jobId);
    }

    /**
     * Puts a failed job of this process back to waiting (CREATED). It is queued again by the next
     * notify. Gives whether the job was reset.
     */
    public static boolean resetFailedJob(long jobId) {
        JobInfo info = adopt(jobId);
        if (info == null || info.getState() != Job.State.FAILED || info.getJob() == null) {
            return false;
        }
        // Checked again under the lock, so two concurrent resets cannot both pass.
        synchronized (info) {
            if (info.getState() != Job.State.FAILED) {
                return false;
            }
            info.setState(Job.State.CREATED);
            info.setStackTrace(null);
            info.setDescription(null);
            info.setStartTime(null);
            info.setEndTime(null);
            info.setWork(0, 0);
            // queued and claimed are cleared so that notify or queue can put the job in the pool
            // again and a worker can claim it, and planned is cleared so that notify does not skip
            // it; nothing is enqueued here.
            info.queued = false;
            info.planned = false;
            info.claimed.set(false);
        }
        store(info);
        return true;
    }

    /**
     * The job of this process, or else a waiting or failed job of the job table taken over by this
     * process: made again by the factory of its type, under its stored id, title, owner and
     * parameter. Null when there is no such job or no factory for it.
     */
    private static JobInfo adopt(long jobId) {
        JobInfo info = JOBS.get(jobId);
        if (info != null) {
            return info;
        }
        List<JobInfo> stored = loadStored("fid", jobId);
        if (stored.isEmpty()) {
            return null;
        }
        JobInfo s = stored.get(0);
        JobFactory f = findFactory(s.getType());
        // Only a row that is still waiting or has failed can be taken over; a running or finished
        // job, or one of an unknown type, gets no Job in this process.
        if (f == null || s.getState() != Job.State.CREATED && s.getState() != Job.State.FAILED) {
            return null;
        }
        // The factory gets the stored owner, title and parameter, while id, creator, create time,
        // state and priority come from the row rather than from the new Job.
        Job job = f.createJob(s.getOwnerId(), s.getTitle(), s.getParam());
        JobInfo taken = new JobInfo(jobId, job, s.getType(), s.getTitle(), s.getOwnerId(), s.getParam(),
                s.getCreatorId(), s.getCreateTime(), s.getState(), s.getPriority());
        taken.setDescription(s.getDescription());
        taken.setStackTrace(s.getStackTrace());
        taken.setStartTime(s.getStartTime());
        taken.setEndTime(s.getEndTime());
        // putIfAbsent lets concurrent adopts of one id share a single JobInfo, so there is only
        // one claimed flag to race on.
        JobInfo before = JOBS.putIfAbsent(jobId, taken);
        return before != null ? before : taken;
    }

    /** The current stack of the thread running the job, null when the job does not run in this process. */
    public static String getRunningStackTrace(long jobId) {
        JobInfo info = JOBS.get(jobId);
        Thread t = info == null ? null : info.thread;
        if (t == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(t.getName()).append(' ').append(t.getState()).append('\n');
        for (StackTraceElement e : t.getStackTrace()) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }

    /** Waits until no job of this process waits or runs, at most the given time; gives whether all ended. */
    public static boolean awaitIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; a millis of zero or less skips the loop and gives false even when
        // nothing is busy.
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (JobInfo info : JOBS.values()) {
                Job.State state = info.getState();
                // A CREATED job counts as busy only while queued or claimed, so planned jobs, and
                // reset failed jobs not yet requeued, do not keep this waiting.
                busy |= state == Job.State.RUNNING || info.thread != null
                        || state == Job.State.CREATED && (info.queued || info.claimed.get());
            }
            if (!busy) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Queues every waiting job of this process, created by that time, that is not queued yet (a planned one waits for its schedule). */
    public static void notify(long time) {
        for (JobInfo info : JOBS.values()) {
            // Takes each JobInfo's lock as queue does, so a job is enqueued once. Example:
            // notify(1000) queues a waiting job created at 900, but not one created at 1500 nor
            // any marked planned.
            synchronized (info) {
                if (info.getState() == Job.State.CREATED && !info.queued && !info.planned && info.getJob() != null
                        && info.getCreateTime().getTime() <= time) {
                    enqueue(info);
                }
            }
        }
    }

    private static void dequeue(JobInfo info) {
        // The pool may already have handed the runner to a worker; POOL.remove then finds nothing,
        // and the claimed flag decides who runs the job.
        Runner r = QUEUED.remove(info.getId());
        if (r != null) {
            POOL.remove(r);
        }
        info.queued = false;
    }

    private static long currentUser() {
        try {
            // When reading the request context throws, the creator is recorded as 0.
            return RequestContext.get().getCurrUserId();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String stackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    private static String cut(String s, int max) {
        // Keeps null as it is. Example: a 300-character title with max 255 is stored as its first
        // 255 characters.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    private static final String[] COLUMNS = {"ftype", "fname", "fjob_owner", "fparam", "fparam_tag", "fstate",
        "fpriority", "ftotal_work", "fcompleted_work", "fdescription", "fremark", "fremark_tag", "fcreatetime",
        "fstarttime", "fendtime", "fcreator"};
    /**
     * Seventeen types: one for each entry of COLUMNS in order, and the last for fid, matching the
     * value list in store, whose final value is the id.
     */
    private static final List<Integer> TYPES = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT,
            Types.VARCHAR, Types.CLOB, Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.VARCHAR,
            Types.VARCHAR, Types.CLOB, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.BIGINT);

    /** Writes the job's row of the job table. */
    private static synchronized void store(JobInfo info) {
        Job.Progress p = info.getProgress();
        // Param and stack trace are written twice: cut to 255 characters in fparam and fremark,
        // and whole in the CLOB columns fparam_tag and fremark_tag, which loadStored prefers. The
        // description is cut to 500.
        List<Object> values = Arrays.asList(info.getType(), cut(info.getTitle(), 255), info.getOwnerId(),
                cut(info.getParam(), 255), info.getParam(), info.getState().name(), info.getPriority(),
                p.getTotalWork(), p.getCompletedWork(), cut(p.getDescription(), 500), cut(info.getStackTrace(), 255),
                info.getStackTrace(), info.getCreateTime(), info.getStartTime(), info.getEndTime(),
                info.getCreatorId(), info.getId());
        // The update binds the id last, so the same value and type lists serve both the update and
        // the insert.
        StringBuilder update = new StringBuilder("update t_isc_job_inst set ");
        for (int i = 0; i < COLUMNS.length; i++) {
            update.append(i == 0 ? "" : ", ").append(COLUMNS[i]).append(" = ?");
        }
        update.append(" where fid = ?");
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", false);
            // Zero updated rows means the job has no row yet, so it is inserted; store is
            // synchronized, so two threads cannot both see zero and insert the same id twice.
            if (DbUtil.executeUpdate(cn, update.toString(), values, TYPES) == 0) {
                // The insert lists the columns and then fid, with one placeholder for fid plus one
                // per column, seventeen in all.
                StringBuilder insert = new StringBuilder("insert into t_isc_job_inst (")
                        .append(String.join(", ", COLUMNS)).append(", fid) values (?");
                for (int i = 0; i < COLUMNS.length; i++) {
                    insert.append(", ?");
                }
                DbUtil.executeUpdate(cn, insert.append(')').toString(), values, TYPES);
            }
            DbUtil.close(cn, true);
        } catch (RuntimeException e) {
            // A failed write is only logged and the connection closed; the JobInfo in memory is
            // unaffected.
            DbUtil.close(cn);
            LOG.warn("The job table could not be written for " + info, e);
        }
    }

    /** Jobs of the job table with the column (fid or fjob_owner) equal to the value. */
    private static List<JobInfo> loadStored(String column, long value) {
        List<JobInfo> jobs = new ArrayList<>();
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", true);
            // column is concatenated into the SQL text; the callers here pass only fid or
            // fjob_owner.
            for (DataRow r : DbUtil.executeList(cn, "select * from t_isc_job_inst where " + column + " = ? order by fid",
                    Collections.singletonList(value), Collections.singletonList(Types.BIGINT))) {
                long id = D.l(r.get("fid"));
                // A job this process knows is returned as its in-memory JobInfo rather than
                // rebuilt from the row, so live state wins over stored state.
                if (JOBS.containsKey(id)) {
                    jobs.add(JOBS.get(id));
                    continue;
                }
                // The cut columns are read only when the matching CLOB column is null, and a null
                // state reads as CREATED.
                String param = D.s(r.get("fparam_tag"));
                String state = D.s(r.get("fstate"));
                JobInfo info = new JobInfo(id, null, D.s(r.get("ftype")), D.s(r.get("fname")),
                        D.l(r.get("fjob_owner")), param != null ? param : D.s(r.get("fparam")), D.l(r.get("fcreator")),
                        D.t(r.get("fcreatetime")), state == null ? Job.State.CREATED : Job.State.valueOf(state),
                        D.i(r.get("fpriority")));
                info.setStartTime(D.t(r.get("fstarttime")));
                info.setEndTime(D.t(r.get("fendtime")));
                info.setDescription(D.s(r.get("fdescription")));
                String trace = D.s(r.get("fremark_tag"));
                info.setStackTrace(trace != null ? trace : D.s(r.get("fremark")));
                info.setWork(D.l(r.get("ftotal_work")), D.l(r.get("fcompleted_work")));
                // Read-back infos are marked claimed so that nothing can queue or start them;
                // adopt builds a fresh, unclaimed JobInfo with a Job for that.
                info.claimed.set(true);
                jobs.add(info);
            }
        } catch (RuntimeException e) {
            // A failed read is logged and gives the rows read so far, possibly none, which callers
            // treat as no such job.
            LOG.warn("The job table could not be read.", e);
        } finally {
            DbUtil.close(cn);
        }
        return jobs;
    }
}
