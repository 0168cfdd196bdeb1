/*
 * One account of the tenant, holding at most one GroupInfo per GroupCategory. LicenseCache fills
 * it as it hands out licences.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.EnumMap;
import java.util.Map;

/**
 * One account of the tenant with its licence groups by category.
 */
public class AccountInfo {

    private final String accountId;
    private final String accountName;
    /**
     * The EnumMap keeps groups in category order and allows one per category.
     */
    private final Map<GroupCategory, GroupInfo> groups = new EnumMap<>(GroupCategory.class);

    public AccountInfo(String accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public Map<GroupCategory, GroupInfo> getGroups() {
        // This is the live map, not a copy, so callers can change it.
        return groups;
    }

    void addGroup(GroupInfo group) {
        // A second group with the same category replaces the first.
        groups.put(group.getCategory(), group);
    }
}
