/*
 * Static, stateless entry point for starting a released flow; it delegates to the process runner.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.runtime.ProcessRunner;

/**
 * Starts released flows: a new process instance runs at once in the calling thread (in the
 * background when started with "#ASYNC" true, or debugged).
 */
public final class ServiceFlowEngine {
    private ServiceFlowEngine() {
    }

    /**
     * @param releasedFlowId the release (isc_service_flow_r) to run
     * @param args values of the flow's input variables, in their order
     * @param context values the caller passes along (not stored)
     * @param properties start properties, e.g. "#DEBUG", "#ASYNC"
     * @return the id of the process instance
     */
    public static long createAndStart(long releasedFlowId, Object[] args, Map<String, Object> context,
            Map<String, Object> properties) {
        // The context map is dropped, and only the release id, arguments and properties reach the
        // runner. Null properties, as InvokeAction passes them, are forwarded unchanged.
        return ProcessRunner.start(releasedFlowId, args, properties);
    }
}
