// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    default void batchRemove(java.util.List<String> keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    /** A large value; the stand-in keeps it with the others. */
    default void putBigObject(String key, String value) {
        put(key, value);
    }

    default String getBigObject(String key) {
        return get(key);
    }

    default void removeBigObject(String key) {
        remove(key);
    }
}
