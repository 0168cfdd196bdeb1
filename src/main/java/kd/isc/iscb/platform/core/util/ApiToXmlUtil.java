/*
 * Maps data type names to localized display labels and answers two type checks, comparing type
 * names without regard to case. Labels come from ResManager under the keys ApiToXmlUtil_0 to
 * ApiToXmlUtil_6 of the isc-iscb-platform-core project, with the first argument as the default
 * text.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.resource.ResManager;

/** The data types of integration-object fields and flow variables as API documents show them. */
public final class ApiToXmlUtil {
    private ApiToXmlUtil() {
    }

    /** The shown name of a field's data type; a type with no name of its own is shown as it is. */
    public static String translateType(String dataType) {
        // Upper-casing lets "string", "String" and "STRING" share one case. A null type becomes ""
        // so the switch does not throw, and the default branch then returns null.
        String type = dataType == null ? "" : dataType.toUpperCase();
        switch (type) {
            case "STRING":
                return ResManager.loadKDString("文本", "ApiToXmlUtil_0", "isc-iscb-platform-core");
            case "INT":
            // INT and INTEGER share a label, as do DECIMAL with DOUBLE and DATE with DATETIME.
            case "INTEGER":
                return ResManager.loadKDString("整数", "ApiToXmlUtil_1", "isc-iscb-platform-core");
            case "LONG":
                return ResManager.loadKDString("长整数", "ApiToXmlUtil_2", "isc-iscb-platform-core");
            case "DECIMAL":
            case "DOUBLE":
                return ResManager.loadKDString("小数", "ApiToXmlUtil_3", "isc-iscb-platform-core");
            case "BOOLEAN":
                return ResManager.loadKDString("布尔", "ApiToXmlUtil_4", "isc-iscb-platform-core");
            case "DATE":
            case "DATETIME":
                return ResManager.loadKDString("日期", "ApiToXmlUtil_5", "isc-iscb-platform-core");
            case "ENTRIES":
                return ResManager.loadKDString("分录", "ApiToXmlUtil_6", "isc-iscb-platform-core");
            default:
                // Unknown types such as VARIANT come back exactly as passed, original case
                // included.
                return dataType;
        }
    }

    /** A field holding rows of another schema (ENTRIES). */
    public static boolean isEntries(String dataType) {
        // Calling equalsIgnoreCase on the literal makes a null type give false instead of
        // throwing.
        return "ENTRIES".equalsIgnoreCase(dataType);
    }

    /** A variable of the type that holds any value (VARIANT). */
    public static boolean isVariant(String type) {
        return "VARIANT".equalsIgnoreCase(type);
    }
}
