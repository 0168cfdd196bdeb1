/*
 * Turns a list of values into one byte array and hashes it with 128-bit MurmurHash3 (x64). bytes
 * builds the input: raw byte arrays, the UTF-8 text of anything else, and a zero byte between
 * values. murmur3 hashes that input with a given seed. mur keeps the first 64 bits of the seed-0
 * hash. The murN methods append the 32 hex digits of seeds 0, 1, … until N digits are reached.
 * Nothing is shared between calls, and the same input always gives the same output.
 */
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * MurmurHash3 (x64, 128 bit) of a list of values. Byte arrays are hashed as they are, other
 * values by their UTF-8 text, with a zero byte between values. The murN methods give N upper-case
 * hex digits, so equal input always gives the same text.
 */
public final class Hash {

    /**
     * Multipliers for the two 64-bit lanes; mixK1 and mixK2 apply them in opposite order, so
     * changing either value changes every hash ever stored.
     */
    private static final long C1 = 0x87c37b91114253d5L;
    private static final long C2 = 0x4cf5ad432745937fL;

    private Hash() {
    }

    /**
     * Equals the first 16 digits of mur16 for the same values read as a signed long, because both
     * come from h[0] of seed 0.
     */
    public static long mur(Object... values) {
        return murmur3(bytes(values), 0)[0];
    }

    public static String mur16(Object... values) {
        return hex(16, values);
    }

    public static String mur24(Object... values) {
        return hex(24, values);
    }

    public static String mur32(Object... values) {
        return hex(32, values);
    }

    public static String mur64(Object... values) {
        return hex(64, values);
    }

    /**
     * Each seed adds 32 digits, so mur16, mur24 and mur32 use seed 0 alone and mur64 uses seeds 0
     * and 1. The capacity of digits + 32 covers the last append without growing.
     */
    private static String hex(int digits, Object[] values) {
        byte[] data = bytes(values);
        StringBuilder sb = new StringBuilder(digits + 32);
        for (int seed = 0; sb.length() < digits; seed++) {
            long[] h = murmur3(data, seed);
            // %016X pads with leading zeros and prints negative longs by their two's-complement
            // bits, so every pass adds exactly 32 characters.
            sb.append(String.format("%016X%016X", h[0], h[1]));
        }
        return sb.substring(0, digits);
    }

    private static byte[] bytes(Object[] values) {
        // mur((Object[]) null) and mur() with no arguments both hash an empty array and so give
        // the same result.
        if (values == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            // The zero byte keeps ("ab", "c") apart from ("a", "bc"); without it both would hash
            // "abc".
            if (i > 0) {
                out.write(0);
            }
            Object v = values[i];
            // A null element goes through String.valueOf and is hashed as the four letters "null".
            byte[] b = v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * The body reads whole 16-byte blocks as two little-endian longs. The 0–15 leftover bytes fill
     * k1 (bytes 0–7) and k2 (bytes 8–14). The length and fmix finish the hash. The seed is taken
     * as an unsigned 32-bit value in both halves.
     */
    private static long[] murmur3(byte[] data, int seed) {
        long h1 = seed & 0xFFFFFFFFL;
        long h2 = h1;
        // For 37 bytes this gives 2 blocks (bytes 0–31) and a 5-byte tail.
        int blocks = data.length / 16;
        for (int i = 0; i < blocks; i++) {
            long k1 = getLong(data, i * 16);
            long k2 = getLong(data, i * 16 + 8);
            h1 ^= mixK1(k1);
            h1 = Long.rotateLeft(h1, 27) + h2;
            h1 = h1 * 5 + 0x52dce729;
            h2 ^= mixK2(k2);
            h2 = Long.rotateLeft(h2, 31) + h1;
            h2 = h2 * 5 + 0x38495ab5;
        }
        long k1 = 0;
        long k2 = 0;
        int tail = blocks * 16;
        // Tail byte i goes to bit i*8 of k1, or to bit (i-8)*8 of k2 when i is 8 or more; a 5-byte
        // tail fills only k1.
        for (int i = data.length - tail - 1; i >= 0; i--) {
            // The mask stops a negative byte from sign-extending over the higher bits.
            long b = data[tail + i] & 0xFFL;
            if (i >= 8) {
                k2 |= b << ((i - 8) * 8);
            } else {
                k1 |= b << (i * 8);
            }
        }
        // k2 is mixed only when more than 8 tail bytes exist, and k1 only when there is any tail
        // at all.
        if (data.length - tail > 8) {
            h2 ^= mixK2(k2);
        }
        if (data.length - tail > 0) {
            h1 ^= mixK1(k1);
        }
        // Needed to tell apart inputs that differ only in zero bytes: a single zero byte leaves k1
        // at 0, so only the length separates it from an empty array.
        h1 ^= data.length;
        h2 ^= data.length;
        h1 += h2;
        h2 += h1;
        h1 = fmix(h1);
        h2 = fmix(h2);
        h1 += h2;
        h2 += h1;
        return new long[] { h1, h2 };
    }

    /**
     * Little-endian: the byte at offset becomes the lowest 8 bits, so bytes 01 02 00 00 00 00 00
     * 00 read as 0x0201.
     */
    private static long getLong(byte[] data, int offset) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (data[offset + i] & 0xFFL);
        }
        return v;
    }

    private static long mixK1(long k1) {
        return Long.rotateLeft(k1 * C1, 31) * C2;
    }

    private static long mixK2(long k2) {
        return Long.rotateLeft(k2 * C2, 33) * C1;
    }

    /**
     * Final avalanche step; each of h1 and h2 passes through it once before they are added
     * together.
     */
    private static long fmix(long k) {
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }
}
