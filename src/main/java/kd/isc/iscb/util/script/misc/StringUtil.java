/*
 * String comparison that accepts nulls, and a throwable's printed stack trace as text.
 */
package kd.isc.iscb.util.script.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

/**
 * String helpers used around script execution.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal; a null and a string are not.
        return Objects.equals(a, b);
    }

    /**
     * The exception with its full stack trace, causes included.
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return null;
        }
        StringWriter out = new StringWriter();
        // Closing the PrintWriter flushes it into the StringWriter before the text is read.
        try (PrintWriter writer = new PrintWriter(out)) {
            e.printStackTrace(writer);
        }
        return out.toString();
    }
}
