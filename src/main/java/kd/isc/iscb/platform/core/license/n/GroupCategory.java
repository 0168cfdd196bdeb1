/*
 * The categories that key an account's licence groups, each with a localized description.
 * LicenseCache builds only TOTAL groups.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.bos.dataentity.resource.ResManager;

/**
 * Licence group categories. TOTAL is one pool of licences for every connection; the others are
 * the pools of a licence that is split by the kind of system connected.
 */
public enum GroupCategory {
    TOTAL("全部连接", "GroupCategory_0"),
    BIZ_OTHER("其他业务系统", "GroupCategory_1");

    private final String desc;
    private final String resId;

    GroupCategory(String desc, String resId) {
        this.desc = desc;
        this.resId = resId;
    }

    public String getDesc() {
        // desc is the fallback text and resId the resource key, looked up again on each call.
        return ResManager.loadKDString(desc, resId, "isc-iscb-platform-core");
    }
}
