package kd.isc.iscb.util.dt;

/**
 * Common supertype of the data types a schema field can have; the concrete kinds, such as
 * reference and entry types, implement it.
 */
public interface DataType {
}
