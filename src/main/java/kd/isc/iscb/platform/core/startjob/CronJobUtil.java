/*
 * Keeps one row per type and owner in isc_job_schedule, with its state and next fire time. enable
 * and disable write that row and replace the owner's waiting engine job. A daemon timer, started
 * on the first enable, polls every five seconds for enabled rows whose next_time has passed and
 * calls fireDue. fireDue starts the work, either by queueing the waiting job or by submitting a
 * fresh one, then writes the next fire time and plans the job for it. The list operations at the
 * end feed the selected rows back into enable, disable or submit.
 */
package kd.isc.iscb.platform.core.startjob;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.quartz.CronExpression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.job.schedule.CronJobFactory;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Timed jobs: a schedule (isc_job_schedule: type, job_def, name, cron_expr, start_time, end_time,
 * state, next_time, creator) starts the work of its type for its job_def (the owner) each time its
 * cron expression fires, between its start and end times, as a CronJob of the job engine: the
 * run of its next time waits in the job engine as a planned job, made when the schedule is enabled
 * and after each run. A schedule that is enabled again keeps its row. This process checks the due schedules every few
 * seconds once a schedule was enabled.
 */
public final class CronJobUtil {

    private static final Log LOG = LogFactory.getLog(CronJobUtil.class);
    private static final String ENTITY = "isc_job_schedule";
    /**
     * Created at most once per process by startTimer and never shut down; null until a schedule is
     * enabled on an instance where isIscScheduleEnable holds.
     */
    private static ScheduledExecutorService timer;

    private CronJobUtil() {
    }

    /** Enables the schedule of the type for the owner (one a type and owner), with the cron expression. */
    public static long enable(String type, String cron, Date start, Date end, long ownerId, String title, long userId) {
        // Fire times are counted from now when start is missing or already past, otherwise from
        // start. For example, with start tomorrow at 08:00 and cron "0 0 9 * * ?", the first fire
        // is tomorrow at 09:00.
        Date next = next(cron, start == null || start.before(new Date()) ? new Date() : start);
        // Only the id is loaded here, to find an existing row for this type and owner. When one
        // exists it is reloaded in full, so enabling again updates the same row instead of adding
        // a second one.
        DynamicObject s = BusinessDataServiceHelper.loadSingle(ENTITY, "id",
                new QFilter[] {new QFilter("type", "=", type).and("job_def", "=", ownerId)});
        s = s == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : BusinessDataServiceHelper.loadSingle(s.getPkValue(), ENTITY);
        s.set("type", type);
        s.set("job_def", ownerId);
        s.set("name", title);
        s.set("cron_expr", cron);
        s.set("start_time", start);
        s.set("end_time", end);
        s.set("state", "ENABLE");
        s.set("next_time", next);
        s.set("creator", userId);
        SaveServiceHelper.save(new DynamicObject[] {s});
        // Any jobs still waiting from an earlier enable are cancelled before the new one is
        // planned, so at most one planned run waits per schedule.
        cancelPlanned(type, ownerId);
        // A first fire time past end_time plans nothing. The row is still saved as ENABLE with
        // that next_time.
        plan(type, ownerId, title, end != null && next != null && next.after(end) ? null : next);
        // Starts the polling timer lazily, so a process that never enables a schedule never polls.
        startTimer();
        return D.l(s.getPkValue());
    }

    /** Disables the schedule of the type for the owner; its planned job is cancelled. */
    public static void disable(String type, long ownerId) {
        // Every row of this type and owner is disabled; if none exists, the save gets an empty
        // array and the planned jobs are still cancelled.
        DynamicObject[] schedules = BusinessDataServiceHelper.load(ENTITY, "id,state,next_time",
                new QFilter[] {new QFilter("type", "=", type).and("job_def", "=", ownerId)});
        for (DynamicObject s : schedules) {
            s.set("state", "DISABLE");
            s.set("next_time", null);
        }
        SaveServiceHelper.update(schedules);
        cancelPlanned(type, ownerId);
    }

    /** The next run of the schedule: a job of the job engine that waits for that time (none without a time). */
    private static void plan(String type, long ownerId, String title, Date at) {
        if (at != null) {
            // The job is built from the same type and owner parameter that planned() later matches
            // on, so it can be found and cancelled again.
            JobEngine.plan(new CronJobFactory().createJob(ownerId, title, CronJobFactory.param(type, ownerId)), at);
        }
    }

    /** The waiting (planned) jobs of the schedule of the type for the owner. */
    private static List<JobInfo> planned(String type, long ownerId) {
        List<JobInfo> jobs = new java.util.ArrayList<>();
        // One owner can hold schedules of several types, so both the cron job type and the
        // parameter built from type and owner must match.
        for (JobInfo j : JobEngine.getCreatedJobsWithOwnerId(ownerId)) {
            if (CronJobFactory.TYPE.equals(j.getType()) && CronJobFactory.param(type, ownerId).equals(j.getParam())) {
                jobs.add(j);
            }
        }
        return jobs;
    }

    private static void cancelPlanned(String type, long ownerId) {
        for (JobInfo j : planned(type, ownerId)) {
            JobEngine.cancel(j.getId());
        }
    }

    private static Date next(String cron, Date after) {
        try {
            // Quartz returns the first fire time after the given moment, or null when the
            // expression has no later time; callers turn null into "no next run".
            return new CronExpression(cron).getNextValidTimeAfter(after);
        } catch (ParseException e) {
            throw new IscBizException("Invalid cron expression " + cron + ": " + e.getMessage(), e);
        }
    }

    /** Whether this instance runs the schedules: on unless the tenant property IS_ISC_SCHEDULE_ENABLE is "false". */
    public static boolean isIscScheduleEnable() {
        // A missing property gives null, and equalsIgnoreCase(null) is false, so the check is on
        // by default; only "false", in any letter case, turns it off.
        return !"false".equalsIgnoreCase(ContextUtil.getTenantProperty("IS_ISC_SCHEDULE_ENABLE"));
    }

    private static synchronized void startTimer() {
        // The synchronized method and the null check keep concurrent enable calls from creating
        // two timers.
        if (timer == null && isIscScheduleEnable()) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "isc-cron");
                // A daemon thread does not keep the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(() -> {
                try {
                    fireDue(new Date());
                } catch (RuntimeException e) {
                    LOG.warn("Schedules could not be checked.", e);
                }
            }, 5, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts the work of each enabled schedule due at the time (its planned job, or a new one when
     * none waits), and sets its next time and plans the job of it; gives how many started.
     */
    public static int fireDue(Date now) {
        int n = 0;
        List<DynamicObject> due = java.util.Arrays.asList(BusinessDataServiceHelper.load(ENTITY,
                "id,type,job_def,name,cron_expr,end_time,state,next_time",
                new QFilter[] {new QFilter("state", "=", "ENABLE").and("next_time", "<=", now)}));
        for (DynamicObject s : due) {
            Date end = D.t(s.get("end_time"));
            // The end time is inclusive: a schedule due exactly at end_time still fires.
            if (end == null || !now.after(end)) {
                long owner = D.l(s.get("job_def"));
                boolean queued = false;
                // Planned jobs are tried in turn until one is queued; only when none could be
                // queued is a new job submitted, so each due schedule starts its work once per
                // check.
                for (JobInfo j : planned(D.s(s.get("type")), owner)) {
                    queued = JobEngine.queue(j.getId());
                    if (queued) {
                        break;
                    }
                }
                if (!queued) {
                    submit(s);
                }
                // Counts a started schedule whether its work was queued or newly submitted.
                n++;
            } else {
                // A schedule found past its end does not run; its waiting job is cancelled, and
                // the lines below then clear next_time and disable it.
                cancelPlanned(D.s(s.get("type")), D.l(s.get("job_def")));
            }
            // The next time is counted from now, not from the old next_time, so fire times missed
            // while nothing polled are skipped rather than run one after another.
            Date next = next(D.s(s.get("cron_expr")), now);
            s.set("next_time", end != null && next != null && next.after(end) ? null : next);
            // A schedule with no further fire time inside its window becomes DISABLE, so later
            // polls no longer pick it up.
            s.set("state", s.get("next_time") == null ? "DISABLE" : "ENABLE");
            SaveServiceHelper.save(new DynamicObject[] {s});
            // plan ignores a null time, so a schedule that just ended gets no new job.
            plan(D.s(s.get("type")), D.l(s.get("job_def")), D.s(s.get("name")), D.t(s.get("next_time")));
        }
        return n;
    }

    /** The job of the schedule, run now. */
    private static void submit(DynamicObject s) {
        long owner = D.l(s.get("job_def"));
        // Builds a job with the same parameter as a planned run and hands it to the engine at
        // once, leaving the row's next_time unchanged.
        JobEngine.submit(new CronJobFactory().createJob(owner, D.s(s.get("name")), CronJobFactory.param(D.s(s.get("type")), owner)));
    }

    /** The schedules operated on (the schedule list's selection). */
    private static DynamicObject[] schedules(OperationResult result) {
        // Only rows whose operation succeeded are loaded; rows the operation rejected are left
        // untouched.
        return BusinessDataServiceHelper.load(ENTITY, "id,type,job_def,name,cron_expr,start_time,end_time,creator",
                new QFilter[] {new QFilter("id", "in", result.getSuccessPkIds())});
    }

    /** The schedule list's start_job: the work of each schedule runs now, besides its planned runs. */
    public static final class StartJob implements BiConsumer<IFormView, OperationResult> {
        @Override
        public void accept(IFormView view, OperationResult result) {
            for (DynamicObject s : schedules(result)) {
                submit(s);
            }
        }
    }

    /** The schedule list's suspend: each schedule stops firing (disabled, its planned run cancelled). */
    public static final class Suspend implements BiConsumer<IFormView, OperationResult> {
        @Override
        public void accept(IFormView view, OperationResult result) {
            for (DynamicObject s : schedules(result)) {
                disable(D.s(s.get("type")), D.l(s.get("job_def")));
            }
        }
    }

    /** The schedule list's resume: each schedule is enabled again on its cron expression and times. */
    public static final class Resume implements BiConsumer<IFormView, OperationResult> {
        @Override
        public void accept(IFormView view, OperationResult result) {
            for (DynamicObject s : schedules(result)) {
                // Passes the stored start_time, so a start already past makes the next fire count
                // from now.
                enable(D.s(s.get("type")), D.s(s.get("cron_expr")), D.t(s.get("start_time")), D.t(s.get("end_time")),
                        D.l(s.get("job_def")), D.s(s.get("name")), D.l(s.get("creator")));
            }
        }
    }
}
