/*
 * A plain two-constant enum; nothing here maps the constants to stored values.
 */
package kd.isc.iscb.util.connector;

/**
 * How the permissions of a deployed connector are granted: to every user of the connector, or
 * only as assigned one by one (the deploy form's permission_mode).
 */
public enum PermissionMode {
    ALL, ASSIGNED
}
