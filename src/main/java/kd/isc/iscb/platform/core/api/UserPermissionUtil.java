/*
 * Guards an administrator-only action. It returns normally for a super user of the current request
 * context and otherwise throws a KDBizException with a localized message, which ends the action.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Checks that the current user may do what only administrators of the platform may do. */
public final class UserPermissionUtil {

    private UserPermissionUtil() {
    }

    public static void checkUserPermission() {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isSuperUser(userId)) {
            throw new KDBizException(ResManager.loadKDString("当前用户没有权限执行此操作，请联系管理员。",
                    "UserPermissionUtil_0", "isc-iscb-platform-core"));
        }
    }
}
