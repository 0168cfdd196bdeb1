/*
 * Holds the call-log opener shared by the API bill and the API lists. It gathers API ids from an
 * operation's successful rows or from the open record, then opens the log entity filtered to those
 * ids.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.util.dt.D;

/** Shared steps of the API screens. */
public class ApiCommonUtil {

    /**
     * Opens the call log of the APIs the operation ran on: the list's successful rows, or the
     * record open on a bill.
     */
    public static void openLog(AbstractFormPlugin plugin, AfterDoOperationEventArgs args) {
        List<Object> ids = new ArrayList<>();
        if (args.getOperationResult() != null) {
            // A list operation supplies its selected rows here, so the model fallback below is not
            // reached.
            ids.addAll(args.getOperationResult().getSuccessPkIds());
        }
        // A bill operation with no successful rows falls back to the open record, and only when it
        // is saved (non-zero id).
        if (ids.isEmpty() && plugin.getModel() != null) {
            long id = D.l(plugin.getModel().getValue("id"));
            if (id != 0) {
                ids.add(id);
            }
        }
        // Log rows are matched through their api_id field against every collected id at once.
        QFilter filter = new QFilter("api_id", "in", ids);
        FormOpener.openBillList(plugin, WebApiDispatcher.LOG_ENTITY, Collections.singletonList(filter),
                ResManager.loadKDString("API调用日志", "ApiCommonUtil_0", "isc-iscb-platform-formplugin"));
    }
}
