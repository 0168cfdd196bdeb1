/*
 * After list operations, enable or disable is passed on to DblinkMessageUtil for each notice the
 * operation succeeded on.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.DblinkMessageUtil;

public class DblinkMessageListPlugin extends AbstractListPlugin{

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        // A null operation result is treated as having no successful ids.
        List<Object> successPkIds =  args.getOperationResult() == null ? Collections.emptyList() :  args.getOperationResult().getSuccessPkIds();
        // Success ids are checked against isc_link_notification, so only ids of existing notices
        // reach the util; the query runs for every operation key.
        DynamicObjectCollection notices = QueryServiceHelper.query("isc_link_notification", "id", new QFilter[] {new QFilter("id", "in", successPkIds)});
        if("enable".equals(operationKey)){
            for(DynamicObject  notice : notices){
                DblinkMessageUtil.enable( notice.getString("id"));
            }
        }else if("disable".equals(operationKey)){
            for(DynamicObject  notice : notices){
                DblinkMessageUtil.disable(notice.getString("id"));
            }
        }
    }

}
