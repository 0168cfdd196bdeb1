/*
 * Writes package rows into a deployment batch's resource tables with plain JDBC on one connection,
 * and offers the key and time-field helpers used when matching resources. save inserts one row per
 * entry with a freshly generated id, a sequence number starting at 1 and state READY. The import
 * operation depends on cover. The connection is closed with a flag that is set only after every
 * insert has run.
 */
package kd.isc.iscb.platform.core.solution;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Resources of solution packages (isc_solution_center: entries main_resources and ref_resources,
 * each holding a resource's type, number, name, pk, time and content) and their deployment batch
 * (isc_dts_solution_deploy, whose resource rows are in t_iscb_dts_imp_mrs2 and t_iscb_dts_imp_rrs2).
 */
public final class SolutionUtil {

    private static final String INSERT = "INSERT INTO %s (fentryid, fid, fseq, ftype, fnumber, fname, fres_pk, fres_time,"
            + " fcontent, fstate, fimporting_operation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * One SQL type per placeholder of INSERT, in the same order; adding a column means changing
     * both together.
     */
    private static final List<Integer> TYPES = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.CLOB, Types.VARCHAR, Types.VARCHAR);

    private SolutionUtil() {
    }

    /** The key of a resource across types: entity and primary key. */
    public static String getFullKey(String entity, Object pk) {
        // DeployResourceFromSolution builds keys this way both from row type and res_pk and from
        // content references, so both sides must keep using this helper to match.
        return entity + ':' + D.s(pk);
    }

    /** The field that holds a resource's last change time. */
    public static String getTimeField(String entity) {
        return "modifytime";
    }

    /** Adds package rows as the main resources of a deployment batch; cover: imported over a local one. */
    public static void saveMainContents(long billId, List<DynamicObject> entries, boolean cover) {
        save("t_iscb_dts_imp_mrs2", billId, entries, cover);
    }

    /** Adds package rows as the dependent resources of a deployment batch; cover: imported over a local one. */
    public static void saveRefContents(long billId, List<DynamicObject> entries, boolean cover) {
        save("t_iscb_dts_imp_rrs2", billId, entries, cover);
    }

    private static void save(String table, long billId, List<DynamicObject> entries, boolean cover) {
        Connection cn = TX.getConnection("ISCB", false);
        boolean ok = false;
        try {
            // The sequence restarts at 1 on every call, so each call numbers its own rows from 1.
            int seq = 0;
            for (DynamicObject e : entries) {
                // The type column receives FileResourceUtil's entity title rather than the raw
                // type, the content comes from content_tag, and cover selects UPDATE over INSERT.
                DbUtil.executeUpdate(cn, String.format(INSERT, table), Arrays.asList(IDService.get().genLongId(), billId,
                        ++seq, FileResourceUtil.getEntityTitle(e.getString("type")), e.getString("number"),
                        e.getString("name"), e.getString("res_pk"), e.get("res_time"), e.getString("content_tag"),
                        "READY", cover ? "UPDATE" : "INSERT"), TYPES);
            }
            // ok becomes true only after the loop completes, so DbUtil.close is told whether every
            // insert ran or one threw.
            ok = true;
        } finally {
            DbUtil.close(cn, ok);
        }
    }
}
