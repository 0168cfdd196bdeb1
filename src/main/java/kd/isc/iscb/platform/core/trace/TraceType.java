/*
 * Pairs each kind of record work with the Caller that TraceStack.run traces it under; NEW_DCE is
 * the only kind and belongs to Front.
 */
package kd.isc.iscb.platform.core.trace;

/** Kinds of traced work on a record, and who starts each. */
public enum TraceType {
    /** A new data copy execution, started from a form. */
    NEW_DCE(Caller.Front);

    private final Caller caller;

    TraceType(Caller caller) {
        this.caller = caller;
    }

    public Caller getCaller() {
        return caller;
    }
}
