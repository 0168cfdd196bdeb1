/*
 * Validates text against a named type using a regular expression, BigDecimal parsing, fixed
 * boolean words, or strict SimpleDateFormat parsing.
 */
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Whether a text value can be read as a value of a data type of the integration objects:
 * int/long/integer/bigint (whole numbers), decimal/number/double/float/bigdecimal (numbers),
 * boolean (true/false/1/0), date (yyyy-MM-dd), datetime/timestamp (yyyy-MM-dd HH:mm:ss, or a date);
 * any other type (string, text, ...) takes any text.
 */
public final class DataTypeEqualsUtil {

    private DataTypeEqualsUtil() {
    }

    public static boolean isMatchType(String value, String dataType) {
        if (value == null || dataType == null) {
            // With no value or no type there is nothing to check, so the value is accepted.
            return true;
        }
        // Surrounding spaces in the value are ignored, and the type is matched trimmed and in
        // lower case.
        String v = value.trim();
        switch (dataType.trim().toLowerCase()) {
            case "int":
            case "integer":
            case "long":
            case "bigint":
                // Accepts an optional sign followed by digits: "+12" and "-7" match, while "1.0"
                // and "" do not. Only the form is checked, not whether the digits fit in a long.
                return v.matches("[-+]?\\d+");
            case "decimal":
            case "number":
            case "double":
            case "float":
            case "bigdecimal":
                try {
                    // BigDecimal accepts forms such as "1e3" and "-.5" but not "" or "1,000".
                    new BigDecimal(v);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "boolean":
                return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") || v.equals("1") || v.equals("0");
            case "date":
                return parses(v, "yyyy-MM-dd");
            case "datetime":
            case "timestamp":
                // A value with only a date part is also accepted for datetime.
                return parses(v, "yyyy-MM-dd HH:mm:ss") || parses(v, "yyyy-MM-dd");
            default:
                return true;
        }
    }

    private static boolean parses(String v, String pattern) {
        // A new format is made on each call, since SimpleDateFormat is not thread safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            // parse reads only a leading part of the text, so the reformatted length must equal
            // the input length. Trailing text, or a one-digit month that formats back with two
            // digits, makes the lengths differ and the value is rejected.
            return f.parse(v) != null && f.format(f.parse(v)).length() == v.length();
        } catch (ParseException e) {
            return false;
        }
    }
}
