/*
 * Runs compiled scripts against a plain map whose entries serve both as variables and as callable
 * Java objects, and pins what callers rely on: native function results flow back into the script,
 * script objects and arrays return as Java maps and lists, an Evaluator's exception reaches the
 * caller unwrapped, and a timeout set before eval stops an endless loop.
 */
package kd.isc.iscb.util.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.NativeFunction;

class ScriptTest {

    @Test
    void contextFunctionsAreCalledAndObjectsComeBackAsMaps() {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("n", 3);
        ctx.put("join", new NativeFunction() {
            public String name() {
                return "join";
            }

            public Object call(ScriptContext c, Object[] args) {
                return Arrays.toString(args);
            }
        });
        // The array a reaches join as its first argument and prints as [3, 6], so Arrays.toString
        // of both arguments gives [[3, 6], x]; the parentheses make the braces an object literal
        // rather than a block.
        Object r = Script.compile("var a = [n, n * 2]; ({text: join(a, 'x'), list: a, u: undefined})").eval(ctx);
        Map<?, ?> m = (Map<?, ?>) r;
        assertEquals("[[3, 6], x]", m.get("text"));
        assertEquals(List.of(3, 6), m.get("list"));
        // containsKey is checked as well as get, because get gives null whether or not the key is
        // there, so only containsKey shows that an undefined property is kept.
        assertTrue(m.containsKey("u") && m.get("u") == null);
    }

    @Test
    void evaluatorBoundAsFunctionThrowsItsError() {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("HttpGet", (Evaluator) c -> {
            throw new UnsupportedOperationException("HTTP funtion is forbidden.");
        });
        // The exception is expected as itself, not wrapped, and with its message unchanged.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> Script.compile("HttpGet('http://x')").eval(ctx));
        assertEquals("HTTP funtion is forbidden.", e.getMessage());
    }

    @Test
    void endlessLoopIsStoppedAtTheTimeout() {
        Script s = Script.compile("while (true) {}");
        s.setTimeout(300);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> s.eval(new HashMap<>()));
        assertTrue(e.getMessage().contains("timed out"));
    }
}
