/*
 * Small text helpers that accept null instead of throwing. isEmpty counts blanks as empty. trim
 * cuts text to a length. Case changes use a fixed locale. join and split convert between
 * collections and separated text. getMessage and getCascadeMessage build readable error text from
 * an exception and its chain of causes, with getCascadeMessage calling getMessage for each link.
 */
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.isc.iscb.util.dt.D;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null and for text made of blanks only.
     */
    public static boolean isEmpty(String s) {
        // String.trim drops every character up to ' ', so "\t \n" counts as empty.
        return s == null || s.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * The value as text, cut to at most max characters. A value that is not a string is first
     * turned into text as D.s does.
     */
    public static String trim(Object value, int max) {
        String s = value instanceof String ? (String) value : D.s(value);
        // A null value stays null; trim("abcdef", 3) gives "abc".
        if (s == null || s.length() <= max) {
            return s;
        }
        // A negative max gives "" instead of an exception from substring.
        return s.substring(0, Math.max(max, 0));
    }

    public static String toLowerCase(String s) {
        // A fixed locale keeps results the same on every machine; under a Turkish default locale,
        // "I" would otherwise lower-case to a dotless i.
        return s == null ? null : s.toLowerCase(Locale.ENGLISH);
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }

    public static String join(Collection<?> items) {
        return join(items, ",");
    }

    /**
     * A null collection gives "". Null items are written as "null", so [a, null, b] gives
     * "a,null,b".
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Splits at every separator. Pieces are trimmed and empty pieces are left out, so null or
     * blank text gives an empty array.
     */
    public static String[] split(String s, char separator) {
        List<String> parts = new ArrayList<>();
        if (s != null) {
            int start = 0;
            // i runs one past the end so the last piece is handled: split(" a,,b ,", ',') gives
            // ["a", "b"].
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || s.charAt(i) == separator) {
                    String part = s.substring(start, i).trim();
                    if (!part.isEmpty()) {
                        parts.add(part);
                    }
                    start = i + 1;
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    /**
     * The exception's own message, or its class name when it has none.
     */
    public static String getMessage(Throwable e) {
        if (e == null) {
            return null;
        }
        String msg = e.getMessage();
        // A blank message counts as none.
        return isEmpty(msg) ? e.getClass().getName() : msg;
    }

    /**
     * Messages of the exception and of its causes, one per line. A message equal to the one
     * before it is written once.
     */
    public static String getCascadeMessage(Throwable e) {
        // A null exception gives "".
        StringBuilder sb = new StringBuilder();
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        String last = null;
        // The identity map stops the walk at an exception already seen, so a cause chain that
        // loops back on itself still ends; put returns null only the first time.
        for (Throwable t = e; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
            String msg = getMessage(t);
            // Skips a repeated message, and also a wrapper whose message is just its cause's
            // toString(), as new RuntimeException(cause) makes, so only the cause's message shows.
            // The && binds before the ||.
            if (msg.equals(last) || t.getCause() != null && msg.equals(t.getCause().toString())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(msg);
            last = msg;
        }
        return sb.toString();
    }
}
