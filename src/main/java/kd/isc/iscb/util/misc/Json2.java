/*
 * Gives Json.toString's pretty form: indented text with null map values written.
 */
package kd.isc.iscb.util.misc;

/**
 * Readable JSON for display: indented, with null values kept.
 */
public final class Json2 {

    private Json2() {
    }

    public static String toString(Object value) {
        return Json.toString(value, true);
    }
}
