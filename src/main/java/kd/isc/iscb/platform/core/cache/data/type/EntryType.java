/*
 * Carries the schema number of the integration object whose rows or nested record an ENTRIES or
 * STRUCT field holds, as MetaDataSchema.getDataType builds it.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.isc.iscb.util.dt.DataType;

/** A field that holds rows (data type ENTRIES) or one nested record (STRUCT) of another integration object. */
public class EntryType implements DataType {
    private final String schemaNumber;

    public EntryType(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    /** The number of the integration object of the rows. */
    public String getSchemaNumber() {
        return schemaNumber;
    }
}
