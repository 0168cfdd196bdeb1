/*
 * Decides whether an event record may start a flow by turning the filter rows into one boolean
 * script and evaluating it. accepts works out each row's comparison in Java through holds and
 * writes the result as a literal true or false between that row's brackets. It joins the rows with
 * || or && and leaves bracket nesting and operator precedence to the script engine. holds
 * evaluates the row's column and value against the record and compares them with equal or order,
 * which compare numerically when either side is a Number and as text otherwise.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.LoggerLevelEnum;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The client filter of an event start node (client_filter_log_level, filter_entries): each row
 * compares a field of the event's record with an expression over the record (filter_value) or a
 * constant (filter_value_fixed); rows join by their link (AND/OR) within their brackets.
 */
final class EventFilter {
    private static final Log LOG = LogFactory.getLog(EventFilter.class);

    private EventFilter() {
    }

    @SuppressWarnings("unchecked")
    static boolean accepts(Map<String, Object> starter, Map<String, Object> record) {
        String level = D.s(starter.get("client_filter_log_level"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) starter.get("filter_entries");
        // A missing level, level DEFAULT, or no rows accepts every record; a level name that is
        // not an enum constant makes Enum.valueOf throw IllegalArgumentException.
        if (level == null || LoggerLevelEnum.valueOf(level) == LoggerLevelEnum.DEFAULT || rows == null || rows.isEmpty()) {
            return true;
        }
        StringBuilder expr = new StringBuilder();
        for (Map<String, Object> row : rows) {
            if (expr.length() > 0) {
                // The first row's link is never read; a later row joins with OR only when its link
                // says OR, and anything else joins with AND. Example: results true, false, true,
                // with "(" on the second row and ")" on the third and links OR then AND, give
                // "true || (false && true)", which is true.
                expr.append("OR".equalsIgnoreCase(D.s(row.get("filter_link"))) ? " || " : " && ");
            }
            expr.append(D.s(row.get("filter_left_bracket"), "")).append(holds(row, record))
                    .append(D.s(row.get("filter_right_bracket"), ""));
        }
        // The joined text is compiled on every call and evaluated with the record as its context.
        boolean accepted = D.x(Script.compileSimpleScript(expr.toString()).eval(record));
        // Drops are logged only at level ALL, and accepted records are never logged.
        if (!accepted && LoggerLevelEnum.valueOf(level) == LoggerLevelEnum.ALL) {
            LOG.info("The event filter dropped the record " + record);
        }
        return accepted;
    }

    private static boolean holds(Map<String, Object> row, Map<String, Object> record) {
        String column = D.s(row.get("filter_column"));
        // A row without a column compares null, so IS_NULL holds for it and IS_NOT_NULL does not.
        Object left = column == null ? null : Script.compileSimpleScript(column).eval(record);
        // The comparator defaults to "=" and is upper-cased, so "like" and "in" match their cases
        // below.
        String compare = D.s(row.get("filter_compare"), "=").toUpperCase();
        if ("IS_NULL".equals(compare)) {
            // An empty string counts as null in both null tests.
            return left == null || "".equals(left);
        } else if ("IS_NOT_NULL".equals(compare)) {
            return left != null && !"".equals(left);
        }
        String expr = D.s(row.get("filter_value"));
        // An expression in filter_value takes precedence; the fixed constant is used only when
        // there is no expression.
        Object right = expr != null ? Script.compileSimpleScript(expr).eval(record) : row.get("filter_value_fixed");
        switch (compare) {
            case "=":
                return equal(left, right);
            case "!=":
            case "<>":
                return !equal(left, right);
            case ">":
                return order(left, right) > 0;
            case ">=":
                return order(left, right) >= 0;
            case "<":
                return order(left, right) < 0;
            case "<=":
                return order(left, right) <= 0;
            case "LIKE":
                // A plain substring test with no wildcard handling, e.g. left "ABC123" contains
                // right "C12"; a null left never matches.
                return left != null && D.s(left).contains(D.s(right, ""));
            case "IN":
                // IN takes a collection value as it is, or splits its text on commas and trims
                // each part: left 5 against "3, 5,7" tries "3", "5", "7" and matches "5" through
                // the numeric branch of equal.
                for (Object v : right instanceof Collection ? (Collection<?>) right : java.util.Arrays.asList(D.s(right, "").split(","))) {
                    if (equal(left, v instanceof String ? ((String) v).trim() : v)) {
                        return true;
                    }
                }
                return false;
            default:
                // Any other comparator fails the whole filter rather than skipping the row.
                throw new IscBizException(String.format(ResManager.loadKDString("事件过滤不支持比较符%s。",
                        "EventFilter_0", "isc-iscb-platform-core"), compare));
        }
    }

    static boolean equal(Object a, Object b) {
        // With a Number on either side, both sides are compared through D.n with compareTo, and a
        // null on either side is never equal.
        if (a instanceof Number || b instanceof Number) {
            return a != null && b != null && D.n(a).compareTo(D.n(b)) == 0;
        }
        // Otherwise the D.s forms are compared, and two values whose D.s is null are equal.
        return D.s(a) == null ? D.s(b) == null : D.s(a).equals(D.s(b));
    }

    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            // Null sorts before any value and two nulls are equal, so ">" holds for any non-null
            // left when the right is null.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            return D.n(a).compareTo(D.n(b));
        }
        // Non-numeric values are ordered by String.compareTo, so as text "10" sorts before "9".
        return D.s(a).compareTo(D.s(b));
    }
}
