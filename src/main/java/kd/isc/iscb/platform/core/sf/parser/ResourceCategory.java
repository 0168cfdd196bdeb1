/*
 * Enumerates the resource kinds a flow can depend on. Each kind maps to its storing entity by
 * lower-casing the constant name, so ISC_DATA_COPY_TRIGGER becomes isc_data_copy_trigger. create
 * builds a Resource tagged with the kind.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.platform.core.sf.Resource;

/**
 * The kinds of record a flow depends on (a resource row's res_category, upper-cased): the entity
 * that holds them.
 */
public enum ResourceCategory {
    ISC_DATA_SOURCE,
    ISC_METADATA_SCHEMA,
    ISC_SERVICE_FLOW,
    ISC_DATA_COPY,
    ISC_DATA_COPY_TRIGGER,
    ISC_DATA_COMP,
    ISC_VALUE_CONVER_RULE,
    ISC_APIC_WEBAPI,
    ISC_APIC_SCRIPT,
    ISC_APIC_FOR_EXTERNAL_API,
    ISC_MQ_PUBLISHER,
    ISC_MQ_SUBSCRIBER,
    ISC_CUSTOM_FUNCTION,
    ISC_USER_DEFINED_EVENT,
    ISCX_DATA_FLOW_TRIGGER;

    public String getEntityType() {
        return name().toLowerCase();
    }

    public Resource create(long id, String name, String title) {
        return new Resource(this, id, name, title);
    }
}
