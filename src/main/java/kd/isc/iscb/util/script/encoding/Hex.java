/*
 * Validation of the text form of numbers, applied to the whole string.
 */
package kd.isc.iscb.util.script.encoding;

/** Checks on the text form of numbers. */
public final class Hex {

    private Hex() {
    }

    /** Whether the text is a whole decimal number: digits, with an optional leading minus. */
    public static boolean isNumber(String s) {
        if (s == null || s.isEmpty() || "-".equals(s)) {
            return false;
        }
        // Starts after a leading minus, so "-12" passes and "1-2" fails; Character.isDigit also
        // accepts non-ASCII Unicode digits.
        for (int i = s.charAt(0) == '-' ? 1 : 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
