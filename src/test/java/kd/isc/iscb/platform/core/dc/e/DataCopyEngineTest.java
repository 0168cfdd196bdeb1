package kd.isc.iscb.platform.core.dc.e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.DatabaseType;

/**
 * One record copied from an H2 source table to an H2 target table the way a run copies it: read
 * with a filter on a run parameter, reader script, mapping (fixed identifier value and script),
 * write that updates by the candidate key. The resource licence is granted here as a licensed
 * tenant would have it; the runner jobs show the refusal.
 */
class DataCopyEngineTest {

    @Test
    void readMapAndWriteByCandidateKey() throws Exception {
        try (Connection peer = DriverManager.getConnection("jdbc:h2:mem:dcpeer;DB_CLOSE_DELAY=-1", "sa", "");
             Statement st = peer.createStatement()) {
            st.execute("create table t_order (fno varchar(20), famount int, fdate varchar(10))");
            st.execute("insert into t_order values ('A1', 5, '2026-12-01'), ('A2', 7, '2026-12-09')");
            // fno is the primary key of the copy table and row A2 already exists with famount 1,
            // so writing A2 has to update that row.
            st.execute("create table t_order_copy (fno varchar(20) primary key, famount int, fkey varchar(32), fnote varchar(20))");
            st.execute("insert into t_order_copy values ('A2', 1, null, null)");
            Store.connect();
            Store.reset();
            DatabaseType.resetEnvironment();
            // The filter compares fdate with the run parameter since, the candidate key gives its
            // source column as FNO while rows carry fno, fkey gets an $md5 fixed value, and the
            // fdate mapping has disable_key set.
            Store.fill("{\"isc_connection_type\": [{\"id\": 1, \"number\": \"udf\", \"factory_class\": \"kd.isc.iscb.platform.core.connector.JdbcConnectionFactory\"}],"
                    + "\"isc_database_link\": [{\"id\": 11, \"number\": \"peer\", \"database_type\": \"udf\", \"attr7\": \"jdbc:h2:mem:dcpeer\", \"attr8\": \"org.h2.Driver\", \"user\": \"sa\"}],"
                    + "\"isc_data_source\": [{\"id\": 21, \"number\": \"ds\", \"dblink\": 11}],"
                    + "\"isc_metadata_schema\": [{\"id\": 31, \"number\": \"t_order\", \"group\": 21}, {\"id\": 32, \"number\": \"t_order_copy\", \"table_name\": \"t_order_copy\", \"group\": 21}],"
                    + "\"isc_data_copy\": [{\"id\": 41, \"number\": \"DC\", \"source_schema\": 31, \"target_schema\": 32,"
                    + " \"reader_script_tag\": \"src.famount = src.famount * 10; src\","
                    + " \"mapping_script_tag\": \"tar.fnote = 'from ' + src.fno\","
                    + " \"filter_entries\": [{\"filter_column\": \"fdate\", \"filter_compare\": \">\", \"filter_value_var\": \"since\"}],"
                    + " \"mapping_entries\": [{\"mapping_src_column\": \"FNO\", \"mapping_tar_column\": \"fno\", \"candidate_key\": true},"
                    + " {\"mapping_src_column\": \"famount\", \"mapping_tar_column\": \"famount\"},"
                    + " {\"fixed_value\": \"$md5(fno, fdate)\", \"mapping_tar_column\": \"fkey\"},"
                    + " {\"mapping_src_column\": \"fdate\", \"mapping_tar_column\": \"fdate\", \"disable_key\": true}]}]}");

            DynamicObject schema = BusinessDataServiceHelper.loadSingle(41L, "isc_data_copy");
            Map<String, Object> params = new LinkedHashMap<>();
            // With since set to 2026-12-05, the filter keeps A2 (2026-12-09) and drops A1
            // (2026-12-01).
            params.put("since", "2026-12-05");
            DataCopyParam param = new DataCopyParam(schema, params);
            ConnectionManager.pushResLicense(true);
            try {
                DataCopyInput input = new DataCopyInput(param, null);
                input.prepare();
                Map<String, Object> src = input.getReader().read();
                assertEquals("A2", src.get("fno"));
                // Only one row passes the filter, so the second read returns null.
                assertNull(input.getReader().read());
                // decorate runs the reader script, so famount changes from 7 to 70 only after this
                // call.
                input.decorate(src);
                assertEquals(70, ((Number) src.get("famount")).intValue());

                Map<String, Object> tar = new LinkedHashMap<>();
                new DataCopyMapping(param).translateAll(src, tar);
                assertEquals("from A2", tar.get("fnote"));
                // A hex MD5 digest is 32 characters long, so fkey holds the digest produced by the
                // $md5 fixed value.
                assertEquals(32, ((String) tar.get("fkey")).length());
                // The disabled fdate mapping puts nothing into the target map.
                assertTrue(!tar.containsKey("fdate"));
                // Row A2 already exists under the candidate key fno, so this write is an update.
                assertEquals("U", new DataCopyOutput(param).write(tar));
                tar.put("fno", "A3");
                // Changing the key to A3, which has no row, turns the same map into an insert.
                assertEquals("I", new DataCopyOutput(param).write(tar));
                input.dispose();
            } finally {
                param.dispose();
                ConnectionManager.popResLicense();
            }
            try (ResultSet rs = st.executeQuery("select famount, fnote from t_order_copy where fno = 'A2'")) {
                rs.next();
                // The stored row shows that the reader script's 70 replaced the old famount of 1
                // and that the mapping script set fnote.
                assertEquals(70, rs.getInt(1));
                assertEquals("from A2", rs.getString(2));
            }
            // Identifier fields are also recognised when the function name is written in upper
            // case.
            assertTrue(DataCopyParam.isIdentifierField("$MD5(a,b)"));
        }
    }
}
