/*
 * Ties timer records to the job scheduler. enableTrigger and disableTrigger switch a timer's cron
 * schedule on and off through CronJobUtil, using the job type TYPE and the timer's id. Factory is
 * how the scheduler turns a firing into a Job, whose execute calls callApis with the owner id.
 * callApis loads the timer, compiles its script and evaluates it with two native functions, webapi
 * and send, bound in the context.
 */
package kd.isc.iscb.platform.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Timers that call APIs (isc_call_api_by_timer): enabling one schedules it (isc_job_schedule,
 * type CallApiByTimer) on its cron expression; each time it fires, a job runs the timer's script,
 * which calls web APIs with webapi(number, body, headers, query) or sends requests with
 * send(request). Disabling stops the schedule.
 */
public class ApiTimerTriggerUtil {
    /**
     * This job type ties the schedules to this factory; enableTrigger, disableTrigger and Factory
     * must all use the same value.
     */
    public static final String TYPE = "CallApiByTimer";
    static final String ENTITY = "isc_call_api_by_timer";

    public static void enableTrigger(String id, String name, String userNumber, TimerParam param) {
        // Only the cron is checked; start and end times are passed on as they are, null included.
        if (param.getCron() == null) {
            throw new IscBizException("请设置定时调度的Cron表达式。");
        }
        // The schedule runs as the user found by this number.
        long userId = D.l(TimerJobUtil.getUserIdByNumber(userNumber));
        CronJobUtil.enable(TYPE, param.getCron(), param.getStartTime(), param.getEndTime(), D.l(id), name, userId);
    }

    public static void disableTrigger(String id) {
        // Disabling needs only the id, because schedules are addressed by type and timer id.
        CronJobUtil.disable(TYPE, D.l(id));
    }

    /** Runs the timer's script once; gives what the script gives. */
    public static Object callApis(long timerId) {
        DynamicObject timer = BusinessDataServiceHelper.loadSingle(timerId, ENTITY);
        if (timer == null) {
            throw new IscBizException("定时调API（id=" + timerId + "）不存在或已被删除。");
        }
        // The script is read from format_script_tag; a timer without one stops with a business
        // error that gives its name.
        String script = D.s(timer.get("format_script_tag"));
        if (script == null) {
            throw new IscBizException("定时调API“" + timer.getString("name") + "”没有脚本。");
        }
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("webapi", new NativeFunction() {
            @Override
            public String name() {
                return "webapi";
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object call(ScriptContext c, Object[] args) {
                // The API is looked up by number with only its id loaded, and then fetched in full
                // through WebApi.get.
                DynamicObject api = BusinessDataServiceHelper.loadSingle(WebApi.WEB_API_ENTITY, "id",
                        new QFilter[]{new QFilter("number", "=", D.s(args[0]))});
                if (api == null) {
                    throw new IscBizException("WebAPI“" + args[0] + "”不存在。");
                }
                // Body, headers and query are optional, and missing ones pass null; e.g.
                // webapi("n", b) sends b with no headers or query.
                return WebApiDispatcher.execute(WebApi.get(D.l(api.getPkValue())), args.length > 1 ? args[1] : null,
                        args.length > 2 ? (Map<String, Object>) args[2] : null, args.length > 3 ? (Map<String, Object>) args[3] : null);
            }
        });
        ctx.put("send", new NativeFunction() {
            @Override
            public String name() {
                return "send";
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object call(ScriptContext c, Object[] args) {
                // send takes a single map, the request, from the script.
                return WebApiDispatcher.send((Map<String, Object>) args[0]);
            }
        });
        // The script is compiled on every run, so edits take effect at the next firing.
        return Script.compile(script).eval(ctx);
    }

    /** The job a timer's schedule starts. */
    public static class Factory implements JobFactory {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public String getOwnerEntity() {
            return ENTITY;
        }

        @Override
        public Job createJob(long ownerId, String title, String param) {
            // Each job carries the title, owner id and param the scheduler passes in.
            return new Job(title, ownerId, param) {
                @Override
                public String getType() {
                    return TYPE;
                }

                @Override
                protected void execute() {
                    // Exceptions from callApis are not caught here and leave execute.
                    Object result = callApis(getOwnerId());
                    String text = Json.toString(result);
                    // Only the first 1000 characters of the result's JSON are kept as the
                    // description, e.g. a 1500-character result keeps 1000.
                    setDescription(text != null && text.length() > 1000 ? text.substring(0, 1000) : text);
                }
            };
        }
    }
}
