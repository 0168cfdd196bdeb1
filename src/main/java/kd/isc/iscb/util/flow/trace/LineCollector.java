/*
 * Two reporting modes for a debugged run, chosen by name.
 */
package kd.isc.iscb.util.flow.trace;

/**
 * How a debugged flow run reports its progress: node by node, or command line by command line.
 * The mode name travels as the "#DEBUG" property of a start.
 */
public enum LineCollector {
    NODE_LINE, COMMAND_LINE
}
