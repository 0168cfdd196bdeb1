/*
 * Makes and runs the jobs that schedules start. param packs the real job type and owner id into
 * the cron job's parameter. When the engine executes the cron job, execute splits that parameter
 * at its first colon and asks JobEngine for the factory of the type. It then has that factory
 * create the real job for the owner, passing the cron job's title, and hands the result to
 * runInline.
 */
package kd.isc.iscb.platform.core.job.schedule;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The jobs that schedules start (type CronJob). Their parameter is "REALTYPE:OWNER_ID": the type
 * of the work the schedule starts and the owner it starts it for. The job runs the work that the
 * factory of REALTYPE makes, in the same thread, so the schedule's run shows as one job.
 */
public class CronJobFactory implements JobFactory {

    public static final String TYPE = "CronJob";

    @Override
    public String getType() {
        return TYPE;
    }

    /** The owner of a cron job is the schedule's definition, which the real type's factory names. */
    @Override
    public String getOwnerEntity() {
        return null;
    }

    @Override
    public Job createJob(long ownerId, String title, String param) {
        return new CronJob(ownerId, title, param);
    }

    /** The parameter of a cron job that starts the real type for the owner. */
    public static String param(String realType, long ownerId) {
        return realType + ':' + ownerId;
    }

    static final class CronJob extends Job {

        CronJob(long ownerId, String title, String param) {
            super(title, ownerId, param);
        }

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        protected void execute() throws Exception {
            String param = getParam();
            int colon = param == null ? -1 : param.indexOf(':');
            // colon <= 0 rejects three cases: a null parameter, a parameter with no colon, and an
            // empty real type such as ":5".
            if (colon <= 0) {
                throw new IscBizException("Cron job without a real type: " + param);
            }
            // The real job gets a null parameter. An owner part that is not a plain number, such
            // as "5:6", makes Long.parseLong throw before any work is created.
            Job work = JobEngine.getFactory(param.substring(0, colon)).createJob(
                    Long.parseLong(param.substring(colon + 1)), getTitle(), null);
            runInline(work);
        }
    }
}
