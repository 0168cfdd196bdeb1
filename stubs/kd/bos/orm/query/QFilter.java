// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/** A filter on a record's fields, evaluated on the records themselves; dotted names follow references. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String property, String cp, Object... values) {
        return new QFilter(property, cp, values.length == 1 ? values[0] : Arrays.asList(values));
    }

    private static final java.util.regex.Pattern CONDITION = java.util.regex.Pattern.compile(
            "\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|(?i:not like|like))\\s*('(?:[^']|'')*'|[-\\w.]+)\\s*");

    /** A filter written as text: conditions "field op value" (values quoted '...' or bare) joined by and. */
    public static QFilter of(String expression) {
        QFilter f = null;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("filter not understood: " + expression);
            }
            String v = m.group(3);
            Object value = v.startsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'")
                    : v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v;
            QFilter one = new QFilter(m.group(1), m.group(2), value);
            f = f == null ? one : f.and(one);
        }
        return f;
    }

    public QFilter and(QFilter f) {
        nest.add(new Object[]{"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        nest.add(new Object[]{"or", f});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matches(DynamicObject o, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject o) {
        boolean result = self(o);
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).test(o);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    /**
     * Conditions are evaluated here in Java, one loaded record at a time, through the record's
     * values. The platform's QFilter is not evaluated this way: it is turned into SQL and run by
     * the database. Comparison, case and null handling here therefore need not match the
     * platform's.
     */
    private boolean self(DynamicObject o) {
        if ("1".equals(property) && "=".equals(cp)) {
            return D.i(value) == 1;
        }
        int dot = property.indexOf('.');
        if (dot > 0 && o.get(property.substring(0, dot)) instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            QFilter rest = new QFilter(property.substring(dot + 1), cp, value);
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) o.get(property.substring(0, dot))) {
                if (rest.self(row)) {
                    return true;
                }
            }
            return false;
        }
        Object v = o.get(property);
        if (v == null && !o.values().containsKey(property)) {
            // Field names are not case-sensitive.
            for (String k : o.values().keySet()) {
                if (k.equalsIgnoreCase(property)) {
                    v = o.get(k);
                }
            }
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case ">":
                return compare(v, value) > 0;
            case "<":
                return compare(v, value) < 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<=":
                return compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && String.valueOf(v).matches(likePattern());
            case "not like":
                return v == null || !String.valueOf(v).matches(likePattern());
            case "ilike":
                return v != null && java.util.regex.Pattern.compile(likePattern(), java.util.regex.Pattern.CASE_INSENSITIVE
                        | java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.DOTALL).matcher(String.valueOf(v)).matches();
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    /** The value as a regular expression: % any run of characters, _ any one character. */
    private String likePattern() {
        return ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
    }

    private boolean in(Object v) {
        Collection<?> c = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        if (value != null && value.getClass().isArray() && !(value instanceof Object[])) {
            // An array of numbers (long[], int[]) holds the values too.
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                values.add(java.lang.reflect.Array.get(value, i));
            }
            c = values;
        }
        for (Object x : c) {
            if (eq(v, x)) {
                return true;
            }
        }
        return false;
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            return a != null && b != null && D.s(a).matches("-?[0-9.]+") && D.s(b).matches("-?[0-9.]+")
                    && new java.math.BigDecimal(D.s(a)).compareTo(new java.math.BigDecimal(D.s(b))) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return D.x(a) == D.x(b);
        }
        return Objects.equals(D.s(a), D.s(b));
    }

    /** Orders two field values: null first, then as numbers, dates or text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            return new java.math.BigDecimal(D.s(a)).compareTo(new java.math.BigDecimal(D.s(b)));
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            return D.t(a).compareTo(D.t(b));
        }
        return ((Comparable) D.s(a)).compareTo(D.s(b));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
