/*
 * Emptiness checks for collections, maps and object arrays that tolerate null, so callers need no
 * separate null test; a null argument always counts as empty.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks that treat null as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
