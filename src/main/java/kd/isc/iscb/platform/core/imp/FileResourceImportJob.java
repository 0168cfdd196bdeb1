/*
 * Works through the rows that parsing an import batch left, in two passes, first the dependent
 * table and then the main table, each ordered by fseq. Each row's type title is mapped back to its
 * entity and its pk text is parsed, and ImportController is asked whether to leave the row out;
 * otherwise its content goes to ImportDynamicObject and the row's state is written at once. The
 * counts of successes and failures set the batch's final state and the job description.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Imports the resources of a parsed batch (isc_dts_solution_deploy): the dependent resources
 * first, then the main ones, each in its order. A row is OMITTED when ImportController leaves it
 * out (the reason is kept as its error text), FAILED when its import throws, else SUCCESS; rows
 * that failed parsing stay FAILED. The batch ends IMPORTED, its state FAILED if any row failed.
 */
public class FileResourceImportJob extends Job {

    /**
     * Counts failures over both passes; execute resets it, so each run starts from zero.
     */
    private int failed;

    public FileResourceImportJob(long ownerId, String title) {
        super(title, ownerId);
    }

    @Override
    protected void execute() throws Exception {
        long id = getOwnerId();
        // The batch is marked IMPORTING before any row is read, and IMPORTED only after both
        // passes.
        FileResourceParseJob.setBatchState(id, "IMPORTING", "READY");
        List<DataRow> refs = load(FileResourceParseJob.REF_TABLE, id);
        List<DataRow> mains = load(FileResourceParseJob.MAIN_TABLE, id);
        setTotalWork(refs.size() + mains.size());
        failed = 0;
        // Example: 2 dependent rows and 3 main rows, one import throwing, give done 4 and failed
        // 1, so the batch ends IMPORTED with state FAILED.
        int done = importRows(FileResourceParseJob.REF_TABLE, refs) + importRows(FileResourceParseJob.MAIN_TABLE, mains);
        FileResourceParseJob.setBatchState(id, "IMPORTED", failed > 0 ? "FAILED" : "SUCCESS");
        setDescription(String.format(ResManager.loadKDString("成功导入%1$s个资源，失败%2$s个。", "FileResourceImportJob_0",
                "isc-iscb-platform-core"), done, failed));
    }

    private int importRows(String table, List<DataRow> rows) {
        int done = 0;
        for (DataRow row : rows) {
            checkCancelled();
            long entryId = D.l(row.get("fentryid"));
            String content = D.s(row.get("fcontent"));
            // A row without content counts as failed, but its state is left as parsing wrote it.
            if (content == null) {
                failed++;
            } else {
                String entity = FileResourceUtil.getEntityName(D.s(row.get("ftype")));
                Object pk = FileResourceUtil.parseResPK(D.s(row.get("fres_pk")), entity);
                String reason = getOmittedReason(D.s(row.get("fimporting_operation")), entity, pk, D.s(row.get("ftrace")));
                if (reason != null) {
                    FileResourceUtil.setEntryState(table, entryId, "OMITTED", reason);
                } else {
                    try {
                        ImportDynamicObject.importResource(content);
                        FileResourceUtil.setEntryState(table, entryId, "SUCCESS", null);
                        done++;
                    } catch (RuntimeException e) {
                        FileResourceUtil.setEntryState(table, entryId, "FAILED", ShowStackTraceUtil.getErrorMsg(e));
                        failed++;
                    }
                }
            }
            // Progress advances by one per row whatever the outcome, matching the total set from
            // both lists.
            worked(1);
        }
        return done;
    }

    /** Why a resource is left out, null to import it. */
    protected String getOmittedReason(String operation, String entity, Object pk, String trace) {
        return ImportController.checkImportResource(operation, entity, pk, trace);
    }

    private static List<DataRow> load(String table, long id) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // fseq keeps the order in which parsing wrote the rows.
            return DbUtil.executeList(cn, "SELECT fentryid, ftype, fres_pk, fcontent, fimporting_operation, ftrace FROM "
                    + table + " WHERE fid = ? ORDER BY fseq", Collections.singletonList(id),
                    Collections.singletonList(Types.BIGINT));
        } finally {
            DbUtil.close(cn);
        }
    }
}
