package kd.isc.iscb.platform.core.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Whether the current user may run an operation on a resource. A resource that no longer exists
 * refuses every operation; otherwise the one user of this platform holds every permission.
 */
public final class ResourceControl {
    private ResourceControl() {
    }

    /** Null when allowed, else the reason. */
    public static String checkOpPermission(String operation, DynamicObject resource) {
        if (resource == null) {
            return String.format(ResManager.loadKDString("资源不存在，不能执行操作：%s。", "ResourceControl_0",
                    "isc-iscb-platform-core"), operation);
        }
        return null;
    }
}
