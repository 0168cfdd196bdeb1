/*
 * Copy-on-write map: writers take the object's monitor and replace the whole content, and readers
 * read the volatile reference once.
 */
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map read without locks: every change makes a new copy of the content under a lock, and
 * readers see the copy current when they read. Meant for caches read often and changed seldom.
 */
public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {
    private volatile Map<K, V> content = new HashMap<>();

    @Override
    public V get(Object key) {
        return content.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return content.containsKey(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        // The live map is never changed in place, which is what lets get run without a lock; each
        // put costs a full copy.
        Map<K, V> copy = new HashMap<>(content);
        V old = copy.put(key, value);
        content = copy;
        return old;
    }

    @Override
    public synchronized V remove(Object key) {
        // A missing key returns without copying.
        if (!content.containsKey(key)) {
            return null;
        }
        Map<K, V> copy = new HashMap<>(content);
        V old = copy.remove(key);
        content = copy;
        return old;
    }

    @Override
    public synchronized void clear() {
        content = new HashMap<>();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // Iteration, size and the other AbstractMap methods go through this set, so they see the
        // map as it was when entrySet was called.
        return content.entrySet();
    }
}
