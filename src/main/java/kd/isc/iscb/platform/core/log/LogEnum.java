package kd.isc.iscb.platform.core.log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of logs that can be counted and cleaned by date: each is a master table of the
 * platform's database whose rows are dated by a time column and, for the logs that have a state,
 * whose fstate tells whether the logged work succeeded. A log "in a good state" is one whose state
 * is among its finished-well states; a log without a state counts as such.
 */
public enum LogEnum {
    COPYEXECUTION("t_isc_data_copy_execution", "isc_data_copy_execution", "fcreatetime", "S", "C"),
    COPYEXECLOG("t_isc_data_copy_exec_log", "isc_data_copy_exec_log", "fcreatetime", "S", "C"),
    COPYTASKSTAGE("t_isc_data_copy_taskstage", null, "fcreatetime", "S", "C"),
    CONEVTQUE("t_iscb_con_evt_que", null, "fcreatetime", "S", "C"),
    BILLLOGRELATION("t_iscb_bill_log_relation", null, "fcreatetime"),
    APICLOG("t_iscb_apic_log", null, "fcreatetime", "S"),
    DATATSLOG("t_iscb_data_ts_log", null, "fcreatetime"),
    ATTACHLOG("t_isc_attach_log", null, "fstart_time", "S"),
    ATTACHMENT("t_isc_attachment", null, "fcreatetime"),
    MQRECEIVED("t_iscb_mq_data_received", null, "fcreatetime", "S", "C"),
    MQPUBLISHED("t_iscb_mq_data_published", null, "fcreatetime", "S", "C"),
    JOBINST("t_isc_job_inst", "isc_job_inst", "fcreatetime", "COMPLETE"),
    BIZEXECUTION("t_iscb_biz_execution", null, "fcreatetime", "S", "C"),
    BIZTRACE("t_iscb_biz_trace_tree", null, "fcreatetime"),
    SFPROCINST("t_isc_sf_proc_inst", null, "fcreated_time", "Complete"),
    SFPROCLOG("t_isc_sf_proc_log", null, "fcreated_time"),
    TABLECOPYLOG("t_dbc_table_copy_log", null, "fcreatetime", "S");

    private final String masterTable;
    private final String entity;
    private final String timeColumn;
    private final List<String> goodStates;

    LogEnum(String masterTable, String entity, String timeColumn, String... goodStates) {
        this.masterTable = masterTable;
        this.entity = entity;
        this.timeColumn = timeColumn;
        this.goodStates = Collections.unmodifiableList(Arrays.asList(goodStates));
    }

    public String getMasterTable() {
        return masterTable;
    }

    /** The entity of the table, null when the table is no entity of the forms. */
    public String getEntity() {
        return entity;
    }

    /** The column that dates a log. */
    public String getTimeColumn() {
        return timeColumn;
    }

    /** The states of a log whose work ended well; empty for logs without a state. */
    public List<String> getGoodStates() {
        return goodStates;
    }

    /** The log kind of the table, null for another table. */
    public static LogEnum ofTable(String table) {
        for (LogEnum e : values()) {
            if (e.masterTable.equalsIgnoreCase(table)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The condition (with its values added to the list) that selects the logs of this kind in the
     * range [from, to] (to may be null: open ended) and, unless allStates, only those in a good state.
     */
    public String where(java.util.Date from, java.util.Date to, boolean allStates, List<Object> values,
            List<Integer> types) {
        StringBuilder sb = new StringBuilder(timeColumn).append(" >= ?");
        values.add(new java.sql.Timestamp(from.getTime()));
        types.add(java.sql.Types.TIMESTAMP);
        if (to != null) {
            sb.append(" and ").append(timeColumn).append(" <= ?");
            values.add(new java.sql.Timestamp(to.getTime()));
            types.add(java.sql.Types.TIMESTAMP);
        }
        if (!allStates && !goodStates.isEmpty()) {
            sb.append(" and fstate in (");
            for (int i = 0; i < goodStates.size(); i++) {
                sb.append(i == 0 ? "?" : ", ?");
                values.add(goodStates.get(i));
                types.add(java.sql.Types.VARCHAR);
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
