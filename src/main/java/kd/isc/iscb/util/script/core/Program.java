/*
 * Holds a compiled script's source, split into lines by ScriptReader, with its breakpoint lines
 * and a display name. attachBreakpoint checks the reader's text for a line before adding it, and
 * getBreakpoints hands out the same sorted set.
 */
package kd.isc.iscb.util.script.core;

import java.util.Set;
import java.util.TreeSet;

/**
 * The compiled program of a script: its source reader and the lines breakpoints are attached to.
 * A breakpoint can only be attached to a line that holds code (not blank, not only a comment).
 */
public class Program {

    private final ScriptReader reader;
    private final Set<Integer> breakpoints = new TreeSet<>();
    private String name = "script";

    public Program(String source) {
        this.reader = new ScriptReader(source);
    }

    public ScriptReader getScriptReader() {
        return reader;
    }

    public boolean attachBreakpoint(int line) {
        String text = reader.getLine(line);
        if (text == null) {
            return false;
        }
        String s = text.trim();
        // Only "//" marks a comment line here: "  // x" is refused, but "x = 1; // y" is accepted.
        if (s.isEmpty() || s.startsWith("//")) {
            return false;
        }
        // add returns false for a line that is already attached, so attaching the same line again
        // reports false.
        return breakpoints.add(line);
    }

    /**
     * Returns the set itself, not a copy.
     */
    public Set<Integer> getBreakpoints() {
        return breakpoints;
    }

    /** What the program is called where it stops (the work that runs it). */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
