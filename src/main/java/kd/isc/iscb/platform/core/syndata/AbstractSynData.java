/*
 * Turns the records of an integration object into rows of isc_basic_data for one base schema.
 * Subclasses supply how records are read and which property is the key; sync writes each record by
 * its key, adding or updating the row for the base schema and oid. A Progress receives the record
 * count once, a cancellation check before each record and a tick after each saved row.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * Base data synchronisation of one base schema (isc_base_schema): the records of its integration
 * object (isc_metadata_schema) are read from their system and kept as base data (isc_basic_data):
 * oid = the record's key, number/name/cus_field1-3 = the columns the base schema names.
 */
public abstract class AbstractSynData {

    /** The number of records the system holds for the schema. */
    public abstract long queryCount(ConnectionWrapper cn, DynamicObject dataSchema);

    /** The records of the schema, each a map of property name to value. */
    protected abstract List<Map<String, Object>> read(ConnectionWrapper cn, DynamicObject dataSchema);

    /** The property that identifies a record. */
    protected abstract String keyOf(DynamicObject baseSchema, DynamicObject dataSchema);

    /** Whether reading needs a connection to the schema's system. */
    public boolean needsConnection() {
        return true;
    }

    /**
     * Reads the records and writes them as base data of the base schema: a known oid is updated,
     * a new one added. Returns the number of records written.
     */
    public int sync(ConnectionWrapper cn, DynamicObject baseSchema, DynamicObject dataSchema, Progress progress) {
        // Every record is read into memory before any is written, so the total is known up front.
        List<Map<String, Object>> rows = read(cn, dataSchema);
        progress.total(rows.size());
        String key = keyOf(baseSchema, dataSchema);
        int n = 0;
        for (Map<String, Object> row : rows) {
            progress.check();
            String oid = D.s(row.get(key));
            // Records without a key value are skipped and not counted as worked, so the success
            // count can end below the total.
            if (oid == null) {
                continue;
            }
            QFilter f = new QFilter("baseschema", "=", baseSchema.getPkValue());
            f.and("oid", "=", oid);
            // A record is matched on the pair of base schema and oid, so the same oid under
            // another base schema is a separate row.
            DynamicObject data = BusinessDataServiceHelper.loadSingle("isc_basic_data",
                    "id,baseschema,dataschema,oid,number,name,cus_field1,cus_field2,cus_field3,createtime,modifytime",
                    new QFilter[] { f });
            // The schema links, the oid and createtime are set only on a new row; a later sync
            // keeps the first createtime.
            if (data == null) {
                data = BusinessDataServiceHelper.newDynamicObject("isc_basic_data");
                data.set("baseschema", baseSchema.getPkValue());
                data.set("dataschema", dataSchema.getPkValue());
                data.set("oid", oid);
                data.set("createtime", new Timestamp(System.currentTimeMillis()));
            }
            // With no number or name field configured, the oid is used; for example, the key
            // "1001" becomes both number and name.
            data.set("number", value(row, baseSchema.getString("number_field"), oid));
            data.set("name", value(row, baseSchema.getString("name_field"), oid));
            for (String cus : new String[] { "cus_field1", "cus_field2", "cus_field3" }) {
                // Custom columns default to null, so a column that is no longer configured is
                // cleared on the next sync.
                data.set(cus, value(row, baseSchema.getString(cus), null));
            }
            data.set("modifytime", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[] { data });
            n++;
            progress.worked();
        }
        return n;
    }

    private static String value(Map<String, Object> row, String field, String def) {
        // A blank field name gives the default. A configured field that the record lacks gives
        // whatever D.s makes of null.
        return field == null || field.trim().isEmpty() ? def : D.s(row.get(field));
    }

    /** How a sync reports its progress and learns that it was cancelled. */
    public interface Progress {
        void total(long total);

        void worked();

        void check();
    }
}
