/*
 * Keeps a stack of Frame objects for each thread; trace(...) pushes a frame before running a
 * TraceTask and pops it afterwards. getCurrentTraceId returns the innermost frame's id, so work
 * started inside another traced call inherits that id unless one is given. run uses a record-based
 * id from getTraceId when the record has a nonzero key. Frames never cross threads, so a task
 * handed to another thread starts with no current trace id.
 */
package kd.isc.iscb.platform.core.trace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Traces of work per thread. Each trace(...) call runs its task inside a frame that records the
 * caller and a trace id; nested calls join the trace id of the frame around them. While the app
 * parameter enable_trace is on, every frame's end is logged with its caller, trace id and time.
 */
public final class TraceStack {

    private static final Log LOG = LogFactory.getLog(TraceStack.class);
    /**
     * One ArrayDeque per thread, made on first use; it is never shared, so no locking is needed.
     */
    private static final ThreadLocal<Deque<Frame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TraceStack() {
    }

    private static final class Frame {
        final Caller caller;
        final String traceId;
        /**
         * Taken when the frame is built, just before the task runs; the logged time is measured
         * from here.
         */
        final long start = System.currentTimeMillis();

        Frame(Caller caller, String traceId) {
            this.caller = caller;
            this.traceId = traceId;
        }
    }

    public static boolean isTraceEnabled() {
        try {
            // This is read at every frame end. If the read fails, logging is off for that frame
            // and the traced call still succeeds.
            return D.x(AppParameterServiceHelper.getParameterFromCache("enable_trace"));
        } catch (RuntimeException e) {
            LOG.warn("The app parameter enable_trace could not be read.", e);
            return false;
        }
    }

    /** The trace id that work on the record with this id is traced under. */
    public static String getTraceId(long id) {
        // Gives sixteen lowercase hex digits, zero padded: id 255 gives 00000000000000ff. A
        // negative id is printed in two's complement, so -1 gives sixteen f characters.
        return String.format("%016x", id);
    }

    /** The trace id of the innermost frame of this thread, or null outside any trace. */
    public static String getCurrentTraceId() {
        Frame f = STACK.get().peek();
        return f == null ? null : f.traceId;
    }

    /** Runs the task in a new frame, under the current trace id or a new one; gives its result. */
    public static Object trace(Caller caller, TraceTask task) {
        String current = getCurrentTraceId();
        // A new id is a random UUID with its hyphens removed, which leaves 32 hex characters.
        return trace(caller, current != null ? current : UUID.randomUUID().toString().replace("-", ""), task);
    }

    /** Runs the task in a new frame under the given trace id; gives its result. */
    public static Object trace(Caller caller, String traceId, TraceTask task) {
        Deque<Frame> stack = STACK.get();
        Frame frame = new Frame(caller, traceId);
        // The push here and the pop in finally keep the stack balanced even when the task throws,
        // so the thread's next frame does not inherit a stale id.
        stack.push(frame);
        boolean ok = false;
        try {
            Object result = task.invoke();
            // Set only after invoke returns, so an exception or error logs "failed" while still
            // propagating to the caller.
            ok = true;
            return result;
        } finally {
            stack.pop();
            if (isTraceEnabled()) {
                // depth is the stack size after the pop: 0 for an outermost frame, 1 for a frame
                // nested once.
                LOG.info(String.format("trace %s caller=%s depth=%d %s in %d ms", traceId, caller, stack.size(),
                        ok ? "done" : "failed", System.currentTimeMillis() - frame.start));
            }
        }
    }

    /**
     * Runs the task in a new frame of the given kind of work on the record: under the record's
     * trace id when it has an id, else under the current or a new one.
     */
    public static Object run(TraceType type, kd.bos.dataentity.entity.DynamicObject target, TraceTask task) {
        // A null target counts as id 0, which takes the current or a new trace id instead of a
        // record id.
        long id = target == null ? 0 : D.l(target.getPkValue());
        return id == 0 ? trace(type.getCaller(), task) : trace(type.getCaller(), getTraceId(id), task);
    }
}
