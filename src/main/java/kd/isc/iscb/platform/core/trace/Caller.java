/*
 * Two kinds of starter, carried in trace frames and logged with them.
 */
package kd.isc.iscb.platform.core.trace;

/**
 * Who started a traced piece of work: a user action on a form, or a background job.
 */
public enum Caller {
    Front, Job
}
