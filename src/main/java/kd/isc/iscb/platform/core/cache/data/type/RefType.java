/*
 * Carries the schema number of the integration object a REF field refers to, as
 * MetaDataSchema.getDataType builds it from the field's data_schema.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.isc.iscb.util.dt.DataType;

/** A field that refers to a record of another integration object (data type REF). */
public class RefType implements DataType {
    private final String schemaNumber;

    public RefType(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    /** The number of the referenced integration object. */
    public String getSchemaNumber() {
        return schemaNumber;
    }
}
