package kd.isc.iscb.platform.core.license;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The licence white list (isc_white_list): which resources are counted out of the licence. */
public final class IscWhiteListUtil {

    /** The resource types that are licensed one by one, and so can be white-listed. */
    private static final Set<String> BUILD_TYPES = new HashSet<>(Arrays.asList("isc_data_copy", "isc_service_flow",
            "isc_apic_script", "isc_apic_for_external_api", "isc_metadata_schema", "isc_apic_webapi", "iscx_resource"));

    private IscWhiteListUtil() {
    }

    public static boolean isBuildWhitelistType(String type) {
        return BUILD_TYPES.contains(type);
    }
}
