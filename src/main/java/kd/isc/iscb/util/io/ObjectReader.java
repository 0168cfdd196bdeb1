/*
 * Callers pull objects until read returns null, then close the reader.
 */
package kd.isc.iscb.util.io;

/**
 * Forward-only reader: read() gives the next object, or null once there are no more.
 */
public interface ObjectReader<T> extends AutoCloseable {

    T read();

    /**
     * Number of objects the reader delivers in total, or -1 when that is not known in advance.
     */
    default long getTotalCount() {
        return -1;
    }

    /**
     * Redeclared without throws, so try-with-resources needs no checked-exception handling.
     */
    @Override
    void close();
}
