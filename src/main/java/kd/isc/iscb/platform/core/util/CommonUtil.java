/*
 * Holds an emptiness test over several kinds of value, a name syntax check against one compiled
 * pattern, and a check that turns a failed OperationResult into an IscBizException carrying its
 * message.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.except.IscBizException;

/** Small checks used across the back end. */
public final class CommonUtil {
    /**
     * Must match the whole name: a letter or underscore first, then letters, digits or
     * underscores, with at least one character in all.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private CommonUtil() {
    }

    /** Null, an empty or blank text, an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Text of only spaces, such as "  ", counts as empty after trim.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other value, such as 0, Boolean.FALSE or an empty int[], is not empty; only object
        // arrays are tested for length.
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }

    /** A name that is not letters, digits and underscores, or that starts with a digit. */
    public static boolean isIllegalString(String name) {
        // A null name is not illegal, but "" and "1a" are, since the pattern needs a letter or
        // underscore first.
        return name != null && !NAME.matcher(name).matches();
    }

    /** Raises the operation's message when it did not succeed. */
    public static void check(OperationResult result) {
        // A null result passes without raising.
        if (result != null && !result.isSuccess()) {
            throw new IscBizException(result.getMessage());
        }
    }
}
