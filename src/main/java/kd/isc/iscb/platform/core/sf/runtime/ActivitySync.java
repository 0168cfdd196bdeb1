/*
 * Reads a named attribute of a flow execution as a string through D.s, such as the state an
 * activity recorded.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;

/** Reads the state an execution of a node recorded ("state": complete, failed, ...). */
public final class ActivitySync {
    private ActivitySync() {
    }

    public static String getState(Execution execution, String key) {
        return D.s(execution.getAttribute(key));
    }
}
