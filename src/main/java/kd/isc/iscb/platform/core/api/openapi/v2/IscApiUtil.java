/*
 * Fills the envelope keys of a published API's reply in place.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/** The reply of a published API by the API's open API version. */
public final class IscApiUtil {
    private IscApiUtil() {
    }

    /**
     * Version 2 replies as the platform's API result (success, errorCode, message beside "data");
     * an earlier version replies with the data alone.
     */
    public static void setOutputByVersion(Map<String, Object> output, DynamicObject api) {
        // Only an openapi_version equal to "2" changes the map. Then success, errorCode "0" and a
        // message key holding null are put in, and "data" is never touched here.
        if ("2".equals(D.s(api.get("openapi_version")))) {
            output.put("success", true);
            output.put("errorCode", "0");
            output.put("message", null);
        }
    }
}
