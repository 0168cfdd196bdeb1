/*
 * Creates execution records of a data comparison scheme for DataCompThread to run. create refuses
 * a second run while one of the same scheme is still C or R, fills the number, strategy, state,
 * start kind and creator, copies the scheme's parameter and scope rows through createParams and
 * createFilterParams, and saves through createExecution. createExecution also accepts executions
 * built elsewhere. The saved record is loaded back, so callers get the stored version with its id.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Executions (isc_data_comp_exe) of a data comparison scheme: the run's number, strategy,
 * parameters (params_entryentity) and source data scope (data_scope), state C until the
 * comparison job (DataCompThread) runs it.
 */
public final class DataCompTask {

    /**
     * How a run was started; its name() is what init_type stores.
     */
    public enum InitType {
        MANUAL, SCHEDULE
    }

    /**
     * Entity name of execution records, shared with DataCompThread in this package.
     */
    static final String EXECUTION = "isc_data_comp_exe";

    private DataCompTask() {
    }

    /**
     * The scheme number plus the current time to the millisecond (yyyyMMddHHmmssSSS), so the
     * numbers of one scheme sort by creation time.
     */
    public static String generateExecutionNumber(DynamicObject dataComp) {
        return dataComp.getString("number") + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * A new execution of the scheme with the given parameter values; null while an earlier
     * execution of the scheme has not ended (state C or R).
     */
    public static DynamicObject create(DynamicObject dataComp, Map<String, Object> params, InitType type) {
        // An execution in C (created) or R (running) counts as unfinished; executions in S, K or F
        // do not block a new run.
        QFilter running = new QFilter("data_comp", "=", dataComp.getPkValue()).and("state", "in", new String[] { "C", "R" });
        if (QueryServiceHelper.exists(EXECUTION, new QFilter[] { running })) {
            return null;
        }
        DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
        exe.set("number", generateExecutionNumber(dataComp));
        exe.set("data_comp", dataComp.getPkValue());
        exe.set("strategy", dataComp.get("strategy"));
        exe.set("state", "C");
        exe.set("init_type", type.name());
        exe.set("creator", RequestContext.get().getCurrUserId());
        exe.set("params_entryentity", createParams(dataComp, exe, params));
        exe.set("data_scope", createFilterParams(dataComp, exe, params));
        return createExecution(exe);
    }

    /** Saves an execution made by the parameter form (or by create) and gives it back as stored. */
    public static DynamicObject createExecution(DynamicObject exe) {
        // A start time the caller already set is kept; only a missing or empty one becomes now.
        if (exe.get("start_time") == null || "".equals(exe.get("start_time"))) {
            exe.set("start_time", new Timestamp(System.currentTimeMillis()));
        }
        // end_time is cleared and the state forced to C even for a reused record, so create() and
        // the job both see it as not yet run.
        exe.set("end_time", null);
        exe.set("state", "C");
        SaveServiceHelper.save(new DynamicObject[] { exe });
        // Reloaded after the save so the result carries the stored values and id rather than the
        // in-memory object.
        return BusinessDataServiceHelper.loadSingle(exe.getPkValue(), EXECUTION);
    }

    /** The parameter rows of a run: the scheme's, valued from the given values (else the scheme's value). */
    public static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {
        DynamicObjectCollection rows = exe.getDynamicObjectCollection("params_entryentity");
        // Existing rows are dropped first, so calling this again on the same execution replaces
        // the rows rather than appending to them.
        rows.clear();
        for (DynamicObject p : dataComp.getDynamicObjectCollection("params_entryentity")) {
            DynamicObject row = rows.addNew();
            String name = p.getString("param_name");
            row.set("param_name", name);
            row.set("param_title", p.get("param_title"));
            row.set("param_type", p.get("param_type"));
            row.set("param_remark", p.get("param_remark"));
            // A given value wins; a null map or a missing or null entry falls back to the scheme's
            // own param_value, so {"org": 100} against a scheme default of 1 stores D.s of 100.
            Object value = params == null ? null : params.get(name);
            row.set("param_value", value != null ? D.s(value) : p.get("param_value"));
        }
        return rows;
    }

    /** The source data scope of a run: the scheme's filter rows. */
    public static DynamicObjectCollection createFilterParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {
        DynamicObjectCollection rows = exe.getDynamicObjectCollection("data_scope");
        // Cleared first like the parameters; each scheme filter row is then copied across all
        // eight filter columns, keeping bracket and link order.
        rows.clear();
        for (DynamicObject f : dataComp.getDynamicObjectCollection("data_scope")) {
            DynamicObject row = rows.addNew();
            for (String k : new String[] { "filter_left_bracket", "filter_column", "filter_label", "filter_compare",
                    "filter_value_fixed", "filter_value_var", "filter_right_bracket", "filter_link" }) {
                row.set(k, f.get(k));
            }
        }
        return rows;
    }
}
