/*
 * Declares background work that carries an id alongside its run method.
 */
package kd.isc.iscb.platform.core.task;

/** Background work the schedule manager runs on a daemon thread. */
public interface DaemonTask extends Runnable {
    String getId();
}
