/*
 * Checks that a manual event run of a data-copy scheme reads only rows that pass both the scheme's
 * own filter and the filter items given for the run. An in-memory H2 table is the source, reached
 * through Store records that chain connection type, database link, data source, metadata schema
 * and data-copy scheme. The merged filter goes to DataCopyParam as run parameters, and the reader
 * of DataCopyInput returns the matching rows. The resource licence is pushed before the input is
 * built and popped in a finally block, so it never outlives the run.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;

/**
 * A manual event run reads only the records its filter items name, within the scheme's own
 * filter: (scheme filter) AND (record filter), an "[a,b]" value read as "in". The licence is
 * granted here as a licensed tenant would have it; the runner job shows the refusal.
 */
class ManualEventFilterTest {

    @Test
    void mergedFilterSelectsTheRecords() throws Exception {
        // The open connection and DB_CLOSE_DELAY=-1 keep the named in-memory database alive, so
        // the link below, which names the same database, sees this table.
        try (Connection peer = DriverManager.getConnection("jdbc:h2:mem:evtfilter;DB_CLOSE_DELAY=-1", "sa", "");
                Statement st = peer.createStatement()) {
            st.execute("create table t_order (fno varchar(20), fdate varchar(10))");
            // The scheme filter fdate > '2026-01-01' keeps A1 and A3, the record filter in [A1,A2]
            // keeps A1 and A2, and only A1 passes both.
            st.execute("insert into t_order values ('A1', '2026-12-01'), ('A2', '2025-12-09'), ('A3', '2026-12-10')");
            Store.connect();
            Store.reset();
            DatabaseType.resetEnvironment();
            Store.fill("{\"isc_connection_type\": [{\"id\": 1, \"number\": \"udf\", \"factory_class\": \"kd.isc.iscb.platform.core.connector.JdbcConnectionFactory\"}],"
                    + "\"isc_database_link\": [{\"id\": 11, \"number\": \"peer\", \"database_type\": \"udf\", \"attr7\": \"jdbc:h2:mem:evtfilter\", \"attr8\": \"org.h2.Driver\", \"user\": \"sa\"}],"
                    + "\"isc_data_source\": [{\"id\": 21, \"number\": \"ds\", \"dblink\": 11}],"
                    + "\"isc_metadata_schema\": [{\"id\": 31, \"number\": \"t_order\", \"group\": 21}],"
                    + "\"isc_data_copy\": [{\"id\": 41, \"number\": \"DC\", \"source_schema\": 31,"
                    + " \"filter_entries\": [{\"filter_column\": \"fdate\", \"filter_compare\": \">\", \"filter_value_fixed\": \"2026-01-01\"}]}]}");
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(41L, "isc_data_copy");
            Map<String, Object> item = new HashMap<>();
            item.put("filter_column", "fno");
            item.put("filter_compare", "in");
            item.put("filter_value", "[A1,A2]");
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(item);
            Map<String, Object> params = new HashMap<>();
            params.put("$is_filter", true);
            // prepareFilter yields the scheme's filter entries and getMergeFilter joins them with
            // the run's item, so the rows read are the intersection of the two.
            params.put("$filter_items", DataCopyTaskUtil.getMergeFilter(items, DataCopyTaskUtil.prepareFilter(null, schema)));
            DataCopyParam param = new DataCopyParam(schema, params);
            ConnectionManager.pushResLicense(true);
            try {
                DataCopyInput input = new DataCopyInput(param, null);
                assertEquals("A1", input.getReader().read().get("fno"));
                // A second read returning null shows that A2 and A3 were both excluded.
                assertNull(input.getReader().read());
                input.dispose();
            } finally {
                param.dispose();
                ConnectionManager.popResLicense();
            }
        }
    }
}
