/*
 * Converts a loosely typed value to the Java type that the entity's property declares, using the D
 * converters.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.isc.iscb.util.dt.D;

/** Reads records of this platform's own entities. */
public final class RetrieveData {

    private RetrieveData() {
    }

    /** The value converted to the type of the entity's property (as it came from text or JSON). */
    public static Object castSingleValue(MainEntityType meta, String property, Object value) {
        IDataEntityProperty p = meta.findProperty(property);
        Class<?> type = p == null ? null : p.getPropertyType();
        // A null value, an unknown property, or a value already of the property's type is returned
        // unchanged.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        // Each supported type has its own converter; for example, a String given for a Long
        // property goes through D.l.
        if (type == Long.class) {
            return D.l(value);
        } else if (type == Integer.class) {
            return D.i(value);
        } else if (type == BigDecimal.class) {
            return D.n(value);
        } else if (Date.class.isAssignableFrom(type)) {
            return D.t(value);
        } else if (type == Boolean.class) {
            return D.x(value);
        } else if (type == String.class) {
            return D.s(value);
        }
        // For any other property type, the value is returned as it came.
        return value;
    }
}
