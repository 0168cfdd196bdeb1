/*
 * Both methods read a stored log through EsLogUtil by its id. showPreView only displays it, as
 * pretty-printed JSON in a modal dialog. revert first checks the bill type against REVERTIBLE,
 * restores the related execution where that applies, then restores the log and refreshes the
 * calling view.
 */
package kd.isc.iscb.formplugin.log.es;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * The logs dumped to ES: shown as they were stored, and put back into the log database. Only the
 * logs of the entities listed here can go back; reverting an execution log also puts back the
 * execution it belongs to, when that was dumped too.
 */
public final class Util {

    /**
     * Bill types accepted by canBeReverted; revert refuses any other with a tip and changes
     * nothing.
     */
    private static final List<String> REVERTIBLE = Arrays.asList("isc_data_copy_exec_log", "isc_data_copy_execution",
            "isc_job_inst");

    private Util() {
    }

    public static boolean canBeReverted(String billtype) {
        return REVERTIBLE.contains(billtype);
    }

    /** Shows the stored log: its bill type, table, dump time and fields. */
    public static void showPreView(IFormView view, String billtype, long id) {
        JSONObject doc = EsLogUtil.getLog(id);
        Map<String, Object> params = new HashMap<>();
        // A log missing from the store still opens the dialog, with null content.
        params.put("content", doc == null ? null : Json.toString(doc, true));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_text_content_dialog");
        // The caption carries the bill type and id, for example "isc_job_inst 1001".
        p.setCaption(billtype + " " + id);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParams(params);
        view.showForm(p);
    }

    /** Puts the stored log back into the log database. */
    public static void revert(IFormView view, String billtype, long id) {
        if (!canBeReverted(billtype)) {
            view.showTipNotification(String.format(ResManager.loadKDString("%s类型的日志不支持还原。", "EsLogUtil_0",
                    "isc-iscb-platform-formplugin"), billtype));
            return;
        }
        if ("isc_data_copy_exec_log".equals(billtype)) {
            JSONObject doc = EsLogUtil.getLog(id);
            // The execution id is read from the stored document's data.fdata_copy_execution.
            Object execution = doc == null ? null : doc.getJSONObject("data").get("fdata_copy_execution");
            // The execution is restored only if it is itself in the store, and it is restored
            // before the log that refers to it.
            if (execution != null && EsLogUtil.getLog(execution) != null) {
                EsLogUtil.restore(execution);
            }
        }
        EsLogUtil.restore(id);
        view.showSuccessNotification(ResManager.loadKDString("还原成功。", "EsLogUtil_1", "isc-iscb-platform-formplugin"));
        // Refreshes the calling view so the restored log appears.
        view.invokeOperation("refresh");
    }
}
