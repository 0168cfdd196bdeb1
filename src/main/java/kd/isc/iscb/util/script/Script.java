package kd.isc.iscb.util.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Program;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * A compiled script. Scripts are evaluated by the Nashorn script engine (JavaScript). The values of
 * the context map are the script's variables; an {@link Evaluator} or a {@link NativeFunction}
 * among them is called like a function; a {@link SysVariable} is read as the value it evaluates to
 * when the script starts. Script objects and arrays in the result become
 * LinkedHashMaps and ArrayLists, undefined becomes null. With a timeout set, the script runs on a
 * worker thread and is stopped when the time is up.
 */
public class Script {

    private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine("--language=es6");

    private final CompiledScript compiled;
    private final Program program;
    private long timeout;

    private Script(String source) {
        this.compiled = compileSource(source);
        this.program = new Program(source);
    }

    /**
     * A script may end with a return statement, as the product's scripts do; such a script runs
     * as the body of a function called at once, its variables still those of the context.
     */
    private static CompiledScript compileSource(String source) {
        try {
            return ((Compilable) ENGINE).compile(source);
        } catch (ScriptException e) {
            if (e.getMessage() != null && e.getMessage().contains("Invalid return statement")) {
                try {
                    return ((Compilable) ENGINE).compile("(function(){\n" + source + "\n}).call(this)");
                } catch (ScriptException e2) {
                    throw new IllegalArgumentException(e2.getMessage(), e2);
                }
            }
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Script compile(String source) {
        return new Script(source);
    }

    /**
     * A simple script is a single expression or a few statements; it compiles like any script.
     */
    public static Script compileSimpleScript(String source) {
        return new Script(source);
    }

    /**
     * JSON text to maps (keys in text order), lists and plain values; blank text gives null.
     */
    public static Object parseJson(String json) {
        return Json.toObject(json);
    }

    public Program getProgram() {
        return program;
    }

    /**
     * Milliseconds the evaluation may take; 0 or less: no limit.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Object eval() {
        return eval(null);
    }

    public Object eval(Map<String, Object> ctx) {
        return evaluate(ctx, false);
    }

    /**
     * Like eval; then the values the script left in the context's variables are put back into the
     * map (the values a flow's script node changes).
     */
    public Object evalAndUpdate(Map<String, Object> ctx) {
        return evaluate(ctx, true);
    }

    private Object evaluate(Map<String, Object> ctx, boolean update) {
        if (timeout <= 0) {
            return run(ctx, update);
        }
        FutureTask<Object> task = new FutureTask<>(() -> run(ctx, update));
        Thread worker = new Thread(task, "script-eval");
        worker.setDaemon(true);
        worker.start();
        try {
            return task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            stop(worker);
            throw new IllegalStateException("Script timed out after " + timeout + " ms.", e);
        } catch (InterruptedException e) {
            stop(worker);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Script interrupted.", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause.getMessage(), cause);
        }
    }

    @SuppressWarnings({"deprecation", "removal"})
    private static void stop(Thread worker) {
        worker.interrupt();
        try {
            worker.join(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (worker.isAlive()) {
            // A script in an endless loop never looks at its interrupt flag.
            worker.stop();
        }
    }

    private Object run(Map<String, Object> ctx, boolean update) {
        SimpleScriptContext context = new SimpleScriptContext();
        Bindings bindings = ENGINE.createBindings();
        if (ctx != null) {
            for (Map.Entry<String, Object> e : ctx.entrySet()) {
                bindings.put(e.getKey(), wrap(e.getValue(), context));
            }
        }
        context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        try {
            Object result = toJava(compiled.eval(context));
            if (update && ctx != null) {
                for (Map.Entry<String, Object> e : ctx.entrySet()) {
                    if (!(e.getValue() instanceof NativeFunction) && !(e.getValue() instanceof Evaluator)
                            && !(e.getValue() instanceof SysVariable)) {
                        e.setValue(toJava(bindings.get(e.getKey())));
                    }
                }
            }
            return result;
        } catch (ScriptException e) {
            Throwable cause = e.getCause();
            while (cause instanceof ScriptException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Object wrap(Object value, ScriptContext context) {
        if (value instanceof SysVariable) {
            return ((SysVariable) value).eval(context);
        }
        if (value instanceof NativeFunction) {
            NativeFunction fn = (NativeFunction) value;
            return new Callable(value) {
                @Override
                Object invoke(Object[] args) {
                    return fn.call(context, args);
                }
            };
        }
        if (value instanceof Evaluator) {
            Evaluator fn = (Evaluator) value;
            return new Callable(value) {
                @Override
                Object invoke(Object[] args) {
                    return fn.eval(context);
                }
            };
        }
        return value;
    }

    /**
     * Script objects to Java maps and lists, undefined to null, whole doubles to int or long; other
     * values as they are.
     */
    public static Object toJava(Object value) {
        if (value instanceof ScriptObjectMirror) {
            ScriptObjectMirror m = (ScriptObjectMirror) value;
            if (m.isFunction()) {
                return m;
            }
            if (m.isArray()) {
                List<Object> list = new ArrayList<>(m.size());
                for (int i = 0; i < m.size(); i++) {
                    list.add(toJava(m.getSlot(i)));
                }
                return list;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : m.keySet()) {
                map.put(key, toJava(m.get(key)));
            }
            return map;
        }
        if (ScriptObjectMirror.isUndefined(value)) {
            return null;
        }
        if (value instanceof Double) {
            // Script numbers are doubles; whole ones come back as whole numbers.
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) {
                long l = (long) d;
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
        }
        return value;
    }

    /** The map's values as toJava gives them (a script may have put script values into it). */
    public static void toJava(Map<String, Object> map) {
        if (map != null) {
            map.replaceAll((k, v) -> toJava(v));
        }
    }

    private abstract static class Callable extends AbstractJSObject {

        private final Object target;

        Callable(Object target) {
            this.target = target;
        }

        abstract Object invoke(Object[] args);

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        public Object call(Object thiz, Object... args) {
            Object[] plain = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                plain[i] = toJava(args[i]);
            }
            return invoke(plain);
        }

        @Override
        public String toString() {
            return String.valueOf(target);
        }
    }
}
