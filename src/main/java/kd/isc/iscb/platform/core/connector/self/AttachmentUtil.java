package kd.isc.iscb.platform.core.connector.self;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The attachment fields of the platform's entities, kept once read. */
public final class AttachmentUtil {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private AttachmentUtil() {
    }

    /** Forgets the attachment fields read so far. */
    public static void resetCache() {
        CACHE.clear();
    }
}
