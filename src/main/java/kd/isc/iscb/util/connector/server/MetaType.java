/*
 * Nine constants with no fields or behaviour beyond the enum's own.
 */
package kd.isc.iscb.util.connector.server;

/**
 * Kinds of metadata schema. The constant names are the values stored in a schema's "type".
 */
public enum MetaType {
    ENTITY, VIEW, TABLE, QUERY, SERVICE, STRUCT, ENUM, ELEMENT, EVT_RSC
}
