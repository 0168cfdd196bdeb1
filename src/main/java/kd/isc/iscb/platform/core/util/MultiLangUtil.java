/*
 * Picks the text of a multi-language value in the current request's language, falling back to
 * zh_CN.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

/** Multi-language texts: a map of language (zh_CN, en_US, ...) to text. */
public final class MultiLangUtil {

    private MultiLangUtil() {
    }

    /** The text in the user's language, else in zh_CN, else null; a plain value is its text. */
    public static String getMultiLangValue(Object value) {
        if (!(value instanceof Map)) {
            return D.s(value);
        }
        Map<?, ?> m = (Map<?, ?>) value;
        // The key is the name of the request's language, such as en_US.
        String text = D.s(m.get(RequestContext.get().getLang().name()));
        // Falls back to zh_CN only when the user's language gives null.
        return text != null ? text : D.s(m.get("zh_CN"));
    }
}
