/*
 * execute compensates a whole execution. It registers a cancel signal, resolves the data copy
 * scheme and the source primary key, and loads the unfinished detail rows. It then runs compensate
 * under the data copy scheme's licence state, adds the count written to execute_count and reports
 * the end state. executeDataCompst does the same for chosen source keys, without progress or
 * cancel. compensate saves each row as it goes, and copy rebuilds a one-record data copy filtered
 * by the primary key and writes it through DataCopyOutput.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.datacomp.DataComparator;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Compensation of a data comparison: the source records of detail rows waiting for it
 * (compensate_state not S) are read again by their primary key and copied to the target as their
 * data copy scheme copies them; the row becomes S, or F with the error.
 */
public final class CompensateUtil {
    private static final String DET = "isc_data_comp_exe_det";
    private static final String EXE = "isc_data_comp_exe";

    private CompensateUtil() {
    }

    /** The primary key property of the data copy scheme's source object, null when it has none. */
    public static String getPrimaryKey(DynamicObject dataCopy) {
        // source_schema may be a loaded reference or a bare id; either gives the metadata id, and
        // 0 skips the load.
        Object src = dataCopy.get("source_schema");
        long id = src instanceof DynamicObject ? D.l(((DynamicObject) src).getPkValue()) : D.l(src);
        DynamicObject meta = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
        if (meta != null) {
            for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
                // The first property flagged as primary key wins. Its name is lowercased, the form
                // in which DataComparator takes src_pk from the record it reads.
                if (D.x(p.get("is_primary_key"))) {
                    return p.getString("prop_name").toLowerCase();
                }
            }
        }
        return null;
    }

    /** The primary key of the source object of a start scheme's data copy scheme. */
    public static String getPrimaryKeyByTriggerSchema(DynamicObject trigger) {
        return getPrimaryKey(dataCopyOf(trigger));
    }

    private static DynamicObject dataCopyOf(DynamicObject schemaOrTrigger) {
        // A start scheme is replaced by its data copy scheme; anything else is taken as a data
        // copy scheme already.
        if ("isc_data_copy_trigger".equals(schemaOrTrigger.getDataEntityType().getName())) {
            return BusinessDataServiceHelper.loadSingle(schemaOrTrigger.getLong("data_copy_id"), "isc_data_copy");
        }
        return schemaOrTrigger;
    }

    /**
     * Compensates the detail rows of the execution with the given source keys; gives the number
     * written.
     */
    public static int executeDataCompst(String executionId, String primaryKey, List<Object> srcPks, DynamicObject schema) {
        DynamicObject dataCopy = dataCopyOf(schema);
        List<DynamicObject> rows = new ArrayList<>();
        // Rows are matched by execution and src_pk text with no state filter, so rows already
        // compensated are copied again, and a key given twice loads its rows twice.
        for (Object pk : srcPks) {
            QFilter f = new QFilter("data_comp_exe", "=", D.l(executionId)).and("src_pk", "=", D.s(pk));
            rows.addAll(java.util.Arrays.asList(BusinessDataServiceHelper.load(DET,
                    "id,src_pk,compensate_state,message,compensate_time", new QFilter[] { f })));
        }
        // The pushed licence state is popped in finally even when compensate throws.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(dataCopy));
        try {
            // With no refresher and no signal the run reports nothing and cannot be cancelled; the
            // result counts successes only.
            return compensate(dataCopy, primaryKey, rows, null, null);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Compensates every detail row of the execution still waiting for it, reporting to the
     * refresher; a cancel signal (keyed by the execution id) stops it between rows.
     */
    public static void execute(Long dataCompId, Object executionId, IProgressRefresher refresher) {
        String signal = D.s(executionId);
        // Registered before any work so a cancel sent while rows load is seen; unregistered in
        // finally on every path.
        SignalManager.registerTask(signal);
        try {
            DynamicObject comp = DataCompSchema.get(D.l(dataCompId));
            DynamicObject dataCopy = DataCompSchema.getDataCopy(comp);
            String primaryKey = getPrimaryKey(dataCopy);
            // Without a primary key no source record can be read again, so the run fails here; the
            // catch below logs the error and reports F.
            if (primaryKey == null) {
                throw new IscBizException("执行补偿时没有获取到源对象的主键字段。");
            }
            // Rows in any state but S are taken, so failed (F) and untried (N) rows are retried.
            QFilter f = new QFilter("data_comp_exe", "=", D.l(executionId)).and("compensate_state", "!=", "S");
            List<DynamicObject> rows = java.util.Arrays.asList(BusinessDataServiceHelper.load(DET,
                    "id,src_pk,compensate_state,message,compensate_time", new QFilter[] { f }));
            int done;
            ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(dataCopy));
            try {
                done = compensate(dataCopy, primaryKey, rows, refresher, signal);
            } finally {
                ConnectionManager.popResLicense();
            }
            DynamicObject exe = BusinessDataServiceHelper.loadSingle(D.l(executionId), EXE);
            // execute_count grows by the successes of this run: 4 before and 3 written now gives
            // 7.
            exe.set("execute_count", D.l(exe.get("execute_count")) + done);
            SaveServiceHelper.save(new DynamicObject[] { exe });
            // Cancellation is judged after the loop; rows done before it stay S and are counted.
            refresher.finish(SignalManager.isCancelled(signal) ? "K" : "S", null);
        } catch (RuntimeException e) {
            // Errors of the run itself, not of single rows, land on the execution's message_tag
            // and end the form with F.
            saveErrorLog(e, executionId);
            refresher.finish("F", e.getMessage());
        } finally {
            SignalManager.unregisterTask(signal);
        }
    }

    /** Copies the source records of the rows again; the caller opens the connections' licence. */
    static int compensate(DynamicObject dataCopy, String primaryKey, List<DynamicObject> rows,
            IProgressRefresher refresher, String signal) {
        int success = 0;
        int failed = 0;
        for (DynamicObject det : rows) {
            // Checked before each row, so a cancel stops between rows and never in the middle of a
            // copy.
            if (signal != null && SignalManager.isCancelled(signal)) {
                break;
            }
            try {
                // A failure of one row is kept on that row and does not stop the others.
                copy(dataCopy, primaryKey, det.get("src_pk"));
                det.set("compensate_state", "S");
                det.set("message", null);
                success++;
            } catch (RuntimeException e) {
                det.set("compensate_state", "F");
                // An exception without a message records its class name; messages are cut to 255
                // characters.
                String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
                det.set("message", msg.length() > 255 ? msg.substring(0, 255) : msg);
                failed++;
            }
            det.set("compensate_time", new Timestamp(System.currentTimeMillis()));
            // Saved per row, so results survive a later failure or cancel.
            SaveServiceHelper.save(new DynamicObject[] { det });
            if (refresher != null) {
                // total is the size of the whole list, so a cancelled run leaves the bar below
                // 100.
                refresher.refresh(rows.size(), success, failed);
            }
        }
        return success;
    }

    /** Reads the source record with this key and writes it to the target as the scheme copies it. */
    private static void copy(DynamicObject dataCopy, String primaryKey, Object pk) {
        // Detail rows whose source had no primary key cannot be compensated and fail here.
        if (pk == null) {
            throw new IscBizException("对比明细没有源单主键值，无法补偿。");
        }
        // Works on a copy so the loaded scheme keeps its filters; both the scheme's filters and
        // the comparison's scope are dropped, and only the key filter below remains.
        DynamicObject scoped = DataComparator.scoped(dataCopy, null);
        DynamicObjectCollection filters = new DynamicObjectCollection();
        DynamicObject f = filters.addNew();
        f.set("filter_column", primaryKey);
        f.set("filter_compare", "=");
        f.set("filter_value_fixed", pk);
        scoped.set("filter_entries", filters);
        // Built without the run parameters that the comparison used.
        DataCopyParam param = new DataCopyParam(scoped);
        DataCopyInput input = new DataCopyInput(param, null);
        try {
            ObjectReader<? extends Map<String, Object>> reader = input.getReader();
            // Only the first record read is written; none means the source record no longer
            // exists.
            Map<String, Object> src = reader.read();
            if (src == null) {
                throw new IscBizException(String.format("源单数据（%s=%s）已不存在。", primaryKey, pk));
            }
            // Decorated and mapped as in the comparison, then written by the scheme's output.
            input.decorate(src);
            Map<String, Object> tar = new LinkedHashMap<>();
            new DataCopyMapping(param).translateAll(src, tar);
            new DataCopyOutput(param).write(tar);
        } finally {
            // Disposed on every path, including the not-found exception.
            input.dispose();
            param.dispose();
        }
    }

    /** Keeps the error of a failed compensation on the execution. */
    public static void saveErrorLog(Exception error, Object executionId) {
        // A null id or a missing execution leaves nothing to record; the error is not rethrown
        // here.
        DynamicObject exe = executionId == null ? null : BusinessDataServiceHelper.loadSingle(D.l(executionId), EXE);
        if (exe != null) {
            exe.set("message_tag", ShowStackTraceUtil.getErrorMsg(error));
            SaveServiceHelper.save(new DynamicObject[] { exe });
        }
    }
}
