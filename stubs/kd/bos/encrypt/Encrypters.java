// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The platform's reversible encoding of stored secrets: "{enc}" and the Base64 of the text. */
public class Encrypters {
    private static final String PREFIX = "{enc}";

    public static String encode(String text) {
        return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of an encoded value; a value not encoded here is given back as it is. */
    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
