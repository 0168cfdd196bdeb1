/*
 * Keeps the tenant's licence in a volatile field and rebuilds it on demand. refresh builds a new
 * TenantInfo and fills it from the licence service's group licence. assign then walks the system
 * connections in fid order, giving free places first and then licences, and writes each
 * connection's yes/no flag where it changed. It records the counts as one account with a TOTAL
 * group and the set of licensed connection ids. Only after all that is the TenantInfo published.
 * getTenant refreshes on first use.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The tenant's licence, kept in process. refresh() asks the platform's licence service for the
 * licence of the product's group and hands the licences out over the system connections
 * (t_isc_database_link, oldest first: free places first, then licences), writing each
 * connection's flicense_info ("yes" or "no"). Nothing is handed out while the licence is expired.
 * When the service gives no licence the tenant has none: see TenantInfo.
 */
public final class LicenseCache {

    /** The licence group of the product. */
    public static final String GROUP_NUMBER = "iscb";
    private static final Log LOG = LogFactory.getLog(LicenseCache.class);
    /**
     * Declared volatile so getTenant can read it without the lock that refresh holds.
     */
    private static volatile TenantInfo tenant;

    private LicenseCache() {
    }

    public static TenantInfo getTenant() {
        // The field is read once into a local so the null check and the return see the same
        // object.
        TenantInfo t = tenant;
        // Until the first refresh, concurrent callers may each call refresh. synchronized makes
        // those calls run one after another.
        return t != null ? t : refresh();
    }

    public static synchronized TenantInfo refresh() {
        RequestContext ctx = RequestContext.get();
        // Each refresh starts from a fresh TenantInfo, with no licence unless the service answers.
        TenantInfo t = new TenantInfo(ctx.getTenantId(), GROUP_NUMBER,
                ResManager.loadKDString("集成云", "LicenseCache_0", "isc-iscb-platform-core"));
        try {
            // A null answer or a RuntimeException from the service leaves the tenant without a
            // licence. The exception is only logged.
            Map<String, Object> licence = LicenseServiceHelper.getGroupLicense(GROUP_NUMBER, ctx.getTenantId(),
                    ctx.getAccountId());
            if (licence != null) {
                t.apply(licence);
            }
        } catch (RuntimeException e) {
            LOG.warn("The licence service gave no licence: " + e.getMessage());
        }
        // Assignment runs even without a licence, so every connection is then written "no".
        assign(t, ctx.getAccountId());
        // The new tenant is published only after assignment, so readers never see it half filled.
        tenant = t;
        return t;
    }

    private static void assign(TenantInfo t, String accountId) {
        // An expired licence hands out nothing, whatever counts the service gave.
        int free = t.isExpired() ? 0 : t.getFreeLicenseCount();
        int total = t.isExpired() ? 0 : t.getTotalLicenseCount();
        int links = 0;
        int freeUsed = 0;
        int licensed = 0;
        Set<Long> held = new HashSet<>();
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", false);
            List<List<Object>> changes = new ArrayList<>();
            for (DataRow row : DbUtil.executeList(cn, "select fid, flicense_info from t_isc_database_link order by fid",
                    Collections.emptyList(), Collections.<Integer>emptyList())) {
                long id = D.l(row.get("fid"));
                links++;
                boolean holds;
                // Example: with free 2 and total 3 over six connections, the first two take free
                // places, the next three take licences, and the sixth holds neither.
                if (freeUsed < free) {
                    freeUsed++;
                    holds = true;
                } else if (licensed < total) {
                    licensed++;
                    holds = true;
                } else {
                    holds = false;
                }
                if (holds) {
                    held.add(id);
                }
                String flag = holds ? "yes" : "no";
                // Only rows whose stored flag differs are queued for update.
                if (!flag.equals(D.s(row.get("flicense_info")))) {
                    changes.add(Arrays.<Object>asList(flag, id));
                }
            }
            // All changes go in one batch with explicit VARCHAR and BIGINT types.
            DbUtil.executeBatch(cn, "update t_isc_database_link set flicense_info = ? where fid = ?", changes,
                    Arrays.asList(Types.VARCHAR, Types.BIGINT));
            DbUtil.close(cn, true);
        } catch (RuntimeException e) {
            DbUtil.close(cn);
            LOG.warn("The system connections could not be counted for the licence.", e);
        }
        // The account id doubles as its name.
        AccountInfo account = new AccountInfo(accountId, accountId);
        account.addGroup(new GroupInfo(account, GroupCategory.TOTAL, links, licensed, freeUsed));
        t.addAccount(account);
        // The held set replaces the previous licensed connections.
        t.setLicensedLinks(held);
    }
}
