/*
 * Lets work without a result answer the tracer's invoke() call; a subclass that overrides invoke()
 * bypasses run().
 */
package kd.isc.iscb.util.trace;

/**
 * Work run inside a trace. Override run() for work without a result, or invoke() for work that
 * returns one; the tracer calls invoke(), which by default runs run() and returns null.
 */
public abstract class TraceTask {

    public void run() {
    }

    public Object invoke() {
        run();
        return null;
    }
}
