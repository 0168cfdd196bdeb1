/*
 * Reads and writes the records of log clean-ups. getRecord reads the newest row straight from
 * t_isc_clear_record. saveRecord inserts a new record through the isc_clear_record entity.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

/**
 * The records of log clean-ups by date (t_isc_clear_record, entity isc_clear_record): when one
 * started and ended, who started it, its parameters and how many logs it deleted.
 */
public final class ClearLogUtil {

    private ClearLogUtil() {
    }

    /** The latest clean-up record, null when there is none. */
    public static DataRow getRecord() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // Newest start time first, with the higher fid breaking ties between equal start
            // times.
            return DbUtil.executeRow(cn, "select * from t_isc_clear_record order by fstart_time desc, fid desc limit 1",
                    Collections.emptyList(), Collections.emptyList());
        } finally {
            // The connection is closed even when the query throws.
            DbUtil.close(cn);
        }
    }

    /** Stores the record of a clean-up. */
    public static void saveRecord(Timestamp start, Timestamp end, long operatorId, String param, long total,
            String result) {
        // Each call creates a new object, so every clean-up is saved as a new record and none is
        // updated.
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("isc_clear_record");
        r.set("start_time", start);
        r.set("end_time", end);
        r.set("operator_id", operatorId);
        r.set("param_tag", param);
        r.set("total", total);
        r.set("remark_tag", result);
        SaveServiceHelper.save(new DynamicObject[] {r});
    }
}
