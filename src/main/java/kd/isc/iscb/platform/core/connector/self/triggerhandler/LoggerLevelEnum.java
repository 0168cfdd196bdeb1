/*
 * A plain enum with three constants and no behavior of its own.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

/**
 * How an event start node filters the records of its events before a flow starts: DEFAULT filters
 * nothing; NONE starts the flow only for records that pass the node's filter, dropping the others
 * silently; ALL does the same and logs each record it drops.
 */
public enum LoggerLevelEnum {
    DEFAULT, NONE, ALL
}
