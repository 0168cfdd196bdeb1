/*
 * Ties a run id to its flow, the root data area of variable values and the root execution tree.
 * get and set are shortcuts into the root data area. suspended and closed are separate flags, both
 * false at the start, set by whatever drives the run.
 */
package kd.isc.iscb.util.flow.core;

/**
 * A running (or stopped) instance of a flow: its id, its flow, its variable values (root data
 * area), its executions, and whether it is suspended on a failure.
 */
public class FlowRuntime {
    private final long id;
    private final Flow flow;
    private final DataArea rootMemory;
    private final Execution rootExecution;
    private boolean suspended;
    private boolean closed;

    public FlowRuntime(long id, Flow flow, DataArea rootMemory, Execution rootExecution) {
        this.id = id;
        this.flow = flow;
        this.rootMemory = rootMemory;
        this.rootExecution = rootExecution;
    }

    public long getId() {
        return id;
    }

    public Flow getFlow() {
        return flow;
    }

    public DataArea getRootMemory() {
        return rootMemory;
    }

    public Execution getRootExecution() {
        return rootExecution;
    }

    /**
     * Same values as getRootMemory().getValues().
     */
    public Object get(String name) {
        return rootMemory.get(name);
    }

    public void set(String name, Object value) {
        rootMemory.set(name, value);
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /** Ended: completed or terminated. */
    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
