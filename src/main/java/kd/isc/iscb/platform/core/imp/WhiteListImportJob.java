/*
 * Decides, before a white-list entry is imported, whether to leave it out. Its local record is
 * looked up by primary key, and a local record in state NORMAL yields a localized reason for
 * omitting it. Every other entity, missing pk or other state gets the superclass's decision.
 */
package kd.isc.iscb.platform.core.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.license.IscWhiteListState;

/**
 * Imports a batch of white-list entries: an entry whose local copy is in licence state NORMAL is
 * left out (it needs no import), the others are imported like any resource.
 */
public class WhiteListImportJob extends FileResourceImportJob {

    public WhiteListImportJob(long ownerId, String title) {
        super(ownerId, title);
    }

    @Override
    protected String getOmittedReason(String operation, String entity, Object pk, String trace) {
        // The exists check comes first, so a pk with no local record never reaches loadSingle and
        // falls through to the inherited rule.
        if ("isc_white_list".equals(entity) && pk != null && QueryServiceHelper.exists(entity, pk)) {
            DynamicObject local = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (IscWhiteListState.NORMAL.name().equals(local.getString("state"))) {
                return ResManager.loadKDString("此白名单在当前环境中许可状态为正常，无需导入", "WhiteListImportJob_0",
                        "isc-iscb-platform-core");
            }
        }
        return super.getOmittedReason(operation, entity, pk, trace);
    }
}
