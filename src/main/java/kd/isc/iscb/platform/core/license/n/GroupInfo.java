/*
 * Counts of one licence group's connections, as LicenseCache's assign tallied them. The
 * constructor fixes all counts. Used and without-licence counts are derived from them without
 * storing anything more.
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * One licence group of an account: its category, the licences its connections use, and its
 * connections counted by whether they hold a licence or a free place.
 */
public class GroupInfo {

    private final AccountInfo account;
    private final GroupCategory category;
    private final int connectionCount;
    private final int withLicenseConnectionCount;
    private final int freeConnectionCount;

    public GroupInfo(AccountInfo account, GroupCategory category, int connectionCount, int withLicenseConnectionCount,
            int freeConnectionCount) {
        this.account = account;
        this.category = category;
        this.connectionCount = connectionCount;
        this.withLicenseConnectionCount = withLicenseConnectionCount;
        this.freeConnectionCount = freeConnectionCount;
    }

    public AccountInfo getAccount() {
        return account;
    }

    public GroupCategory getCategory() {
        return category;
    }

    /** Licences used: one per connection that holds a licence. */
    public int getUsedLicenseCount() {
        // Connections on a free place are not counted here, nor in TenantInfo.getUsedLicenseCount,
        // which sums this value.
        return withLicenseConnectionCount;
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    public int getWithLicenseConnectionCount() {
        return withLicenseConnectionCount;
    }

    /** Connections that hold neither a licence nor a free place. */
    public int getWithoutLicenseConnectionCount() {
        // Example: 10 connections, 4 with a licence and 3 on a free place leave 3 without either.
        return connectionCount - withLicenseConnectionCount - freeConnectionCount;
    }

    public int getFreeConnectionCount() {
        return freeConnectionCount;
    }
}
