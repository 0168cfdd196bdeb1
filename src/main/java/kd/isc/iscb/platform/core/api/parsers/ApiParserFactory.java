/*
 * Maps a format name, ignoring case, to a parser; null or any other name throws IscBizException.
 */
package kd.isc.iscb.platform.core.api.parsers;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.util.except.IscBizException;

/** The parser of a format type: CURL (a curl command) or SWAGGER (an OpenAPI 3 document, first operation). */
public class ApiParserFactory {

    public static ApiParser getParser(String formatType) {
        if ("CURL".equalsIgnoreCase(formatType)) {
            return HttpItem::new;
        }
        if ("SWAGGER".equalsIgnoreCase(formatType)) {
            // A fresh SwaggerApiParser is made for each call, and a document without operations
            // makes get(0) throw.
            return text -> new SwaggerApiParser().parseMulti(text).get(0);
        }
        throw new IscBizException("不支持的格式类型：" + formatType);
    }
}
