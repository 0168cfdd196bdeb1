/*
 * Converts loosely typed values to text, numbers, booleans and timestamps. s is the base text
 * conversion. n builds on s for text and on pkValue for entity objects, and l, i and x build on n.
 * t handles the time types itself and hands text to parseTime, which reads compact digit forms by
 * length or the DATE_TIME pattern and builds the result in at. getDateFormat reads the same
 * pattern and lengths to report a text's layout. e unwraps reflection failures, and pkValue uses
 * it.
 */
package kd.isc.iscb.util.dt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Null-tolerant value conversions. Blank strings count as no value, so s gives null for them and
 * l, i, n and t treat them like null.
 */
public final class D {

    /**
     * Groups: 1 year, 2 date separator ('-' or '/'), reused by \2 so both separators must match, 3
     * month, 4 day, 5 the space or T before the time, 6 hour, 7 minute, 8 second, 9 fraction of
     * one to nine digits, 10 zone as Z or a signed hhmm offset with an optional colon; seconds
     * need minutes and a fraction needs seconds.
     */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})([-/])(\\d{1,2})\\2(\\d{1,2})"
                    + "(?:([ T])(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?"
                    + "(Z|[+-]\\d{2}:?\\d{2})?");

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private D() {
    }

    /**
     * The value as text, null for null or blank. A plain map (java.util) is given as its JSON
     * text, as the platform hands a map of a form's custom params (a JSON object); other maps
     * (a locale string) give their own text.
     */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        String s;
        if (value instanceof String) {
            s = (String) value;
        } else if (value instanceof BigDecimal) {
            s = ((BigDecimal) value).toPlainString();
        } else if (value instanceof java.sql.Date) {
            s = value.toString();
        } else if (value instanceof Date) {
            Date d = (Date) value;
            // A time with 0 ms prints without a fraction, while one with 250 ms gets .250;
            // SimpleDateFormat formats in the JVM's default time zone.
            String pattern = d.getTime() % 1000 == 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
            s = new SimpleDateFormat(pattern).format(d);
        } else if (value instanceof char[]) {
            s = new String((char[]) value);
        } else if (value instanceof Map && value.getClass().getName().startsWith("java.util.")) {
            s = Json.toString(value);
        } else {
            s = value.toString();
        }
        // The blank test uses the trimmed text, but non-blank text is returned untrimmed.
        return s.trim().isEmpty() ? null : s;
    }

    public static String s(Object value, String defaultValue) {
        String s = s(value);
        return s == null ? defaultValue : s;
    }

    public static long l(Object value) {
        // Non-BigDecimal numbers convert directly, so a Double 2.9 gives 2; everything else goes
        // through n, null or blank gives 0, and non-numeric text throws from the BigDecimal
        // constructor.
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return ((Number) value).longValue();
        }
        BigDecimal n = n(value);
        return n == null ? 0L : n.longValue();
    }

    public static int i(Object value) {
        // Same path as l, narrowed to int: a Long beyond the int range keeps only its low 32 bits.
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return ((Number) value).intValue();
        }
        BigDecimal n = n(value);
        return n == null ? 0 : n.intValue();
    }

    public static boolean x(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any nonzero number is true, such as 0.5.
            return n(value).signum() != 0;
        }
        String s = s(value);
        if (s == null) {
            return false;
        }
        s = s.trim();
        // Only true, yes and y in any case, and exactly 1, count as true; "0", "no" and any other
        // text give false rather than an error.
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s);
    }

    public static BigDecimal n(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            // valueOf goes through the double's shortest decimal text, so 0.1 becomes exactly 0.1,
            // not its binary expansion.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Calendar) {
            return BigDecimal.valueOf(((Calendar) value).getTimeInMillis());
        }
        if (value instanceof CharSequence || value instanceof Character) {
            String s = s(value);
            // Text is trimmed before parsing; non-numeric text throws NumberFormatException, not
            // IscBizException. A Character '7' gives 7.
            return s == null ? null : new BigDecimal(s.trim());
        }
        // Other objects are tried as entities through their primary key, converted recursively;
        // with no accessor or a null key the exception below is thrown.
        Object pk = pkValue(value);
        if (pk != null) {
            return n(pk);
        }
        throw new IscBizException("Cannot convert " + value.getClass().getName() + " to a number: " + value);
    }

    public static Timestamp t(Object value) {
        if (value == null) {
            return null;
        }
        // Tested before Date, its superclass, so the nanoseconds are kept.
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        if (value instanceof Calendar) {
            return new Timestamp(((Calendar) value).getTimeInMillis());
        }
        if (value instanceof LocalDateTime) {
            // Read in the JVM's default time zone; a LocalDate below becomes its midnight.
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof OffsetDateTime) {
            return Timestamp.from(((OffsetDateTime) value).toInstant());
        }
        String s = s(value);
        return s == null ? null : parseTime(s.trim());
    }

    /**
     * Gives the date pattern the text is written in, such as "yyyy-MM-dd" or
     * "yyyy-MM-dd HH:mm:ss", or null when the text is no date this class can read.
     */
    public static String getDateFormat(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // Lengths 8, 12, 14 and 17 match what parseTime reads; other lengths give null here,
        // although t reads such digits as epoch milliseconds.
        if (DIGITS.matcher(s).matches()) {
            switch (s.length()) {
            case 8:
                return "yyyyMMdd";
            case 12:
                return "yyyyMMddHHmm";
            case 14:
                return "yyyyMMddHHmmss";
            case 17:
                return "yyyyMMddHHmmssSSS";
            default:
                return null;
            }
        }
        Matcher m = DATE_TIME.matcher(s);
        if (!m.matches()) {
            return null;
        }
        String sep = m.group(2);
        StringBuilder sb = new StringBuilder("yyyy").append(sep).append("MM").append(sep).append("dd");
        if (m.group(5) != null) {
            // A T separator is quoted so SimpleDateFormat reads it as a literal.
            sb.append("T".equals(m.group(5)) ? "'T'" : " ").append("HH:mm");
            if (m.group(8) != null) {
                sb.append(":ss");
                if (m.group(9) != null) {
                    // A fraction of any length from one to nine digits is reported as .SSS.
                    sb.append(".SSS");
                }
            }
        }
        if (m.group(10) != null) {
            sb.append("XXX");
        }
        return sb.toString();
    }

    public static RuntimeException e(Throwable e) {
        Throwable t = e;
        // Nested wrappers are peeled to the real cause, so an InvocationTargetException around
        // another one around a runtime exception returns that runtime exception itself.
        while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        // Checked exceptions and Errors are wrapped, so the result can be thrown without a throws
        // clause.
        return new IscBizException(t);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // A new mutable list, unlike Arrays.asList alone, so callers can add and remove.
        return items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items));
    }

    private static Timestamp parseTime(String s) {
        if (DIGITS.matcher(s).matches()) {
            switch (s.length()) {
            case 8:
                return at(s.substring(0, 4), s.substring(4, 6), s.substring(6, 8), null, null, null, null, null);
            case 12:
                return at(s.substring(0, 4), s.substring(4, 6), s.substring(6, 8), s.substring(8, 10),
                        s.substring(10, 12), null, null, null);
            case 14:
            case 17:
                return at(s.substring(0, 4), s.substring(4, 6), s.substring(6, 8), s.substring(8, 10),
                        s.substring(10, 12), s.substring(12, 14), s.length() == 17 ? s.substring(14) : null, null);
            default:
                // Any other run of digits is epoch milliseconds.
                return new Timestamp(Long.parseLong(s));
            }
        }
        Matcher m = DATE_TIME.matcher(s);
        if (!m.matches()) {
            throw new IscBizException("Cannot convert to a time: " + s);
        }
        return at(m.group(1), m.group(3), m.group(4), m.group(6), m.group(7), m.group(8), m.group(9), m.group(10));
    }

    private static Timestamp at(String y, String mo, String d, String h, String mi, String sec, String fraction,
            String zone) {
        int nanos = 0;
        if (fraction != null) {
            // Right-padded to nine digits: 5 gives 500000000 and 123456 gives 123456000
            // nanoseconds.
            nanos = Integer.parseInt((fraction + "000000000").substring(0, 9));
        }
        try {
            LocalDateTime time = LocalDateTime.of(Integer.parseInt(y), Integer.parseInt(mo), Integer.parseInt(d),
                    h == null ? 0 : Integer.parseInt(h), mi == null ? 0 : Integer.parseInt(mi),
                    sec == null ? 0 : Integer.parseInt(sec), nanos);
            if (zone == null) {
                return Timestamp.valueOf(time);
            }
            // ZoneOffset.of needs the colon form, so +0800 becomes +08:00; Z and colon forms pass
            // through.
            String offset = "Z".equals(zone) || zone.contains(":") ? zone : zone.substring(0, 3) + ':' + zone.substring(3);
            return Timestamp.from(time.atOffset(ZoneOffset.of(offset)).toInstant());
        } catch (RuntimeException e) {
            // Out-of-range fields such as month 13 or hour 25 make LocalDateTime.of throw; that is
            // wrapped with the date part of the input.
            throw new IscBizException("Invalid time: " + y + '-' + mo + '-' + d, e);
        }
    }

    /**
     * Entity objects are converted through their primary key, read with a public getPkValue(); a list's selected row through getPrimaryKeyValue().
     */
    private static Object pkValue(Object value) {
        try {
            // getMethod sees only public methods, inherited ones included.
            Method m = value.getClass().getMethod("getPkValue");
            return m.invoke(value);
        } catch (NoSuchMethodException e) {
            // A selected row of a list stands for its record's primary key too.
            try {
                return value.getClass().getMethod("getPrimaryKeyValue").invoke(value);
            } catch (NoSuchMethodException e2) {
                // Neither accessor: null tells n there is no key, and n then throws its conversion
                // error.
                return null;
            } catch (ReflectiveOperationException e2) {
                throw e(e2);
            }
        } catch (ReflectiveOperationException e) {
            // Failures inside the accessor are unwrapped by e, so its own runtime exception
            // reaches the caller.
            throw e(e);
        }
    }
}
