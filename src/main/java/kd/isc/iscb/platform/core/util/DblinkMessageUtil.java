/*
 * enable and disable both load the notice by its id, set "state" to the text "1" or "0", and save
 * it with SaveServiceHelper.update.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Connection notices (isc_link_notification): an enabled notice ("state" 1) is sent when its
 * system connection fails; a disabled one ("state" 0) is not, and only a disabled one may be
 * changed.
 */
public final class DblinkMessageUtil {

    private DblinkMessageUtil() {
    }

    public static void enable(String id) {
        setState(id, "1");
    }

    public static void disable(String id) {
        setState(id, "0");
    }

    private static void setState(String id, String state) {
        // The id arrives as text; a non-numeric id makes Long.valueOf throw NumberFormatException
        // before anything is loaded.
        DynamicObject notice = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_link_notification");
        if (notice == null) {
            // A missing notice raises IscBizException naming the id, and nothing is saved.
            throw new IscBizException(String.format(ResManager.loadKDString("连接通知（id=%s）不存在。",
                    "DblinkMessageUtil_0", "isc-iscb-platform-core"), id));
        }
        // The state is stored as text, not as a number.
        notice.set("state", state);
        SaveServiceHelper.update(notice);
    }
}
