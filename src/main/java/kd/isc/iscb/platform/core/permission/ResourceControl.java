/*
 * Gives a reason string rather than a boolean, so callers show a refusal as it is and treat null
 * as allowed. A missing resource and a protected resource from another tenant are the only
 * refusals. The protect level goes through cast, so its text matches in any case, and the
 * comparison uses the current request's tenant id.
 */
package kd.isc.iscb.platform.core.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;

/**
 * Whether the current user may run an operation on a resource. A resource that no longer exists
 * refuses every operation; a resource protected by the tenant it came from (protect_level
 * PROTECTED, source_tenant another tenant) refuses changes here; otherwise the one user of this
 * platform holds every permission.
 */
public final class ResourceControl {
    public static final String DEFAULT = "DEFAULT";
    public static final String PROTECTED = "PROTECTED";

    private ResourceControl() {
    }

    /** Null when allowed, else the reason. */
    public static String checkOpPermission(String operation, DynamicObject resource) {
        // A null resource is refused before any property is read, with a localized message that
        // names the operation.
        if (resource == null) {
            return String.format(ResManager.loadKDString("资源不存在，不能执行操作：%s。", "ResourceControl_0",
                    "isc-iscb-platform-core"), operation);
        }
        // The property check lets records of entities without protect_level through instead of
        // failing on the get; cast also matches "protected".
        if (resource.containsProperty("protect_level") && PROTECTED.equals(cast(resource.get("protect_level")))) {
            String source = D.s(resource.get("source_tenant"));
            String tenant = RequestContext.get().getTenantId();
            // A protected resource with no source tenant, or one from the current tenant, falls
            // through and is allowed.
            if (source != null && !source.equals(tenant)) {
                return String.format(ResManager.loadKDString("该资源来自租户%1$s且受保护，当前租户%2$s不能执行操作：%3$s。",
                        "ResourceControl_1", "isc-iscb-platform-core"), source, tenant, operation);
            }
        }
        return null;
    }

    /** The known protect level of a value; anything else (null, unknown text) is DEFAULT. */
    public static String cast(Object level) {
        return PROTECTED.equalsIgnoreCase(D.s(level)) ? PROTECTED : DEFAULT;
    }
}
