/*
 * Hashes text with the JDK MessageDigest named by a Hash value and writes the bytes as lower-case
 * hex, two characters per byte.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.isc.iscb.util.script.encoding.Hash;

/** Digests of text, as lower-case hex. */
public final class Util {

    private Util() {
    }

    /** The digest of the text's UTF-8 bytes; null for null text. */
    public static String hash(String text, Hash hash) {
        if (text == null) {
            return null;
        }
        try {
            byte[] d = MessageDigest.getInstance(hash.getAlgorithm()).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and & 0xf
                // gives 10, which is 'a'; b & 0xf gives 11, which is 'b'.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes an unchecked IllegalStateException, with the original
            // exception as its cause.
            throw new IllegalStateException(e);
        }
    }
}
