/*
 * Ties each checked entity to its table and report group. The constant's name is the key of the
 * resource count in the check record and the entity stored with each finding, so renaming a
 * constant changes those stored keys.
 */
package kd.isc.iscb.platform.core.rc;

/** The resources the health check counts: each an entity with its table, in a group. */
public enum EntityEnum {
    /**
     * The table name goes into the count and finding queries as plain text, and the finding query
     * selects its fid column.
     */
    isc_database_link("t_isc_database_link", GroupEnum.connection),
    isc_data_source("t_isc_datasource", GroupEnum.connection),
    isc_metadata_schema("t_isc_dataschema", GroupEnum.datacopy),
    isc_data_copy("t_iscb_data_copy", GroupEnum.datacopy),
    isc_data_copy_trigger("t_isc_data_copy_trigger", GroupEnum.datacopy),
    isc_data_copy_execution("t_isc_data_copy_execution", GroupEnum.datacopy),
    isc_data_copy_exec_log("t_isc_data_copy_exec_log", GroupEnum.datacopy),
    isc_apic_webapi("t_iscb_apic_webapi", GroupEnum.apic),
    isc_apic_log("t_iscb_apic_log", GroupEnum.apic),
    isc_mq_server("t_isc_mq_server", GroupEnum.message),
    isc_service_flow("t_isc_service_flow", GroupEnum.serviceflow),
    isc_sf_proc_inst("t_isc_sf_proc_inst", GroupEnum.serviceflow);

    private final String table;
    private final GroupEnum group;

    EntityEnum(String table, GroupEnum group) {
        this.table = table;
        this.group = group;
    }

    public String getTable() {
        return table;
    }

    public GroupEnum getGroup() {
        return group;
    }
}
