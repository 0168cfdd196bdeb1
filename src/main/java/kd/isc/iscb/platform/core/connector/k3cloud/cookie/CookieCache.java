/*
 * Holds one session cookie per connection id in a static concurrent map shared by all threads. get
 * gives null until put has stored a cookie, and remove drops it so the connection logs in again.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/** The session cookies of K3Cloud connections, by connection id, kept until the connection changes. */
public final class CookieCache {
    private static final Map<Long, String> COOKIES = new ConcurrentHashMap<>();

    private CookieCache() {
    }

    public static String get(long linkId) {
        return COOKIES.get(linkId);
    }

    public static void put(long linkId, String cookie) {
        COOKIES.put(linkId, cookie);
    }

    /** Forgets the connection's session, so the next call logs in with its current settings. */
    public static void remove(DynamicObject link) {
        COOKIES.remove(D.l(link.getPkValue()));
    }
}
