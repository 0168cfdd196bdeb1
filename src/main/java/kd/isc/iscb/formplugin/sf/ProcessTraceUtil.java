/*
 * Thin static entry points that pass a process instance id straight to ProcessRunner and return
 * nothing.
 */
package kd.isc.iscb.formplugin.sf;

import kd.isc.iscb.platform.core.sf.runtime.ProcessRunner;

/** Retry and termination of process instances from the instance screens. */
public class ProcessTraceUtil {

    /** Runs a failed or interrupted instance on from the node it stopped at. */
    public static void resume(long procInstId) {
        ProcessRunner.resume(procInstId);
    }

    /**
     * Stops the instance through ProcessRunner.terminate; nothing is checked here first.
     */
    public static void terminate(long procInstId) {
        ProcessRunner.terminate(procInstId);
    }
}
