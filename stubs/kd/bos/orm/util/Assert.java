// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.orm.util;

import kd.bos.exception.KDBizException;

public final class Assert {
    private Assert() {
    }

    /** A null value stops with the message. */
    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new KDBizException(message);
        }
    }

    /** A false condition stops with the message. */
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new KDBizException(message);
        }
    }
}
