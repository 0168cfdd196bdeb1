/*
 * Formats a date with a DateFormat supplied by the caller, locking on that format so threads
 * sharing one instance take turns.
 */
package kd.isc.iscb.platform.core.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Time formatting for display.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * The time as text in the given format, in that format's time zone; "" for a null time. The
     * format is used under its own lock, since a DateFormat is not thread safe.
     */
    public static String getInteTime(Date date, DateFormat format) {
        if (date == null) {
            return "";
        }
        // The lock is the format object itself, so only callers that pass the same instance wait
        // on each other.
        synchronized (format) {
            return format.format(date);
        }
    }
}
