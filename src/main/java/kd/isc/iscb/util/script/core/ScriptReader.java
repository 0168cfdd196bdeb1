/*
 * Splits the source into lines once, then looks up lines by number from 1, giving null outside the
 * range.
 */
package kd.isc.iscb.util.script.core;

/**
 * The source text of a compiled script, read by lines (line numbers start at 1).
 */
public class ScriptReader {

    private final String[] lines;

    public ScriptReader(String source) {
        // "\r\n" is tried first, so it counts as one break; limit -1 keeps trailing empty lines,
        // so "a\n" gives two lines.
        this.lines = source.split("\r\n|\r|\n", -1);
    }

    public int lineCount() {
        return lines.length;
    }

    public String getLine(int line) {
        return line < 1 || line > lines.length ? null : lines[line - 1];
    }
}
