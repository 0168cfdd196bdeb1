/*
 * Handles the view_result operation on the cleanup-record list. The selected row's id is used to
 * load its isc_clear_log_record entry, and that entry's remark_tag text is shown formatted in the
 * isc_log_cleanup_result modal form under data_json.
 */
package kd.isc.iscb.formplugin.log;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class CleanUpLogListPlugin extends AbstractListPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
       super.afterDoOperation(args);
       String key = args.getOperateKey();
        if ("view_result".equals(key)) {
            Object selectedId = FormOpener.getSelectedId(this, args);
            // Only remark and remark_tag are loaded, and the selected id is converted to long to
            // match the id filter.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_clear_log_record",
                    "remark,remark_tag", new QFilter[] { new QFilter("id", "=", D.l(selectedId)) });
            Map<String, Object> map = new HashMap<>(1);
            map.put("data_json", obj.getString("remark_tag"));
            FormOpener.showModalForm(this, "isc_log_cleanup_result", null, map, null);
        }
    }
}
