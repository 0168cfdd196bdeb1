/*
 * Creates and runs executions of a start scheme, and retries single failed records. create saves
 * an execution in state C with the scheme, the data sources of its source and target objects and
 * one parameter row per scheme parameter. start then marks the execution R and registers a cancel
 * signal under its id. It reads records until the reader returns null or the signal is cancelled,
 * and passes each record to Run.copy; Run.finish writes the counts and timings back. Every licence
 * push is paired with a pop in a finally block, alongside disposal of input and param.
 */
package kd.isc.iscb.platform.core.dc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

/**
 * Runs executions (isc_data_copy_execution) of a start scheme: the scheme's source records are
 * read, mapped and written one by one (DataCopyInput, DataCopyMapping, DataCopyOutput) under the
 * scheme's resource licence. A record that fails is logged (isc_data_copy_exec_log, state F, with
 * the error and the source record) and the run goes on; a failure of the run itself is logged
 * without a record. The execution ends S (all written), F (none), P (some) or K (cancelled), with
 * its counts and the time spent reading, converting and loading.
 */
public final class DataCopyTask {

    /**
     * Stored by name in init_type; only MANUAL makes create check for another running execution
     * first.
     */
    public enum InitType {
        MANUAL, SCHEDULE, EVENT, API
    }

    private static final String EXECUTION = "isc_data_copy_execution";
    private static final String EXEC_LOG = "isc_data_copy_exec_log";

    /**
     * Only static members; never instantiated.
     */
    private DataCopyTask() {
    }

    public static String generateExecutionNumber(DynamicObject trigger) {
        // A trigger numbered T01 gives "T01_" followed by 17 digits of the yyyyMMddHHmmssSSS
        // pattern, so two calls in the same millisecond produce the same number.
        String number = trigger.getString("number") + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        DataCopyDebugger.mark(number);
        return number;
    }

    public static DynamicObject create(long triggerId, Map<String, Object> params) {
        // Always EVENT; if the load yields null, the overload below refuses it.
        return create(BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger"), params, InitType.EVENT);
    }

    /**
     * A new execution of the start scheme, saved in state C, with the run's parameters; none (null)
     * for a manual run while another execution of the start scheme runs.
     */
    public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, InitType type) {
        if (trigger == null) {
            throw new IscBizException("启动方案不存在或已被删除。");
        }
        // Only manual runs are refused here; 0 is passed as the execution to exclude because the
        // new one is not saved yet. Schedule, event and API executions are always created, and
        // start's own check decides later.
        if (type == InitType.MANUAL && isRunning(D.l(trigger.getPkValue()), 0)) {
            return null;
        }
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
        execution.set("number", generateExecutionNumber(trigger));
        execution.set("name", trigger.getString("name"));
        execution.set("data_copy_trigger", trigger);
        // The field name is spelled as the entity stores it; schemaOf throws when the trigger has
        // no scheme.
        execution.set("data_copy_schama", schemaOf(trigger));
        execution.set("state", "C");
        execution.set("init_type", type.name());
        execution.set("callback_info", trigger.get("callback_info"));
        execution.set("job_mutex", trigger.get("job_mutex"));
        execution.set("real_source_system", getRealSourceSystem(trigger));
        execution.set("real_target_system", getRealTargetSystem(trigger));
        // createParams clears and refills this execution's own collection, so the set stores the
        // same rows.
        execution.set("params_entryentity", createParams(trigger, execution, params));
        execution.set("creator", RequestContext.get().getCurrUserId());
        execution.set("creatorid", RequestContext.get().getCurrUserId());
        execution.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{execution});
        // The saved execution is loaded back, so callers get the stored form with fields such as
        // data_copy_trigger_id that start reads.
        return BusinessDataServiceHelper.loadSingle(execution.getPkValue(), EXECUTION);
    }

    /**
     * The parameter rows of an execution: one for each parameter of the scheme, valued from the
     * given parameters (by name; a missing one stays empty).
     */
    public static DynamicObjectCollection createParams(DynamicObject trigger, DynamicObject execution, Map<String, Object> params) {
        DynamicObjectCollection rows = execution.getDynamicObjectCollection("params_entryentity");
        // Clearing first keeps a second call from duplicating rows.
        rows.clear();
        DynamicObject schema = schemaOf(trigger);
        for (DynamicObject p : schema.getDynamicObjectCollection("param_entries")) {
            DynamicObject row = rows.addNew();
            String name = p.getString("params_name");
            row.set("params_name", name);
            row.set("params_label", p.get("param_remark"));
            row.set("params_data_type", p.get("params_data_type"));
            // Values are looked up by exact parameter name; keys in params that the scheme does
            // not declare are dropped.
            Object value = params == null ? null : params.get(name);
            row.set("params_value", value == null ? null : D.s(value));
        }
        return rows;
    }

    /** The data source of the scheme's source object. */
    public static Object getRealSourceSystem(DynamicObject trigger) {
        return dataSourceOf(schemaOf(trigger), "source_schema");
    }

    /** The data source of the scheme's target object. */
    public static Object getRealTargetSystem(DynamicObject trigger) {
        return dataSourceOf(schemaOf(trigger), "target_schema");
    }

    /** Reads the start scheme's scheme anew into it, so a run sees the scheme as stored now. */
    public static void refreshTriggerInfo(DynamicObject trigger) {
        // A null trigger, or a data_copy_id of 0, leaves the trigger untouched.
        if (trigger != null) {
            long id = D.l(trigger.get("data_copy_id"));
            if (id != 0) {
                trigger.set("data_copy", BusinessDataServiceHelper.loadSingle(id, "isc_data_copy"));
            }
        }
    }

    public static void start(DynamicObject execution) {
        start(execution, true);
    }

    /**
     * Runs the execution now. With checkRunning, a start scheme that has another execution
     * running refuses the start.
     */
    public static void start(DynamicObject execution, boolean checkRunning) {
        start(execution, checkRunning, null);
    }

    /** Runs the execution now with, besides its parameter rows, the given run parameters (e.g. "$filter_items"). */
    public static void start(DynamicObject execution, boolean checkRunning, Map<String, Object> given) {
        long id = D.l(execution.getPkValue());
        long triggerId = D.l(execution.get("data_copy_trigger_id"));
        // Its own id is excluded, so an execution already in R does not block its own restart.
        if (checkRunning && isRunning(triggerId, id)) {
            throw new IscBizException("当前方案有任务正在运行，请稍后重试。");
        }
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
        // Trigger and scheme are loaded fresh from storage instead of taken from the execution.
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(D.l(schemaOf(trigger).getPkValue()), "isc_data_copy");
        // Insertion order follows the rows; given entries overwrite same-named row values, so row
        // org=A with given org=B runs with B.
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject row : execution.getDynamicObjectCollection("params_entryentity")) {
            params.put(row.getString("params_name"), row.get("params_value"));
        }
        if (given != null) {
            params.putAll(given);
        }
        // Saved as R before any reading starts, so isRunning in other starts sees this run;
        // end_time is cleared for a rerun.
        execution.set("state", "R");
        execution.set("start_time", new Date());
        execution.set("end_time", null);
        SaveServiceHelper.save(new DynamicObject[]{execution});

        Run run = new Run(execution);
        // Cancellation is checked against this signal, keyed by the execution id.
        String signal = String.valueOf(id);
        SignalManager.registerTask(signal);
        DataCopyParam param = new DataCopyParam(schema, params);
        DataCopyInput input = new DataCopyInput(param, execution);
        // Pushed before the input opens any connection; the finally block pops it.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        String state;
        try {
            long t = System.currentTimeMillis();
            input.prepare();
            ObjectReader<? extends Map<String, Object>> reader = input.getReader();
            // Prepare time covers input.prepare and getReader together.
            run.prepare = System.currentTimeMillis() - t;
            DataCopyMapping mapping = new DataCopyMapping(param);
            DataCopyOutput output = new DataCopyOutput(param);
            boolean cancelled = false;
            while (true) {
                // Checked only before each read, so a record already read is always copied; the
                // last read, which returns null, still counts in read time.
                if (SignalManager.isCancelled(signal)) {
                    cancelled = true;
                    break;
                }
                t = System.currentTimeMillis();
                Map<String, Object> src = reader.read();
                run.read += System.currentTimeMillis() - t;
                if (src == null) {
                    break;
                }
                run.copy(input, mapping, output, src);
            }
            // Cancelled wins over counts. With 10 written and 0 failed the state is S; with 0
            // written and 3 failed it is F; with 7 and 3 it is P. An empty source also ends S,
            // because failed is 0.
            state = cancelled ? "K" : run.failed == 0 ? "S" : run.success == 0 ? "F" : "P";
        } catch (Throwable e) {
            state = "F";
            log(id, "F", null, null, e);
        } finally {
            input.dispose();
            param.dispose();
            ConnectionManager.popResLicense();
            SignalManager.unregisterTask(signal);
        }
        // Runs after cleanup, with the counts reached before the end or failure.
        run.finish(state);
    }

    /**
     * Copies one source record again for a failed log row: the row becomes S when the record is
     * written, or keeps F with the new error.
     */
    @SuppressWarnings("unchecked")
    public static boolean redo(DynamicObject log) {
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(D.l(log.get("data_copy_execution_id")), EXECUTION);
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(D.l(execution.get("data_copy_trigger_id")), "isc_data_copy_trigger");
        // The scheme is the one stored now, not the one in force when the log row was written.
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(D.l(schemaOf(trigger).getPkValue()), "isc_data_copy");
        // log stores the original record as JSON, so it parses back to a Map; rows of a whole-run
        // failure have none and are refused.
        Object src = Json.toObject(log.get("source_data_tag"));
        if (!(src instanceof Map)) {
            throw new IscBizException("执行日志中没有源数据，无法重试。");
        }
        // Built without run parameters, unlike in start, so the retry sees none of the execution's
        // parameter values.
        DataCopyParam param = new DataCopyParam(schema);
        DataCopyInput input = new DataCopyInput(param, execution);
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
        try {
            Map<String, Object> tar = new LinkedHashMap<>();
            Map<String, Object> record = (Map<String, Object>) src;
            // Same steps and order as Run.copy.
            input.decorate(record);
            new DataCopyMapping(param).translateAll(record, tar);
            new DataCopyOutput(param).write(tar);
            log.set("state", "S");
            log.set("message_tag", null);
            return true;
        } catch (Exception e) {
            log.set("message_tag", message(e));
            return false;
        } finally {
            // Runs on both paths before the true or false result is returned, so the log row is
            // always saved.
            log.set("modify_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
            input.dispose();
            param.dispose();
            ConnectionManager.popResLicense();
        }
    }

    private static boolean isRunning(long triggerId, long executionId) {
        // True when any other execution of this trigger is in state R.
        QFilter f = new QFilter("data_copy_trigger", "=", triggerId).and(new QFilter("state", "=", "R"))
                .and(new QFilter("id", "!=", executionId));
        return QueryServiceHelper.exists(EXECUTION, new QFilter[]{f});
    }

    private static DynamicObject schemaOf(DynamicObject trigger) {
        Object dc = trigger.get("data_copy");
        DynamicObject schema = dc instanceof DynamicObject ? (DynamicObject) dc : null;
        // The embedded scheme is used only when its mapping_entries are loaded; otherwise it is
        // reloaded by its own key, or by data_copy_id when data_copy is no object.
        if (schema == null || schema.getDynamicObjectCollection("mapping_entries") == null) {
            long id = dc instanceof DynamicObject ? D.l(schema.getPkValue()) : D.l(trigger.get("data_copy_id"));
            schema = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
        }
        // Reached when the id is 0 or nothing was loaded.
        if (schema == null) {
            throw new IscBizException(String.format("启动方案（%s）没有指定集成方案。", trigger.get("number")));
        }
        return schema;
    }

    private static Object dataSourceOf(DynamicObject schema, String field) {
        Object meta = schema.get(field);
        // The field may hold a reference object or a raw id; both give the same id.
        long id = meta instanceof DynamicObject ? D.l(((DynamicObject) meta).getPkValue()) : D.l(meta);
        DynamicObject m = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
        Object group = m == null ? null : m.get("group");
        // Gives the group's key, or the raw group value; null when the id is 0 or nothing was
        // loaded.
        return group instanceof DynamicObject ? ((DynamicObject) group).getPkValue() : group;
    }

    private static void log(long executionId, String state, Map<String, Object> src, String judge, Throwable e) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EXEC_LOG);
        log.set("data_copy_execution", executionId);
        // The execution is loaded again to copy its scheme and trigger ids; a missing execution
        // leaves both null.
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, EXECUTION);
        log.set("data_copy_schema", execution == null ? null : execution.get("data_copy_schama_id"));
        log.set("data_copy_trigger", execution == null ? null : execution.get("data_copy_trigger_id"));
        log.set("state", state);
        log.set("judgefields", judge);
        log.set("message_tag", e == null ? null : message(e));
        // Serialized so redo can parse the record back.
        log.set("source_data_tag", src == null ? null : Json.toString(src));
        log.set("created_time", new Date());
        log.set("modify_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static String message(Throwable e) {
        Throwable t = e;
        // Descends only while the current throwable has no message. For example, a wrapper with a
        // null message around a cause "timeout" gives "timeout". The class name is used when even
        // the deepest throwable has none.
        while (t.getCause() != null && t.getMessage() == null) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.getClass().getName() : t.getMessage();
    }

    /** The counts and times of one run. */
    private static final class Run {
        final DynamicObject execution;
        long success;
        long failed;
        long prepare;
        long read;
        long convert;
        long load;

        Run(DynamicObject execution) {
            this.execution = execution;
        }

        void copy(DataCopyInput input, DataCopyMapping mapping, DataCopyOutput output, Map<String, Object> src) {
            // Copied before decorate and translateAll receive src, so the log keeps the record as
            // read even if those change it.
            Map<String, Object> original = new HashMap<>(src);
            Map<String, Object> tar = new LinkedHashMap<>();
            try {
                // Convert time covers decorate and translateAll; load time covers write only; a
                // failing record adds no time.
                long t = System.currentTimeMillis();
                input.decorate(src);
                mapping.translateAll(src, tar);
                long t2 = System.currentTimeMillis();
                convert += t2 - t;
                output.write(tar);
                load += System.currentTimeMillis() - t2;
                success++;
            } catch (Exception e) {
                failed++;
                // The failure log carries whatever target fields were mapped before the error,
                // summarized by judge.
                log(D.l(execution.getPkValue()), "F", original, judge(tar), e);
            }
        }

        private static String judge(Map<String, Object> tar) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : tar.entrySet()) {
                // Appending stops once the text reaches 200 characters, but one entry can push it
                // past. For example, 190 characters plus an 80-character entry gives 270, cut
                // below to 255.
                if (sb.length() < 200) {
                    sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
                }
            }
            return sb.length() > 255 ? sb.substring(0, 255) : sb.toString();
        }

        void finish(String state) {
            Date end = new Date();
            execution.set("state", state);
            // Ignored is always 0; the total is written plus failed records.
            execution.set("total_count", success + failed);
            execution.set("success_count", success);
            execution.set("failed_count", failed);
            execution.set("ignored_count", 0);
            execution.set("end_time", end);
            execution.set("prepare_time", prepare);
            execution.set("read_time", read);
            execution.set("convert_time", convert);
            execution.set("load_time", load);
            Date start = (Date) execution.get("start_time");
            // start_time is set by start; when it is missing the run time is 0.
            execution.set("exec_time", start == null ? 0 : end.getTime() - start.getTime());
            // Counts every finish of this execution, so reruns accumulate.
            execution.set("execute_count", D.i(execution.get("execute_count")) + 1);
            execution.set("modifytime", end);
            SaveServiceHelper.save(new DynamicObject[]{execution});
        }
    }
}
