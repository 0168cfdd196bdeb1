/*
 * Holds memory limits read once from system properties when the class loads, with defaults of 64
 * MiB, 8 MiB, 256 MiB and 100,000 items. isCritical compares the memory the JVM can still use with
 * FREE_MEMORY_THREHOLD.
 */
package kd.isc.iscb.util.misc.mem;

/**
 * Memory limits for data held in memory. Each limit can be set with the system property of the
 * same name; sizes are in bytes.
 */
public final class MemoryUtil {

    /**
     * 64L << 20 is 67,108,864 bytes; a property that is not a number falls back to the default.
     */
    public static final long OBJECT_SIZE_THRESHOLD = Long.getLong("OBJECT_SIZE_THRESHOLD", 64L << 20);

    public static final long CRITICAL_OBJECT_SIZE_THRESHOLD = Long.getLong("CRITICAL_OBJECT_SIZE_THRESHOLD", 8L << 20);

    /**
     * The property name is spelled exactly like the field, FREE_MEMORY_THREHOLD.
     */
    public static final long FREE_MEMORY_THREHOLD = Long.getLong("FREE_MEMORY_THREHOLD", 256L << 20);

    public static final int LIST_SIZE_THRESHOLD = Integer.getInteger("LIST_SIZE_THRESHOLD", 100_000);

    private MemoryUtil() {
    }

    /**
     * True when the memory the JVM can still use, counting what it has not yet claimed from the
     * system, is below FREE_MEMORY_THREHOLD.
     */
    public static boolean isCritical() {
        Runtime rt = Runtime.getRuntime();
        // With a max of 1024 MiB, a total of 512 MiB and 100 MiB free, 412 MiB are in use, so 612
        // MiB remain and the result is false.
        long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        return available < FREE_MEMORY_THREHOLD;
    }
}
