// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.login.utils;

/** Login helpers of the platform. */
public final class LoginUtils {
    private LoginUtils() {
    }

    /** The salt of a user's password hash: the user's id. */
    public static String getCorrectUserIDSalt(String userId) {
        return userId;
    }
}
