/*
 * validTestPassWord checks in a fixed order: configured at all, then in the encrypted form, then
 * input given, then hashes and compares. It returns a ValidResult and never throws: any exception
 * is logged and becomes check_failed. encode and the check share the private hash. The iterations
 * and hash length of a check come from the configured string, so values configured with other
 * settings still verify.
 */
package kd.isc.iscb.formplugin.safety;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Checks of passwords that guard tools such as script testing. The password is configured under a
 * name (for example ISC_TEST_PASSWORD) as a system property, or else an environment variable, and
 * only in encrypted form: "pbkdf2:ITERATIONS:SALT:HASH", salt and hash in Base64, the hash being
 * PBKDF2-HMAC-SHA256 of the password (encode(password) gives that form).
 */
public final class Util {

    private static final Log LOG = LogFactory.getLog(Util.class);
    private static final String PREFIX = "pbkdf2:";
    private static final int ITERATIONS = 120000;

    private Util() {
    }

    public static ValidResult validTestPassWord(String password, String configName) {
        try {
            // A system property set to a non-blank value wins; a missing or blank one falls back
            // to the environment variable of the same name.
            String configured = System.getProperty(configName);
            if (configured == null || configured.trim().isEmpty()) {
                configured = System.getenv(configName);
            }
            if (configured == null || configured.trim().isEmpty()) {
                return ValidResult.password_isnull;
            }
            // Exactly four parts are required: "pbkdf2", iterations, salt and hash. Base64 text
            // holds no colon, so the split is unambiguous.
            String[] parts = configured.trim().split(":");
            // A plain password in the configuration is reported before the input is looked at.
            if (!configured.trim().startsWith(PREFIX) || parts.length != 4) {
                return ValidResult.password_unencrypted;
            }
            if (password == null || password.isEmpty()) {
                return ValidResult.input_password_isnull;
            }
            // A bad iteration number or bad Base64 throws here, and ends as check_failed.
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // The key length comes from the stored hash: for example, a 32-byte hash asks for 256
            // bits, so hashes of any length compare correctly.
            byte[] actual = hash(password, salt, iterations, expected.length * 8);
            // MessageDigest.isEqual compares whole arrays, and a different length gives false.
            return MessageDigest.isEqual(expected, actual) ? ValidResult.match : ValidResult.mismatch;
        } catch (Exception e) {
            // Only the configuration name is logged, never the entered or configured password.
            LOG.warn("The password configured as " + configName + " could not be checked.", e);
            return ValidResult.check_failed;
        }
    }

    /** The encrypted form of a password, as it is to be configured. */
    public static String encode(String password) throws Exception {
        // A fresh 16-byte random salt per call, so encoding the same password twice gives two
        // different strings that both verify.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        // Gives "pbkdf2:120000:SALT:HASH", with a 256-bit hash, which is the form that
        // validTestPassWord splits.
        return PREFIX + ITERATIONS + ':' + b64.encodeToString(salt) + ':'
                + b64.encodeToString(hash(password, salt, ITERATIONS, 256));
    }

    private static byte[] hash(String password, byte[] salt, int iterations, int bits) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // clearPassword wipes the char copy held by the spec, whether hashing succeeded or
            // threw.
            spec.clearPassword();
        }
    }
}
