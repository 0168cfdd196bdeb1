/*
 * Converts script text to Base64 of its UTF-8 bytes and back; decode undoes encode.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * How the script editor controls send text to the server: Base64 of the text's UTF-8 bytes, so
 * that any character of a script travels unchanged. A null or blank value stays as it is.
 */
public final class PseudoBase64 {
    private PseudoBase64() {
    }

    public static String encode(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return text;
        }
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks
        // inside the value.
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
