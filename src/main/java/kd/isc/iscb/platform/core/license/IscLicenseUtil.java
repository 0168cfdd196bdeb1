/*
 * Decides whether a system connection or a resource is licensed. Both checks take the tenant from
 * LicenseCache and answer false once the licence is expired. A connection is licensed if its id is
 * in the set that LicenseCache's last refresh gave a licence or free place. A resource is licensed
 * if it appears within the first getResourceLicenseCount rows of t_isc_lic_resource, read in fid
 * order.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * Licence checks. A system connection is licensed when the tenant's licence is in force and the
 * connection holds one of its licences; a resource (scheme, flow, ...) has a resource licence
 * when the licence is in force and the resource is among the first getResourceLicenseCount()
 * rows of the resource licence list (t_isc_lic_resource).
 */
public final class IscLicenseUtil {

    private IscLicenseUtil() {
    }

    /** Asks the licence service again and hands the licences out anew. */
    public static void refreshCache() {
        // Anything that reads getTenant afterwards sees the new TenantInfo, whose connection
        // assignment was redone during the refresh.
        LicenseCache.refresh();
    }

    public static TenantInfo getTenantLicenseInfo() {
        return LicenseCache.getTenant();
    }

    public static boolean hasLicense(long dblinkId) {
        TenantInfo t = LicenseCache.getTenant();
        // Expiry is checked first, so a connection kept in the licensed set from the last refresh
        // still counts as unlicensed once the licence has run out.
        return !t.isExpired() && t.isLicensed(dblinkId);
    }

    public static boolean resHasLicense(DynamicObject resource) {
        // A null resource is unlicensed. Otherwise the entity name and primary key go to the
        // two-argument check.
        return resource != null
                && resHasLicense(resource.getDataEntityType().getName(), D.l(resource.getPkValue()));
    }

    public static boolean resHasLicense(String entity, long id) {
        TenantInfo t = LicenseCache.getTenant();
        int count = t.getResourceLicenseCount();
        // These cases return false without opening a connection.
        if (t.isExpired() || count <= 0 || entity == null) {
            return false;
        }
        Connection cn = TX.getConnection("ISCB", true);
        try {
            int i = 0;
            // Rows are read in fid order, and only the first count of them can grant a licence.
            for (DataRow row : DbUtil.executeList(cn, "select ftype, fresourceid from t_isc_lic_resource order by fid",
                    Collections.emptyList(), Collections.<Integer>emptyList())) {
                // Example: with count 2, the rows at positions 0 and 1 are compared, and reaching
                // the third row returns false.
                if (i++ >= count) {
                    return false;
                }
                String type = D.s(row.get("ftype"));
                // ftype may carry a suffix after its first dot, so "isc_service_flow.x" matches
                // the entity isc_service_flow. A null ftype never matches.
                int dot = type == null ? -1 : type.indexOf('.');
                if (entity.equals(dot < 0 ? type : type.substring(0, dot)) && D.l(row.get("fresourceid")) == id) {
                    return true;
                }
            }
            return false;
        } finally {
            // The connection is closed on every path, including the early returns inside the loop.
            DbUtil.close(cn);
        }
    }
}
