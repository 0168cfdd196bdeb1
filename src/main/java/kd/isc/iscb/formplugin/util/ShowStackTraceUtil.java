/*
 * Turns an exception into the full text of its printed stack trace, and reads the app parameter
 * that decides whether such text may be shown. getErrorMsg itself never checks the parameter.
 */
package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * The error details shown to a user: the whole stack trace, unless the administrator has switched
 * stack traces off with the app parameter disable_stack_trace.
 */
public class ShowStackTraceUtil {

    public static String getErrorMsg(Throwable e) {
        StringWriter w = new StringWriter();
        // printStackTrace writes the cause chain too, into a StringWriter kept in memory.
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    public static boolean isShowStackTrace() {
        // Stack traces show unless D.x gives true for the parameter.
        return !D.x(AppParameterServiceHelper.getAppParam("disable_stack_trace"));
    }
}
