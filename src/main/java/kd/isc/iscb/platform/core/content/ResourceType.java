/*
 * Each constant is named exactly like its entity, so name() gives the entity to search.
 */
package kd.isc.iscb.platform.core.content;

/** The kinds of resource the content search looks through, by entity name. */
public enum ResourceType {
    isc_service_flow, isc_data_copy, isc_data_copy_trigger, isc_metadata_schema, isc_apic_webapi,
    isc_apic_script, isc_custom_function, isc_value_conver_rule
}
