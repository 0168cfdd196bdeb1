/*
 * Loads an isc_service_flow record through the record cache. Unlike DataCopySchema, no check for
 * id 0 or for a missing record is made here.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A designed service flow (isc_service_flow) by id. */
public final class ServiceFlow {
    private ServiceFlow() {
    }

    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "isc_service_flow");
    }
}
