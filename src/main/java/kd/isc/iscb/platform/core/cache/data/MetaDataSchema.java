/*
 * Loads isc_metadata_schema records through the record cache. Wrapped as a MetaDataSchema, a
 * record answers questions about one field, found by prop_name in prop_entryentity.
 * getOneSchemaByFilter first finds a matching id with a plain load and then takes the full record
 * from the cache through getSchema. A field that is not found gives false for is_encrypt and null
 * for its schema and data type.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.type.EntryType;
import kd.isc.iscb.platform.core.cache.data.type.RefType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

/**
 * A metadata schema (isc_metadata_schema) by id; as an object, its fields (prop_entryentity:
 * prop_name, data_type, data_schema, is_encrypt) read by name.
 */
public final class MetaDataSchema {
    private final DynamicObject record;

    private MetaDataSchema(DynamicObject record) {
        this.record = record;
    }

    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
    }

    /** The schema of the id, null when there is none. */
    public static MetaDataSchema getSchema(long id) {
        DynamicObject o = get(id);
        return o == null ? null : new MetaDataSchema(o);
    }

    /** The first schema matching the filter, null when there is none. */
    public static MetaDataSchema getOneSchemaByFilter(QFilter filter) {
        // Only id is selected here; the full record, entries included, comes from getSchema.
        DynamicObject o = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[] {filter});
        return o == null ? null : getSchema(D.l(o.getPkValue()));
    }

    /**
     * A linear scan that returns the first entry whose prop_name equals name exactly, case
     * included. name must not be null, since equals is called on it.
     */
    private DynamicObject field(String name) {
        for (DynamicObject p : record.getDynamicObjectCollection("prop_entryentity")) {
            if (name.equals(p.getString("prop_name"))) {
                return p;
            }
        }
        return null;
    }

    /** Whether the field's values are shown masked. */
    public boolean getIsEncrypt(String name) {
        DynamicObject f = field(name);
        return f != null && D.x(f.get("is_encrypt"));
    }

    /** The number of the schema the field refers to or holds rows of, null for a plain field. */
    public String getDataSchema(String name) {
        DynamicObject f = field(name);
        return f == null ? null : D.s(f.get("data_schema"));
    }

    /** REF fields give a RefType, ENTRIES and STRUCT fields an EntryType, plain fields null. */
    public DataType getDataType(String name) {
        DynamicObject f = field(name);
        String type = f == null ? null : D.s(f.get("data_type"));
        // For example, data_type "REF" with data_schema "customer" gives a RefType whose schema
        // number is "customer". A lower-case "ref", or any type not listed, falls through to null.
        if ("REF".equals(type)) {
            return new RefType(D.s(f.get("data_schema")));
        } else if ("ENTRIES".equals(type) || "STRUCT".equals(type)) {
            return new EntryType(D.s(f.get("data_schema")));
        }
        return null;
    }
}
