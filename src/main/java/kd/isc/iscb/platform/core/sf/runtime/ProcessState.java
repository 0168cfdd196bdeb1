/*
 * Values stored as text in the instance's state field, compared through name().
 */
package kd.isc.iscb.platform.core.sf.runtime;

/** States of a process instance (isc_sf_proc_inst.state); Waiting: its branches ended at timer or event waits. */
public enum ProcessState {
    Created, Running, Complete, Failed, Terminated, Ignored, Interrupted, Waiting
}
