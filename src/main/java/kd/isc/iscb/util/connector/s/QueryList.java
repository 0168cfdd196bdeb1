/*
 * Reads the result-size limit from a JVM system property on every call, so a change to the
 * property takes effect without a restart.
 */
package kd.isc.iscb.util.connector.s;

/** Limits of what a query may hand back at once. */
public final class QueryList {
    private static final int DEFAULT_MAX_SIZE = 64 * 1024 * 1024;

    private QueryList() {
    }

    /** The most bytes a result may hold: the JVM system property ISC_QUERY_MAX_SIZE, else 64 MB. */
    public static int getResultSetMaxSize() {
        String size = System.getProperty("ISC_QUERY_MAX_SIZE");
        try {
            return size == null ? DEFAULT_MAX_SIZE : Integer.parseInt(size.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_SIZE;
        }
    }
}
