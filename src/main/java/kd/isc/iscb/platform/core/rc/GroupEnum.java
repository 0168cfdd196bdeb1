/*
 * Util.getEntityEnums matches a group by this exact constant name, in lower case as written.
 */
package kd.isc.iscb.platform.core.rc;

/** The parts of the integration platform whose health is checked, in the report's order. */
public enum GroupEnum {
    connection, datacopy, apic, message, serviceflow, other
}
