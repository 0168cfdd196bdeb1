/*
 * Decides, for each tenant, how registered operation events are pushed; the two ways never apply
 * at once.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.job.JobLoader;

/**
 * The queue of the platform's registered operation events and the way they are pushed on: in
 * batches when the system property TENANT_ISC_BATCH_PUSHER_ENABLED is "true", otherwise one job of
 * the job engine an event (when the job loader is on).
 */
public final class RegisterOpActionQueue {

    private RegisterOpActionQueue() {
    }

    public static boolean useBatchPusher() {
        // The property name starts with the current tenant's id, so each tenant switches batching
        // on separately. Any value other than "true" (in any letter case), or no value, means
        // false.
        return Boolean.parseBoolean(System.getProperty(RequestContext.get().getTenantId() + "_ISC_BATCH_PUSHER_ENABLED"));
    }

    public static boolean useIscJobPusher() {
        // The job pusher is chosen only when batching is off and the job loader is enabled.
        return !useBatchPusher() && JobLoader.isEnabled();
    }
}
