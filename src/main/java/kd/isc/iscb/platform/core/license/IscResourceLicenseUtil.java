/*
 * Rewrites the license state of every row in t_isc_lic_resource. It first refreshes LicenseCache
 * so the granted count reflects the licence service's current answer. It then walks the rows in
 * fid order and updates each one inside a single connection.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The resource licences (isc_lic_resource): the licence service grants the tenant a number of
 * them, which go to the listed resources in list order. syncLicenseState asks the licence service
 * again and stores each row's state: NORMAL for a row within the granted number while the licence
 * is in force, otherwise NO_LICENSE.
 */
public final class IscResourceLicenseUtil {

    private IscResourceLicenseUtil() {
    }

    public static void syncLicenseState() {
        IscLicenseUtil.refreshCache();
        TenantInfo t = LicenseCache.getTenant();
        // When the licence is expired the count is 0, so every row becomes NO_LICENSE.
        int count = t.isExpired() ? 0 : t.getResourceLicenseCount();
        Connection cn = TX.getConnection("ISCB", false);
        try {
            int i = 0;
            for (DataRow row : DbUtil.executeList(cn, "select fid from t_isc_lic_resource order by fid",
                    Collections.emptyList(), Collections.emptyList())) {
                // Example: with count 3, the first three rows by fid get NORMAL and the rest
                // NO_LICENSE. Every row is updated, even one whose state is unchanged.
                DbUtil.executeUpdate(cn, "update t_isc_lic_resource set flicense_state = ? where fid = ?",
                        Arrays.asList(i++ < count ? "NORMAL" : "NO_LICENSE", D.l(row.get("fid"))), null);
            }
            DbUtil.close(cn, true);
        } catch (RuntimeException e) {
            DbUtil.close(cn);
            throw e;
        }
    }

    /** Drops the cached licence states, so that they are read anew. */
    public static void clearCache() {
        CacheableObjectManager.clearCache();
    }
}
