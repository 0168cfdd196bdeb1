/*
 * In-memory state shared by paused work and the debugger forms that poll it. Sessions decide
 * through isDebugging whether pause blocks. pause publishes a Breakpoint and waits on its latch,
 * while the forms read breakpoints and logs by change stamps and wake the work. RUNNING counts
 * tracked work that is not paused, so awaitSettled can tell when a debugged run has reached a
 * breakpoint or ended. Initialising the class installs the coordinator's debugger into Script.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

/**
 * Debug sessions of users, the work paused at breakpoints and the debug logs. A user enables
 * debugging (for his own work or everybody's); work run while a session is on stops at its
 * breakpoints (pause) until the user resumes it, and may log what it did. A user may end every
 * session; the others then see who did.
 */
public final class ScriptDebugCache {
    private static final long WAIT_MINUTES = 10;
    /**
     * Keyed by user name. A session ended by another user stays here, with its killer set, until
     * its own user disables debugging.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by a random id; an entry exists only while its work waits in pause.
     */
    private static final Map<String, Breakpoint> BREAKPOINTS = new ConcurrentHashMap<>();
    /**
     * A plain list guarded by synchronizing on itself; it grows until clearLogs.
     */
    private static final List<Map<String, Object>> LOGS = new ArrayList<>();
    /**
     * Change stamps start at 1, so a poller passing 0 gets the lists on its first call.
     */
    private static volatile long breakpointsChanged = 1;
    private static volatile long logsChanged = 1;
    /** Debugged work running between its breakpoints (started or resumed, not paused again nor ended). */
    private static final java.util.concurrent.atomic.AtomicInteger RUNNING = new java.util.concurrent.atomic.AtomicInteger();
    /** Inherited: the thread a debugged script is evaluated on (with a time limit) is counted with the work that started it. */
    private static final ThreadLocal<Boolean> TRACKED = new InheritableThreadLocal<>();

    private ScriptDebugCache() {
    }

    static {
        // Runs once when the class is initialised, so scripts get the debugger only after this
        // class has been used.
        kd.isc.iscb.util.script.Script.setDebugger(ScriptDebugCoordinator.DEBUGGER);
    }

    static final class Session {
        /**
         * Whether the work of every user, not only this session's user, stops at breakpoints.
         */
        boolean all;
        boolean logsIgnored;
        /**
         * The user who ended the session. Once it is set, the session no longer counts and
         * enableDebug refuses to turn it on again.
         */
        String killer;
    }

    static final class Breakpoint {
        final Map<String, Object> info = new LinkedHashMap<>();
        final Map<String, Object> vars;
        final CountDownLatch resumed = new CountDownLatch(1);
        final Map<String, String> results = new ConcurrentHashMap<>();
        final List<Integer> lines;
        /**
         * Makes wake act once per breakpoint, so RUNNING goes up once even when both resumeAll and
         * the finally in pause wake it.
         */
        final java.util.concurrent.atomic.AtomicBoolean woken = new java.util.concurrent.atomic.AtomicBoolean();
        boolean tracked;
        /**
         * Read by the paused thread after it wakes; when set, pause throws instead of returning.
         */
        volatile boolean killed;

        Breakpoint(Map<String, Object> vars, List<Integer> lines) {
            this.vars = vars;
            this.lines = lines;
        }
    }

    private static String user() {
        return RequestContext.get().getUserName();
    }

    /** Turns the current user's session on (or keeps it on); false once another user ended it. */
    public static boolean enableDebug(boolean all) {
        Session s = SESSIONS.get(user());
        if (s != null && s.killer != null) {
            return false;
        }
        // A new session starts with logs recorded and no killer.
        if (s == null) {
            s = new Session();
            SESSIONS.put(user(), s);
        }
        s.all = all;
        return true;
    }

    public static void disableDebug() {
        SESSIONS.remove(user());
        // Wakes only the breakpoints whose work ran as this user.
        resumeAll(user());
    }

    /** Ends every session; their users see the current user as the one who ended them. */
    public static void terminateAllDebug() {
        for (Session s : SESSIONS.values()) {
            s.killer = user();
        }
        resumeAll(null);
    }

    public static String getDebugKiller() {
        Session s = SESSIONS.get(user());
        return s == null ? null : s.killer;
    }

    /** The users debugging, separated by ", " (as the debuggers look for more than one). */
    public static String getDebugUser() {
        List<String> users = new ArrayList<>();
        for (Map.Entry<String, Session> e : SESSIONS.entrySet()) {
            if (e.getValue().killer == null) {
                users.add(e.getKey());
            }
        }
        return String.join(", ", users);
    }

    public static boolean isDebugEnabled() {
        Session s = SESSIONS.get(user());
        return s != null && s.killer == null;
    }

    /** Whether work of the current user stops at breakpoints: his own session or another's for all. */
    public static boolean isDebugging() {
        for (Map.Entry<String, Session> e : SESSIONS.entrySet()) {
            // Example: with a session of user A with all set and one of user B without it, work of
            // user C stops because of A's session.
            if (e.getValue().killer == null && (e.getKey().equals(user()) || e.getValue().all)) {
                return true;
            }
        }
        return false;
    }

    public static void setLogsIgnored(boolean ignored) {
        Session s = SESSIONS.get(user());
        if (s != null) {
            s.logsIgnored = ignored;
        }
    }

    public static void clearLogs() {
        synchronized (LOGS) {
            LOGS.clear();
        }
        logsChanged = stamp();
    }

    /** Records what debugged work did at a line (unless the user ignores logs). */
    public static void log(String program, String script, int line, Object data) {
        Session s = SESSIONS.get(user());
        // Without a session the log is still kept; only a session that ignores logs drops it.
        if (s != null && s.logsIgnored) {
            return;
        }
        Map<String, Object> log = entry(program, script, line);
        log.put("data", D.s(data));
        synchronized (LOGS) {
            LOGS.add(log);
        }
        logsChanged = stamp();
    }

    private static Map<String, Object> entry(String program, String script, int line) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("time", new java.sql.Timestamp(System.currentTimeMillis()));
        e.put("thread", Thread.currentThread().getName());
        e.put("script_short", script == null ? null : script.length() > 100 ? script.substring(0, 100) : script);
        e.put("script_long", script);
        e.put("line", line);
        e.put("program", program);
        e.put("username", user());
        e.put("host", "127.0.0.1");
        return e;
    }

    /**
     * Stops the calling work at a breakpoint until it is resumed, its session ends, or ten minutes
     * pass. The variables may be looked into by expressions meanwhile.
     */
    public static void pause(String program, String script, int line, Map<String, Object> vars) {
        Map<String, Object> meta = new java.util.HashMap<>();
        meta.put("type", "LifeScript");
        // The list holds only the current line, so work paused this way shows a single breakpoint
        // until the user attaches more.
        pause(program, script, line, vars, new ArrayList<>(java.util.Collections.singletonList(line)), meta);
    }

    /**
     * Like pause; lines are the breakpoint lines of the work (kept in the list: the user's attach
     * and detach change it for the work's next stops), meta tells the debuggers what is paused
     * ("type" ServiceFlow or LifeScript, a flow's "flow", "vars" and "properties").
     */
    public static void pause(String program, String script, int line, Map<String, Object> vars, List<Integer> lines,
            Map<String, Object> meta) {
        // Returns at once when no session stops this user's work.
        if (!isDebugging()) {
            return;
        }
        Breakpoint bp = new Breakpoint(vars, lines);
        String id = java.util.UUID.randomUUID().toString();
        bp.info.putAll(entry(program, script, line));
        bp.info.put("id", id);
        bp.info.put("meta", meta);
        bp.tracked = Boolean.TRUE.equals(TRACKED.get());
        BREAKPOINTS.put(id, bp);
        // The breakpoint is published and stamped before RUNNING drops, so once awaitSettled sees
        // the work settled, a poller can already find the breakpoint.
        breakpointsChanged = stamp();
        if (bp.tracked) {
            RUNNING.decrementAndGet();
        }
        try {
            // A timeout after ten minutes returns as a resume does; an interrupt keeps the
            // thread's interrupt flag and also goes on.
            bp.resumed.await(WAIT_MINUTES, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Waking here restores the RUNNING count after a timeout or interrupt as well; wake
            // does nothing if a user already woke it.
            wake(bp);
            BREAKPOINTS.remove(id);
            breakpointsChanged = stamp();
        }
        if (bp.killed) {
            throw new kd.isc.iscb.util.except.IscBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "调试者终止了执行。", "ScriptDebugCache_0", "isc-iscb-platform-core"));
        }
    }

    /** The paused breakpoints, or null when nothing changed since ts. */
    public static Collection<Map<String, Object>> getBreakpoints(long ts) {
        if (breakpointsChanged <= ts) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Breakpoint bp : BREAKPOINTS.values()) {
            // The info maps themselves are returned, not copies.
            list.add(bp.info);
        }
        return list;
    }

    /** The logs, or null when nothing changed since ts. */
    public static Collection<Map<String, Object>> getDebugLogs(long ts) {
        if (logsChanged <= ts) {
            return null;
        }
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    public static String getExprResult(String id, String expr) {
        Breakpoint bp = breakpoint(id);
        // Null until a result for this expression has been stored on the breakpoint.
        return bp == null ? null : bp.results.get(expr);
    }

    /** The script of a paused breakpoint by lines, and its breakpoint lines; null when it is not paused (any more). */
    public static Map<String, Object> getBreakpointInfo(String id) {
        Breakpoint bp = id == null ? null : BREAKPOINTS.get(id);
        if (bp == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.putAll(bp.info);
        // Splitting with -1 keeps trailing empty lines, so "a\nb\n" gives three lines and the
        // numbers stay aligned with the script.
        info.put("lines", java.util.Arrays.asList(D.s(bp.info.get("script_long"), "").split("\n", -1)));
        List<Map<String, Object>> lines = new ArrayList<>();
        // Locked on the list itself, the same lock the coordinator holds when it copies the edited
        // lines back into the program.
        synchronized (bp.lines) {
            for (Integer line : bp.lines) {
                Map<String, Object> m = new java.util.HashMap<>();
                m.put("line", line);
                m.put("is_current", line.equals(bp.info.get("line")));
                lines.add(m);
            }
        }
        info.put("breakpoints", lines);
        return info;
    }

    static Breakpoint breakpoint(String id) {
        return id == null ? null : BREAKPOINTS.get(id);
    }

    private static void resumeAll(String ofUser) {
        for (Breakpoint bp : BREAKPOINTS.values()) {
            // A null user wakes every paused breakpoint.
            if (ofUser == null || ofUser.equals(bp.info.get("username"))) {
                wake(bp);
            }
        }
    }

    /** Lets paused work go on; it counts as running again from now on. */
    static void wake(Breakpoint bp) {
        if (bp.woken.compareAndSet(false, true)) {
            if (bp.tracked) {
                RUNNING.incrementAndGet();
            }
            bp.resumed.countDown();
        }
    }

    /**
     * Debugged work in the background (a debugged flow run) is counted from its submission (begin
     * true, on the submitting thread) to its end (begin false, on its own thread); its pauses on
     * its own thread are counted off meanwhile.
     */
    public static void running(boolean begin) {
        if (begin) {
            RUNNING.incrementAndGet();
        } else {
            // Clears the flag on the finishing thread, so later work on the same thread is not
            // treated as tracked.
            TRACKED.remove();
            RUNNING.decrementAndGet();
        }
    }

    /**
     * The time of a change as the pollers compare it: a millisecond on, so that a poll that took its
     * time in the same millisecond, before the change, still sees it next time.
     */
    private static long stamp() {
        // Example: a change at ms 1000 is stamped 1001, so a poll that ran in ms 1000 and passes
        // ts 1000 still sees 1001 > 1000.
        return System.currentTimeMillis() + 1;
    }

    static boolean isTracked() {
        return Boolean.TRUE.equals(TRACKED.get());
    }

    /** Something of the paused work changed (an expression's result): pollers see the breakpoints anew. */
    static void touch() {
        breakpointsChanged = stamp();
    }

    /** The current thread runs debugged work counted by running(true). */
    public static void tracked() {
        TRACKED.set(Boolean.TRUE);
    }

    /** Waits until no debugged work runs between its breakpoints (all paused or ended); false after ms. */
    public static boolean awaitSettled(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 10 ms. A count at or below zero returns true at once, and the deadline is
        // checked only between polls.
        while (RUNNING.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
