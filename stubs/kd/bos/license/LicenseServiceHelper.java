// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.license;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * The platform's licence service, which asks the licence server. The stand-in's licence server
 * refuses every request: no group licence and no signed white list is ever given, so the
 * product's licence checks stay in force.
 */
public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** The licence of a licence group for a tenant and account. Always refused here. */
    public static Map<String, Object> getGroupLicense(String groupNumber, String tenantId, String accountId) {
        throw refused(groupNumber, tenantId);
    }

    /** The signed white list of a licence group for a tenant and account. Always refused here. */
    public static List<Map<String, Object>> getSignedWhiteList(String groupNumber, String tenantId, String accountId) {
        throw refused(groupNumber, tenantId);
    }

    /**
     * Verifies the licence key of a gray feature for this environment (its sign) and gives its
     * deadline. Always refused here.
     */
    public static java.util.Date verifyFeatureLicense(String featureNumber, String envSign, String licenseKey) {
        throw new KDBizException(String.format("The licence server refused the key of feature %s for this environment.",
                featureNumber));
    }

    /** Verifies the licence server's signature of a white-list entry. Always refused here. */
    public static boolean verifyWhiteListSign(String type, String pk, String hash, String sign) {
        throw new KDBizException(String.format("The licence server refused to verify the white-list signature of %s %s.",
                type, pk));
    }

    private static KDBizException refused(String groupNumber, String tenantId) {
        return new KDBizException(String.format("The licence server refused the request: tenant %s has no licence of group %s.",
                tenantId, groupNumber));
    }
}
