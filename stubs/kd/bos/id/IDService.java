// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.id;

import kd.bos.host.Store;

/** New ids, from the store's sequence. */
public final class IDService {
    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return Store.newId();
    }
}
