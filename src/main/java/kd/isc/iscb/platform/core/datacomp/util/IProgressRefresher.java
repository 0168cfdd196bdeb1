package kd.isc.iscb.platform.core.datacomp.util;

/** Where a compensation reports how far it got. */
public interface IProgressRefresher {

    /** Rows to compensate, rows done well and rows failed so far. */
    void refresh(int total, int success, int failed);

    /** The run ended: state S (done), F (failed, with the error) or K (cancelled). */
    void finish(String state, String message);
}
