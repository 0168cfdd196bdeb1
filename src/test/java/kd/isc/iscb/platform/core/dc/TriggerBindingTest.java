/*
 * Checks how a data-copy trigger is wired to its source system and to the job scheduler. For an
 * event trigger, attachEvents writes one row into the binding table T_ISCB_CON_EVT_BND, which
 * lives in the source link's own H2 database rather than in the Store, and detachEvents deletes
 * that row. For a timed trigger, createJobSchedule adds an isc_job_schedule record keyed by the
 * trigger id, and disableJobSchedule switches its state. A trigger whose schedule is not a cron
 * expression is rejected with IscBizException.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Enabling an event start scheme binds its events on the source object's system (the connector's
 * table there), with the candidate keys' source columns as required fields, and disabling removes
 * the binding; a timed one gets a schedule of its cron expression, which disabling stops.
 */
class TriggerBindingTest {

    @Test
    void eventsAreBoundOnTheSourceSystemAndSchedulesFollowTheCron() throws Exception {
        // The binding table is created on the peer database because bindings are written through
        // the database link, and the open connection keeps that in-memory database alive.
        try (Connection peer = DriverManager.getConnection("jdbc:h2:mem:bindpeer;DB_CLOSE_DELAY=-1", "sa", "");
                Statement st = peer.createStatement()) {
            st.execute("create table T_ISCB_CON_EVT_BND (fid varchar(36), fcreated_time timestamp, fisc_hub varchar(100), fentity varchar(100),"
                    + " ftrigger_type varchar(10), ftrigger_id varchar(36), fevents varchar(255), frequired_fields varchar(255))");
            Store.connect();
            Store.reset();
            DatabaseType.resetEnvironment();
            // Trigger 51 is an event trigger on audit, 52 is a timed trigger every five minutes,
            // and 53 is a timed trigger whose schedule is not a cron expression; the candidate-key
            // mapping of billno supplies the required field.
            Store.fill("{\"isc_connection_type\": [{\"id\": 1, \"number\": \"udf\", \"factory_class\": \"kd.isc.iscb.platform.core.connector.JdbcConnectionFactory\"}],"
                    + "\"isc_database_link\": [{\"id\": 11, \"number\": \"peer\", \"database_type\": \"udf\", \"attr7\": \"jdbc:h2:mem:bindpeer\", \"attr8\": \"org.h2.Driver\", \"user\": \"sa\"}],"
                    + "\"isc_data_source\": [{\"id\": 21, \"number\": \"ds\", \"dblink\": 11}],"
                    + "\"isc_metadata_schema\": [{\"id\": 31, \"number\": \"sal_order\", \"type\": \"ENTITY\", \"group\": 21}],"
                    + "\"isc_data_copy\": [{\"id\": 41, \"number\": \"DC\", \"source_schema\": 31, \"mapping_entries\": ["
                    + " {\"mapping_src_column\": \"billno\", \"mapping_tar_column\": \"fno\", \"candidate_key\": true}]}],"
                    + "\"isc_data_copy_trigger\": [{\"id\": 51, \"number\": \"T\", \"name\": \"订单\", \"data_copy\": 41, \"trigger_type\": \"event\", \"events\": \"audit\"},"
                    + " {\"id\": 52, \"number\": \"T2\", \"name\": \"定时\", \"data_copy\": 41, \"trigger_type\": \"auto\", \"schedule\": \"0 0/5 * * * ?\"},"
                    + " {\"id\": 53, \"number\": \"T3\", \"name\": \"坏\", \"data_copy\": 41, \"trigger_type\": \"auto\", \"schedule\": \"every minute\"}]}");
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(51L, "isc_data_copy_trigger");
            DataCopyTaskUtil.attachEvents(trigger);
            // Attaching a second time must still leave a single row, so attaching the same trigger
            // again does not duplicate its binding.
            DataCopyTaskUtil.attachEvents(trigger);
            try (ResultSet rs = st.executeQuery("select fisc_hub, fentity, ftrigger_type, ftrigger_id, fevents, frequired_fields from T_ISCB_CON_EVT_BND")) {
                assertTrue(rs.next());
                // The hub column ends with the link number peer, which ties the binding to the
                // source system.
                assertTrue(rs.getString(1).endsWith(".peer"));
                // The expected row has entity sal_order, trigger type D, trigger id 51, events
                // audit and required field billno, the candidate key's source column rather than
                // its target fno.
                assertEquals("sal_order|D|51|audit|billno", rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|"
                        + rs.getString(5) + "|" + rs.getString(6));
                assertTrue(!rs.next());
            }
            DataCopyTaskUtil.detachEvents(trigger);
            // After detaching, the count of rows is zero, so the binding row is deleted rather
            // than kept.
            try (ResultSet rs = st.executeQuery("select count(*) from T_ISCB_CON_EVT_BND")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }

            DataCopyTaskUtil.createJobSchedule(BusinessDataServiceHelper.loadSingle(52L, "isc_data_copy_trigger"));
            // The schedule is found by job_def equal to the trigger id 52.
            List<DynamicObject> s = Store.query("isc_job_schedule", new QFilter("job_def", "=", 52L));
            assertEquals("ENABLE", s.get(0).get("state"));
            assertEquals(DataCopyTaskUtil.TYPE, s.get(0).get("type"));
            DataCopyTaskUtil.disableJobSchedule(BusinessDataServiceHelper.loadSingle(52L, "isc_data_copy_trigger"));
            assertEquals("DISABLE", Store.query("isc_job_schedule", new QFilter("job_def", "=", 52L)).get(0).get("state"));
            // Because "every minute" is not a cron expression, creating the schedule of trigger 53
            // throws IscBizException.
            assertThrows(IscBizException.class,
                    () -> DataCopyTaskUtil.createJobSchedule(BusinessDataServiceHelper.loadSingle(53L, "isc_data_copy_trigger")));
        }
    }
}
