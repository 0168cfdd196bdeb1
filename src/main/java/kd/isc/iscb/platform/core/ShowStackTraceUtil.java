/*
 * Collects the text printStackTrace would write, causes included, into a string in memory.
 */
package kd.isc.iscb.platform.core;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The stack trace of an error as text, as the back end shows it. */
public final class ShowStackTraceUtil {

    private ShowStackTraceUtil() {
    }

    public static String getErrorMsg(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
