/*
 * Immutable value object: the constructor fixes the trigger id once and the getter returns it
 * unchanged, without checking its value.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

/** A parsed data flow call node: the data flow trigger (iscx_data_flow_trigger) it calls. */
public class DataFlowInvokeApplication {
    private final long dataFlowTriggerId;

    public DataFlowInvokeApplication(long dataFlowTriggerId) {
        this.dataFlowTriggerId = dataFlowTriggerId;
    }

    public long getDataFlowTriggerId() {
        return dataFlowTriggerId;
    }
}
