/*
 * Checks a whole text against the qualified-name form, part by part.
 */
package kd.isc.iscb.util.script.feature.tool.string;

/** Whether a text is a qualified name: identifiers joined by dots, as "order.lines". */
public final class IsQname {
    private IsQname() {
    }

    public static boolean valid(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Limit -1 keeps empty parts, so "order.", ".order" and "a..b" all fail the empty-part
        // check.
        for (String part : text.split("\\.", -1)) {
            // A part that is only "$" is refused, while "$a" is accepted.
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)) || part.charAt(0) == '$' && part.length() == 1) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
