/*
 * Tests the script debugger. Breakpoints attached to a compiled Script's program pause evaluation,
 * and the test thread acts as the debugger: it polls ScriptDebugCache for the paused stop and
 * releases it through ScriptDebugSignal. stepThrough runs the script on another thread, records
 * the line of each stop, optionally evaluates an expression at the first stop, and finally adds
 * the script's result or error message. Debugging is switched on for each run and switched off
 * after each test.
 */
package kd.isc.iscb.platform.core.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.script.Script;

/** Scripts run while their user debugs stop at the breakpoint lines of their programs. */
class ScriptSteppingTest {

    @AfterEach
    void end() {
        // Debugging is switched off after every test, so the debug mode of one test never carries
        // into the next.
        ScriptDebugCache.disableDebug();
    }

    /** Runs the script in the background, resuming each stop; the lines it stopped at, then its result or error. */
    private static List<Object> stepThrough(String source, Map<String, Object> ctx, String exprAtFirstStop, int... lines)
            throws Exception {
        ScriptDebugCache.enableDebug(false);
        Script script = Script.compile(source);
        for (int line : lines) {
            script.getProgram().attachBreakpoint(line);
        }
        // Evaluation runs on another thread because it blocks at each breakpoint until it is
        // resumed.
        CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> script.evalAndUpdate(ctx));
        List<Object> stops = new ArrayList<>();
        // The 10-second limit ends the polling loop if the script never finishes, and the result
        // is then read with a one-second timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!run.isDone() && System.currentTimeMillis() < end) {
            Collection<Map<String, Object>> bps = ScriptDebugCache.getBreakpoints(0);
            if (bps != null && !bps.isEmpty()) {
                Map<String, Object> bp = bps.iterator().next();
                stops.add(bp.get("line"));
                if (exprAtFirstStop != null && stops.size() == 1) {
                    // The expression is evaluated in the paused script's scope, and its result is
                    // recorded right after the first stop's line.
                    ScriptDebugSignal.setExpr((String) bp.get("id"), exprAtFirstStop);
                    stops.add(ScriptDebugCache.getExprResult((String) bp.get("id"), exprAtFirstStop));
                }
                ScriptDebugSignal.resume((String) bp.get("id"));
                // Waiting until the stop's info is gone keeps the same pause from being counted
                // twice.
                while (ScriptDebugCache.getBreakpointInfo((String) bp.get("id")) != null) {
                    Thread.sleep(5);
                }
            }
            Thread.sleep(5);
        }
        try {
            stops.add(run.get(1, TimeUnit.SECONDS));
        } catch (java.util.concurrent.ExecutionException e) {
            // A script that ends with an error contributes the message of the cause wrapped by the
            // CompletableFuture.
            stops.add(e.getCause().getMessage());
        }
        return stops;
    }

    @Test
    void aLineInALoopStopsEachTimeAndAReturningScriptKeepsItsLines() throws Exception {
        String source = "var s = 0;\nfor (var i = 0; i < 3; i++) {\n  s += i;\n}\nreturn s;";
        assertEquals(List.of(3, 3, 3, 3), stepThrough(source, new HashMap<>(), null, 3));
    }

    @Test
    void aDeclarationOverTwoLinesStillRunsAndItsValuesAreSeenAtTheNextStop() throws Exception {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("x", 0);
        List<Object> stops = stepThrough("var a = 1,\n    b = 2;\nx = a + b;", ctx, "a + b", 3);
        assertEquals(List.of(3, "3", 3), stops);
        assertEquals(3, ctx.get("x"));
    }

    @Test
    void shutDownEndsThePausedScriptWithAnError() throws Exception {
        // The expression shut down, given at the first stop, ends the run, so the last entry is
        // the error message.
        List<Object> stops = stepThrough("var a = 1;\na = 2;", new HashMap<>(), "shut down", 1);
        assertEquals(1, stops.get(0));
        assertTrue(String.valueOf(stops.get(stops.size() - 1)).contains("调试者终止了执行。"), stops.toString());
    }
    @Test
    void linesRunThroughAreLoggedWithTheirVariablesUnlessTheUserIgnoresLogs() throws Exception {
        ScriptDebugCache.clearLogs();
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("x", 0);
        assertEquals(List.of(3, 2), stepThrough("x = 1;\nx = x + 1;\nreturn x;", ctx, null, 3));
        Collection<Map<String, Object>> logs = ScriptDebugCache.getDebugLogs(0);
        assertEquals(List.of(1, 2), logs.stream().map(l -> l.get("line")).collect(java.util.stream.Collectors.toList()));
        assertEquals("{\"x\":1}", logs.stream().skip(1).findFirst().get().get("data"));
        ScriptDebugCache.clearLogs();
        ScriptDebugCache.setLogsIgnored(true);
        // With logs ignored, the run still stops and returns, but nothing is logged.
        assertEquals(List.of(2, 2), stepThrough("var b = 2;\nreturn b;", new HashMap<>(), null, 2));
        assertTrue(ScriptDebugCache.getDebugLogs(0).isEmpty());
    }
}
