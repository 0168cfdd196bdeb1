/*
 * A script-facing wrapper. Each lookup passes the entity and ids unchanged to the tracker service
 * and returns its answer as is.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * "BusinessFlowDataService" of the scripts: the business flow of the platform's bills, as its
 * tracker service (bos/botp/BFTrackerService) records it. findSourceBills(entity, ids) gives the
 * bills the given ones were made from, findTargetBills(entity, ids) those made from them, each as
 * that service answers (entity to bill ids).
 */
public class BusinessFlowDataToolKit {

    public Object findSourceBills(String entity, List<Object> ids) {
        return DispatchServiceHelper.invokeBizService("bos", "botp", "BFTrackerService", "findSourceBills", entity, ids);
    }

    public Object findTargetBills(String entity, List<Object> ids) {
        return DispatchServiceHelper.invokeBizService("bos", "botp", "BFTrackerService", "findTargetBills", entity, ids);
    }

    @Override
    public String toString() {
        // Gives the object's script name instead of the default class-based text.
        return "BusinessFlowDataService";
    }
}
