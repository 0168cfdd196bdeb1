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

import org.openjdk.nashorn.api.tree.BlockTree;
import org.openjdk.nashorn.api.tree.CaseTree;
import org.openjdk.nashorn.api.tree.CatchTree;
import org.openjdk.nashorn.api.tree.CompilationUnitTree;
import org.openjdk.nashorn.api.tree.Parser;
import org.openjdk.nashorn.api.tree.Tree;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.Debugger;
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
    /** The function a debugged script calls with the line of each statement it reaches. */
    private static final String HOOK = "__isc_debug_line__";
    private static volatile Debugger debugger;
    private final String source;
    private CompiledScript stepped;

    private Script(String source) {
        this.compiled = compileSource(source);
        this.program = new Program(source);
        this.source = source;
    }

    /** The debugger that stops scripts at their programs' breakpoints. */
    public static void setDebugger(Debugger d) {
        debugger = d;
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
            try {
                worker.stop();
            } catch (UnsupportedOperationException e) {
                // Runtimes from Java 20 on can't stop a thread: the script runs on in its daemon thread.
            }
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
        CompiledScript code = compiled;
        Debugger d = debugger;
        if (d != null && !program.getBreakpoints().isEmpty() && d.isOn() && stepped() != null) {
            code = stepped;
            bindings.put(HOOK, new Callable(HOOK) {
                @Override
                Object invoke(Object[] args) {
                    d.stop(program, ((Number) args[0]).intValue(), variables(bindings));
                    return null;
                }
            });
        }
        try {
            Object result = toJava(code.eval(context));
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

    /** The script's variables as plain values (functions left out). */
    private static Map<String, Object> variables(Bindings bindings) {
        Map<String, Object> vars = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : bindings.entrySet()) {
            Object v = toJava(e.getValue());
            if (!(v instanceof AbstractJSObject) && !(v instanceof ScriptObjectMirror && ((ScriptObjectMirror) v).isFunction())) {
                vars.put(e.getKey(), v);
            }
        }
        return vars;
    }

    /** The script compiled to call the hook before its statements; null when that can't be had. */
    private synchronized CompiledScript stepped() {
        if (stepped == null) {
            String text = instrument(source);
            try {
                stepped = text == null ? null : compileSource(text);
            } catch (IllegalArgumentException e) {
                stepped = null;
            }
        }
        return stepped;
    }

    /**
     * The source with a call of the hook, with the line number, before the first statement of each
     * line in a statement list (the script's, a block's, a function body's, a case's); lines stay
     * where they are. Null when the source doesn't parse.
     */
    static String instrument(String source) {
        Parser parser = Parser.create("--language=es6");
        String text = source;
        int shift = 0;
        CompilationUnitTree unit = parse(parser, text);
        if (unit == null) {
            // a script ending with a return statement runs as a function's body (see compileSource)
            text = "(function(){\n" + source + "\n}).call(this)";
            shift = 1;
            unit = parse(parser, text);
        }
        if (unit == null) {
            return null;
        }
        java.util.TreeMap<Long, Integer> at = new java.util.TreeMap<>();
        statements(unit.getSourceElements(), unit, text, shift, at);
        java.util.Set<Integer> lines = new java.util.HashSet<>();
        java.util.TreeMap<Long, Integer> first = new java.util.TreeMap<>();
        for (Map.Entry<Long, Integer> e : at.entrySet()) {
            if (lines.add(e.getValue())) {
                first.put(e.getKey(), e.getValue());
            }
        }
        StringBuilder sb = new StringBuilder(text);
        for (Map.Entry<Long, Integer> e : first.descendingMap().entrySet()) {
            sb.insert((int) (long) e.getKey(), HOOK + "(" + e.getValue() + ");");
        }
        return sb.toString();
    }

    private static CompilationUnitTree parse(Parser parser, String text) {
        boolean[] failed = {false};
        CompilationUnitTree unit = parser.parse("script", text, d -> failed[0] = true);
        return failed[0] ? null : unit;
    }

    private static void statements(List<? extends Tree> list, CompilationUnitTree unit, String text, int shift,
            Map<Long, Integer> at) {
        for (Tree t : list) {
            long pos = t.getStartPosition();
            int line = (int) unit.getLineMap().getLineNumber(pos) - shift;
            // a declaration of several variables gives a tree for each: only its start takes a call
            boolean start = t.getKind() != Tree.Kind.VARIABLE || text.startsWith("var", (int) pos)
                    || text.startsWith("let", (int) pos) || text.startsWith("const", (int) pos);
            if (line >= 1 && start) {
                at.put(pos, line);
            }
            walk(t, unit, text, shift, at);
        }
    }

    /** Goes into the statement lists (and function bodies) a tree holds. */
    private static void walk(Tree t, CompilationUnitTree unit, String text, int shift, Map<Long, Integer> at) {
        if (t == null) {
            return;
        }
        List<Tree> inner = new ArrayList<>();
        if (t instanceof BlockTree) {
            statements(((BlockTree) t).getStatements(), unit, text, shift, at);
        } else if (t instanceof org.openjdk.nashorn.api.tree.FunctionDeclarationTree) {
            inner.add(((org.openjdk.nashorn.api.tree.FunctionDeclarationTree) t).getBody());
        } else if (t instanceof org.openjdk.nashorn.api.tree.FunctionExpressionTree) {
            inner.add(((org.openjdk.nashorn.api.tree.FunctionExpressionTree) t).getBody());
        } else if (t instanceof org.openjdk.nashorn.api.tree.IfTree) {
            org.openjdk.nashorn.api.tree.IfTree i = (org.openjdk.nashorn.api.tree.IfTree) t;
            inner.add(i.getThenStatement());
            inner.add(i.getElseStatement());
        } else if (t instanceof org.openjdk.nashorn.api.tree.LoopTree) {
            inner.add(((org.openjdk.nashorn.api.tree.LoopTree) t).getStatement());
        } else if (t instanceof org.openjdk.nashorn.api.tree.TryTree) {
            org.openjdk.nashorn.api.tree.TryTree tt = (org.openjdk.nashorn.api.tree.TryTree) t;
            inner.add(tt.getBlock());
            for (CatchTree c : tt.getCatches()) {
                inner.add(c.getBlock());
            }
            inner.add(tt.getFinallyBlock());
        } else if (t instanceof org.openjdk.nashorn.api.tree.SwitchTree) {
            for (CaseTree c : ((org.openjdk.nashorn.api.tree.SwitchTree) t).getCases()) {
                statements(c.getStatements(), unit, text, shift, at);
            }
        } else if (t instanceof org.openjdk.nashorn.api.tree.LabeledStatementTree) {
            inner.add(((org.openjdk.nashorn.api.tree.LabeledStatementTree) t).getStatement());
        } else if (t instanceof org.openjdk.nashorn.api.tree.ExpressionStatementTree) {
            inner.add(((org.openjdk.nashorn.api.tree.ExpressionStatementTree) t).getExpression());
        } else if (t instanceof org.openjdk.nashorn.api.tree.VariableTree) {
            inner.add(((org.openjdk.nashorn.api.tree.VariableTree) t).getInitializer());
        } else if (t instanceof org.openjdk.nashorn.api.tree.ReturnTree) {
            inner.add(((org.openjdk.nashorn.api.tree.ReturnTree) t).getExpression());
        } else if (t instanceof org.openjdk.nashorn.api.tree.FunctionCallTree) {
            inner.add(((org.openjdk.nashorn.api.tree.FunctionCallTree) t).getFunctionSelect());
            inner.addAll(((org.openjdk.nashorn.api.tree.FunctionCallTree) t).getArguments());
        } else if (t instanceof org.openjdk.nashorn.api.tree.MemberSelectTree) {
            inner.add(((org.openjdk.nashorn.api.tree.MemberSelectTree) t).getExpression());
        } else if (t instanceof org.openjdk.nashorn.api.tree.ParenthesizedTree) {
            inner.add(((org.openjdk.nashorn.api.tree.ParenthesizedTree) t).getExpression());
        } else if (t instanceof org.openjdk.nashorn.api.tree.AssignmentTree) {
            inner.add(((org.openjdk.nashorn.api.tree.AssignmentTree) t).getExpression());
        }
        for (Tree i : inner) {
            walk(i, unit, text, shift, at);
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
