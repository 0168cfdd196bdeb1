/*
 * Decides per resource whether an import goes ahead. A null key or a resource absent locally is
 * imported. An INSERT over an existing record is refused. Any other operation defers to
 * ResourceControl with the local record, and a refusal gets the reference path appended.
 */
package kd.isc.iscb.platform.core.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether a resource of a file or package may be imported over what this platform holds. A
 * resource imported by "INSERT" (linked) is left out when a record of the same primary key exists
 * here already; one imported by "UPDATE" (cover) is left out when the local record is protected by
 * the tenant it came from (ResourceControl).
 */
public final class ImportController {

    public static final String INSERT = "INSERT";

    private ImportController() {
    }

    /** Null when the resource is imported, else why it is left out (with the path a dependent resource was reached by). */
    public static String checkImportResource(String operation, String entity, Object pk, String trace) {
        // A null primary key is treated as a new resource and imported.
        if (pk == null || !QueryServiceHelper.exists(entity, pk)) {
            return null;
        }
        String reason;
        if (INSERT.equals(operation)) {
            reason = ResManager.loadKDString("本地已存在此资源，以“关联”方式导入时不覆盖本地资源。", "ImportController_0",
                    "isc-iscb-platform-core");
        } else {
            DynamicObject local = BusinessDataServiceHelper.loadSingle(pk, entity);
            reason = ResourceControl.checkOpPermission(ResManager.loadKDString("导入", "ImportController_1",
                    "isc-iscb-platform-core"), local);
        }
        // The path is appended only to a refusal, and only when it is non-empty.
        if (reason != null && trace != null && !trace.isEmpty()) {
            reason = reason + String.format(ResManager.loadKDString("（引用路径：%s）", "ImportController_2",
                    "isc-iscb-platform-core"), trace);
        }
        return reason;
    }
}
