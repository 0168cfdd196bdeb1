/*
 * Tests MetaSchemaUtil.syncMetaSchema and getHashId. syncMetaSchema reads the columns of the table
 * that an isc_metadata_schema record describes, through its data source and database link, and
 * rewrites the record's property rows. getHashId derives a schema id. The INIT clause of the H2
 * URL creates t_bill whenever the link connects, and each test starts from freshly filled Store
 * records.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;

/** Synchronising an integration object with the H2 table it describes. */
class MetaSchemaUtilTest {

    @BeforeEach
    void fill() {
        Store.connect();
        Store.reset();
        DatabaseType.resetEnvironment();
        // Schema 31 starts in state W with a user label and encryption on fno, a row fgone for a
        // column that does not exist, and a customised row note; schema 32 names a missing table
        // and schema 33 has type STRUCT.
        Store.fill("{\"isc_connection_type\": [{\"id\": 1, \"number\": \"h2\", \"factory_class\": "
                + "\"kd.isc.iscb.platform.core.connector.JdbcConnectionFactory\"}],"
                + "\"isc_database_link\": [{\"id\": 11, \"number\": \"db\", \"database_type\": \"h2\", \"user\": \"sa\","
                + " \"attr7\": \"jdbc:h2:mem:metatest;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS t_bill(fid BIGINT PRIMARY KEY,"
                + " fno VARCHAR(20) NOT NULL, fprice DECIMAL(10,2))\"}],"
                + "\"isc_data_source\": [{\"id\": 21, \"number\": \"ds\", \"dblink\": 11}],"
                + "\"isc_metadata_schema\": [{\"id\": 31, \"number\": \"t_bill\", \"full_name\": \"t_bill\", \"table_name\": \"T_BILL\","
                + " \"group\": 21, \"type\": \"TABLE\", \"state\": \"W\", \"prop_entryentity\": ["
                + "{\"prop_name\": \"fno\", \"prop_label\": \"单号\", \"is_encrypt\": true},"
                + "{\"prop_name\": \"fgone\", \"prop_label\": \"已删列\"},"
                + "{\"prop_name\": \"note\", \"prop_label\": \"备注\", \"prop_customize\": true}]},"
                + "{\"id\": 32, \"number\": \"t_none\", \"full_name\": \"t_none\", \"group\": 21, \"type\": \"TABLE\"},"
                + "{\"id\": 33, \"number\": \"s\", \"full_name\": \"s\", \"group\": 21, \"type\": \"STRUCT\"}]}");
    }

    @Test
    void syncReadsTheColumnsAndKeepsWhatTheUserSet() {
        MetaSchemaUtil.syncMetaSchema(31L);
        DynamicObject s = BusinessDataServiceHelper.loadSingle(31L, "isc_metadata_schema");
        // A successful sync sets the state to S.
        assertEquals("S", s.getString("state"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject p : s.getDynamicObjectCollection("prop_entryentity")) {
            rows.add(p.getString("prop_name") + "/" + p.getString("prop_label") + "/" + p.getString("data_type") + "/"
                    + p.getBoolean("is_primary_key") + "/" + p.getBoolean("required") + "/" + p.getBoolean("is_encrypt"));
        }
        // Columns come in table order with types long, string and decimal taken from BIGINT,
        // VARCHAR and DECIMAL. The primary key and the NOT NULL fno are required. fno keeps its
        // label and encryption, while the other columns take their column name as label. fgone is
        // dropped, and the customised note is kept at the end with no data type.
        assertEquals(List.of("fid/fid/long/true/true/false", "fno/单号/string/false/true/true",
                "fprice/fprice/decimal/false/false/false", "note/备注/null/false/false/false"), rows);
    }

    @Test
    void aMissingTableOrATypeWithoutMetadataIsRefused() {
        IscBizException e = assertThrows(IscBizException.class, () -> MetaSchemaUtil.syncMetaSchema(32L));
        // The error message names the missing table.
        assertTrue(e.getMessage().contains("t_none"), e.getMessage());
        e = assertThrows(IscBizException.class, () -> MetaSchemaUtil.syncMetaSchema(33L));
        // A STRUCT schema is refused because of its type, which the error message names.
        assertTrue(e.getMessage().contains("STRUCT"), e.getMessage());
    }

    @Test
    void theIdDependsOnTypeSourceAndNameOnly() {
        long id = MetaSchemaUtil.getHashId(MetaType.TABLE, 21, "t_bill");
        assertTrue(id > 0);
        assertEquals(id, MetaSchemaUtil.getHashId(MetaType.TABLE, 21, "t_bill"));
        // Changing only the type, or only the source id, changes the id, while the same inputs
        // always give the same positive id.
        assertNotEquals(id, MetaSchemaUtil.getHashId(MetaType.VIEW, 21, "t_bill"));
        assertNotEquals(id, MetaSchemaUtil.getHashId(MetaType.TABLE, 22, "t_bill"));
    }
}
