// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache region shared by all sessions; in-process here. */
public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    public Object get(String key) {
        Long until = expiry.get(key);
        if (until != null && System.currentTimeMillis() > until) {
            remove(key);
        }
        return values.get(key);
    }

    /** Kept for the given seconds. */
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public void put(String key, Object value) {
        values.put(key, value);
        expiry.remove(key);
    }

    public void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }
}
