/*
 * Runs a full compare-and-compensate cycle on a named in-memory H2 database holding a source and a
 * target table. The store is filled with the chain the comparator walks: connection type, link,
 * data source, the two table schemas and a data copy mapping fno and famount with fno as key. It
 * also holds the comparison and one execution whose data scope keeps rows after its "since"
 * parameter. DataComparator.compare writes counts onto the execution and one detail row per
 * difference. CompensateUtil.compensate writes those rows into the target and marks each detail,
 * after which a second compare must find nothing.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.datacomp.DataComparator;

/**
 * A comparison finds the records missing in the target and those whose compared fields differ
 * (within the run's data scope), and compensation writes them so that a second comparison finds
 * nothing. The resource licence is granted here as a licensed tenant would have it; the runner
 * jobs show the refusal.
 */
class CompensateTest {

    @Test
    void compareThenCompensate() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the whole JVM. The link's
        // URL names the same database without the option, so it sees these tables however its own
        // connections are opened and closed.
        try (Connection peer = DriverManager.getConnection("jdbc:h2:mem:cmppeer;DB_CLOSE_DELAY=-1", "sa", "");
                Statement st = peer.createStatement()) {
            st.execute("create table t_order (fno varchar(20), famount int, fdate varchar(10))");
            // A1's fdate is before the since value, so it falls outside the scope. A2 matches the
            // target, A3's amount differs (8 against 1), and A4 has no target row.
            st.execute("insert into t_order values ('A1', 5, '2026-12-01'), ('A2', 7, '2026-12-09'), ('A3', 8, '2026-12-10'), ('A4', 9, '2026-12-11')");
            // fno is the target's primary key, so A3 can only be corrected by updating its
            // existing row; inserting it again would break the key.
            st.execute("create table t_order_copy (fno varchar(20) primary key, famount int)");
            st.execute("insert into t_order_copy values ('A2', 7), ('A3', 1)");
            Store.connect();
            Store.reset();
            DatabaseType.resetEnvironment();
            Store.fill("{\"isc_connection_type\": [{\"id\": 1, \"number\": \"udf\", \"factory_class\": \"kd.isc.iscb.platform.core.connector.JdbcConnectionFactory\"}],"
                    + "\"isc_database_link\": [{\"id\": 11, \"number\": \"peer\", \"database_type\": \"udf\", \"attr7\": \"jdbc:h2:mem:cmppeer\", \"attr8\": \"org.h2.Driver\", \"user\": \"sa\"}],"
                    + "\"isc_data_source\": [{\"id\": 21, \"number\": \"ds\", \"dblink\": 11}],"
                    + "\"isc_metadata_schema\": [{\"id\": 31, \"number\": \"t_order\", \"group\": 21, \"prop_entryentity\": [{\"prop_name\": \"FNO\", \"is_primary_key\": true}]},"
                    + " {\"id\": 32, \"number\": \"t_order_copy\", \"group\": 21}],"
                    + "\"isc_data_copy\": [{\"id\": 41, \"number\": \"DC\", \"source_schema\": 31, \"target_schema\": 32,"
                    + " \"mapping_entries\": [{\"mapping_src_column\": \"fno\", \"mapping_tar_column\": \"fno\", \"candidate_key\": true},"
                    + " {\"mapping_src_column\": \"famount\", \"mapping_tar_column\": \"famount\"}]}],"
                    + "\"isc_data_comp\": [{\"id\": 81, \"number\": \"CMP\", \"strategy\": \"CheckSame\", \"data_copy\": 41, \"digest\": \"#{src.fno}:#{src.famount}\"}],"
                    + "\"isc_data_comp_exe\": [{\"id\": 91, \"data_comp\": 81, \"state\": \"C\", \"execute_count\": 0,"
                    + " \"params_entryentity\": [{\"param_name\": \"since\", \"param_value\": \"2026-12-05\"}],"
                    + " \"data_scope\": [{\"filter_column\": \"fdate\", \"filter_compare\": \">\", \"filter_value_var\": \"since\"}]}]}");
            // Comparing and compensating both open the link, which needs the licence pushed; it is
            // popped in finally.
            ConnectionManager.pushResLicense(true);
            try {
                DynamicObject exe = BusinessDataServiceHelper.loadSingle(91L, "isc_data_comp_exe");
                DynamicObject comp = BusinessDataServiceHelper.loadSingle(81L, "isc_data_comp");
                DynamicObject dc = BusinessDataServiceHelper.loadSingle(41L, "isc_data_copy");
                // The scope drops A1, so 3 source rows are compared: A4 is missing from the
                // target, A3 differs, and A2 matches.
                DataComparator.compare(exe, comp, dc, progress());
                assertEquals(3L, exe.get("total_count"));
                assertEquals(1L, exe.get("tar_no_exist_count"));
                assertEquals(1L, exe.get("tar_no_same_count"));
                // One detail row per difference, tied to execution 91.
                List<DynamicObject> det = Store.query("isc_data_comp_exe_det", new QFilter("data_comp_exe", "=", 91L));
                assertEquals(2, det.size());
                // The order of the two detail rows is not relied on; A3 is picked by its source
                // key.
                DynamicObject a3 = "A3".equals(det.get(0).get("src_pk")) ? det.get(0) : det.get(1);
                // Only famount is listed, because fno is the key and matched.
                assertEquals("famount", a3.get("diff_fields"));
                // The digest template #{src.fno}:#{src.famount} is filled from the source row,
                // giving A3:8.
                assertEquals("A3:8", a3.get("digest"));

                // Both detail rows are compensated, matching target rows on the key column fno,
                // which gives 2.
                assertEquals(2, CompensateUtil.compensate(dc, "fno", det, null, null));
                // The detail is reloaded to see the state compensation stored; "S" is expected for
                // a row that was written.
                assertEquals("S", Store.load(a3.getPkValue(), "isc_data_comp_exe_det").get("compensate_state"));
                // The target row A3 now holds the source amount 8 instead of 1.
                try (ResultSet rs = st.executeQuery("select famount from t_order_copy where fno = 'A3'")) {
                    rs.next();
                    assertEquals(8, rs.getInt(1));
                }
                // Comparing again with the same execution record recounts. Both difference counts
                // drop to 0 once A4 is inserted and A3 updated.
                DataComparator.compare(exe, comp, dc, progress());
                assertEquals(0L, exe.get("tar_no_exist_count"));
                assertEquals(0L, exe.get("tar_no_same_count"));
            } finally {
                ConnectionManager.popResLicense();
            }
        }
    }

    /**
     * A progress listener that ignores the counts and never cancels, so each comparison runs to
     * the end.
     */
    private static DataComparator.Progress progress() {
        return new DataComparator.Progress() {
            @Override
            public void compared(long count) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
    }
}
