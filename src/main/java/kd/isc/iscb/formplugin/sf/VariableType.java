/*
 * Gives the two categories as enum constants, so code can compare or switch on them.
 */
package kd.isc.iscb.formplugin.sf;

/** Categories of a flow variable's type: a simple value type or a metadata schema. */
public enum VariableType {
    isc_type_simple_value, isc_metadata_schema
}
