// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.resource;

/** Texts come back as given, with their arguments formatted. */
public class ResManager {
    /**
     * resId and project are ignored here, unlike the platform, which looks the text up by resource
     * id in the user's language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
