/*
 * Encrypts text to a Base64 string and back with AES in GCM mode, with the key derived from a
 * secret by SHA-256. encrypt can take an explicit secret or use the default one; decrypt always
 * uses the default one, so it reads only text encrypted under that secret. Each encryption draws a
 * fresh IV, which decrypt reads back from the front of the data.
 */
package kd.isc.iscb.util.misc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.iscb.util.except.IscBizException;

/**
 * AES-GCM text encryption. The key is the SHA-256 digest of the given secret; without one, the
 * secret comes from the system property "isc.cipher.key", else from the setting of that name. The
 * result is Base64 of a random 12-byte IV followed by the cipher text.
 */
public final class Cipher {

    private static final String DEFAULT_SECRET_PROPERTY = "isc.cipher.key";
    private static final int IV_LENGTH = 12;
    /**
     * Length of the authentication tag that doFinal appends to the cipher text and checks on
     * decryption.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Cipher() {
    }

    public static String encrypt(String text) {
        return encrypt(text, defaultSecret());
    }

    public static String encrypt(String text, String secret) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call makes the same text encrypt differently each time.
            RANDOM.nextBytes(iv);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv)
                    .put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IscBizException("Encryption failed.", e);
        }
    }

    public static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(text);
            // Data no longer than the IV holds no cipher text; this IscBizException is not among
            // the caught types, so it passes out unchanged.
            if (data.length <= IV_LENGTH) {
                throw new IscBizException("Encrypted text is too short.");
            }
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, key(defaultSecret()),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // Tampered data or a different key fails the tag check with a
            // GeneralSecurityException, and bad Base64 gives IllegalArgumentException; both become
            // "Decryption failed.".
            return new String(c.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IscBizException("Decryption failed.", e);
        }
    }

    private static SecretKeySpec key(String secret) throws GeneralSecurityException {
        if (secret == null) {
            throw new IscBizException("Encryption key is empty.");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        // The 32-byte digest makes an AES-256 key whatever the secret's length.
        return new SecretKeySpec(digest, "AES");
    }

    private static String defaultSecret() {
        // Java evaluates the fallback argument first, so the host setting is read even when the
        // system property is set; a null result makes key throw.
        return System.getProperty(DEFAULT_SECRET_PROPERTY, kd.bos.host.Settings.get(DEFAULT_SECRET_PROPERTY, null));
    }
}
