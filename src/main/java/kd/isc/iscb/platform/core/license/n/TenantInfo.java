/*
 * The tenant's licence as the licence service answered, plus how its connections use it. apply
 * copies the answer's fields, clamping negative counts to 0 and falling back to NO_LICENSE_EXPIRY
 * for an expiry it cannot read. LicenseCache then adds the account and the licensed connection
 * ids. isExpired, iscxEnabled and iscbEnabled compare the expiry with the clock on every call, so
 * a cached instance can turn expired without a refresh. The used and unused counts are summed from
 * the accounts' groups.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;

/**
 * The tenant's licence as the licence server gave it, and how its connections use it. A tenant the
 * server gave no licence has no licences (all counts 0), no enabled capability, and an expiry
 * that has long passed (NO_LICENSE_EXPIRY), so it counts as expired.
 */
public class TenantInfo {

    /** The expiry of a tenant without a licence. */
    public static final String NO_LICENSE_EXPIRY = "1970-01-01";

    private final String tenantId;
    private String groupNumber;
    private String groupName;
    private String calcType;
    private String fileType;
    private String region;
    private String licenseVersion;
    private int licenseMode;
    private int licenseMainVersion;
    private int totalLicenseCount;
    private int freeLicenseCount;
    private int resourceLicenseCount;
    /**
     * The default expiry is the no-licence value until apply sets another.
     */
    private String expiredDate = NO_LICENSE_EXPIRY;
    private boolean iscxEnabled;
    private boolean iscbEnabled;
    /**
     * Accounts are kept in the order they were added, one per id.
     */
    private final Map<String, AccountInfo> accounts = new LinkedHashMap<>();
    private final Set<Long> licensedLinks = new HashSet<>();

    public TenantInfo(String tenantId, String groupNumber, String groupName) {
        this.tenantId = tenantId;
        this.groupNumber = groupNumber;
        this.groupName = groupName;
    }

    /** Takes the fields of the licence server's answer; a field it leaves out keeps its value. */
    void apply(Map<String, Object> licence) {
        // getOrDefault keeps the current value only when the key is absent.
        groupNumber = D.s(licence.getOrDefault("groupNumber", groupNumber));
        groupName = D.s(licence.getOrDefault("groupName", groupName));
        // The remaining fields are taken from the answer whether or not it has the key.
        calcType = D.s(licence.get("calcType"));
        fileType = D.s(licence.get("fileType"));
        region = D.s(licence.get("region"));
        licenseVersion = D.s(licence.get("licenseVersion"));
        licenseMode = D.i(licence.get("licenseMode"));
        licenseMainVersion = D.i(licence.get("licenseMainVersion"));
        // Negative counts become 0.
        totalLicenseCount = Math.max(0, D.i(licence.get("totalCount")));
        freeLicenseCount = Math.max(0, D.i(licence.get("freeCount")));
        resourceLicenseCount = Math.max(0, D.i(licence.get("resourceCount")));
        String expiry = D.s(licence.get("expiredDate"));
        // An expiry for which getDateFormat gives null is replaced by NO_LICENSE_EXPIRY.
        expiredDate = expiry != null && D.getDateFormat(expiry) != null ? expiry : NO_LICENSE_EXPIRY;
        iscxEnabled = D.x(licence.get("iscxEnabled"));
        iscbEnabled = D.x(licence.get("iscbEnabled"));
    }

    void addAccount(AccountInfo account) {
        accounts.put(account.getAccountId(), account);
    }

    void setLicensedLinks(Set<Long> links) {
        // The set is cleared before the copy, so links from an earlier assignment do not remain.
        licensedLinks.clear();
        licensedLinks.addAll(links);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    /** The pricing mode. */
    public String getCalcType() {
        return calcType;
    }

    public String getFileType() {
        return fileType;
    }

    public String getRegion() {
        return region;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public int getLicenseMode() {
        return licenseMode;
    }

    public int getLicenseMainVersion() {
        return licenseMainVersion;
    }

    public int getTotalLicenseCount() {
        return totalLicenseCount;
    }

    public int getFreeLicenseCount() {
        return freeLicenseCount;
    }

    public int getUsedLicenseCount() {
        // Sums every group of every account. From LicenseCache that is one TOTAL group, so the
        // result is the number of connections given a licence, not counting free places.
        int used = 0;
        for (AccountInfo a : accounts.values()) {
            for (GroupInfo g : a.getGroups().values()) {
                used += g.getUsedLicenseCount();
            }
        }
        return used;
    }

    public int getUnusedLicenseCount() {
        // Never negative: a total of 5 with 7 used gives 0.
        return Math.max(0, totalLicenseCount - getUsedLicenseCount());
    }

    public int getResourceLicenseCount() {
        return resourceLicenseCount;
    }

    /** The expiry as the server wrote it, a date ("yyyy-MM-dd") or a time. */
    public String getExpiredDate() {
        return expiredDate;
    }

    /** Expired once the expiry has passed; a date-only expiry lasts to the end of that day. */
    public boolean isExpired() {
        String expiry = expiredDate;
        // A date with no time gets " 23:59:59" appended, so the licence holds through the last
        // second of that day.
        if ("yyyy-MM-dd".equals(D.getDateFormat(expiry))) {
            expiry += " 23:59:59";
        }
        // The comparison is against the current time on each call.
        return D.t(expiry).getTime() < System.currentTimeMillis();
    }

    public boolean iscxEnabled() {
        // Both capabilities need their flag from the answer and an unexpired licence.
        return iscxEnabled && !isExpired();
    }

    public boolean iscbEnabled() {
        return iscbEnabled && !isExpired();
    }

    public Map<String, AccountInfo> getAccounts() {
        // A read-only view over the live map.
        return Collections.unmodifiableMap(accounts);
    }

    /** Whether the system connection holds one of the tenant's licences or free places. */
    public boolean isLicensed(long linkId) {
        // Reflects the set passed to setLicensedLinks by the last assignment.
        return licensedLinks.contains(linkId);
    }
}
