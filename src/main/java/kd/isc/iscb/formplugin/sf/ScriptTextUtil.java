/*
 * The two open methods differ only in the caption. Both pass the current script and the target
 * field name to the editor, with the caller's callback id. When the editor closes, the caller's
 * closedCallBack must pass the event to retryScriptFormCallBack, which writes the returned script
 * into the given field and refreshes it.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * Opens the script editor on a script field (a retry condition, a digest) and writes the edited
 * script back into that field when the editor returns it.
 */
public class ScriptTextUtil {
    /**
     * Form id of the editor opened for both kinds of script.
     */
    private static final String EDITOR = "isc_script_editor_new";

    public static void openRetryScriptForm(Object script, AbstractFormPlugin plugin, String field, String callback) {
        open(script, plugin, field, callback, ResManager.loadKDString("重试条件脚本", "ScriptTextUtil_0", "isc-iscb-platform-formplugin"));
    }

    public static void openDigestScriptForm(Object script, AbstractFormPlugin plugin, String field, String callback) {
        open(script, plugin, field, callback, ResManager.loadKDString("摘要脚本", "ScriptTextUtil_1", "isc-iscb-platform-formplugin"));
    }

    private static void open(Object script, AbstractFormPlugin plugin, String field, String callback, String caption) {
        Map<String, Object> params = new HashMap<>();
        // The same text goes as both script and remark, and the field name lets the editor tell
        // which field it edits.
        params.put("script", D.s(script));
        params.put("remark", D.s(script));
        params.put("field", field);
        // The callback id is the caller's, so the caller's closedCallBack must recognize it and
        // call retryScriptFormCallBack.
        FormOpener.showForm(plugin, EDITOR, caption, params, callback);
    }

    /** The editor gives the script as text, or as a map holding "script"; nothing given changes nothing. */
    public static void retryScriptFormCallBack(ClosedCallBackEvent evt, AbstractFormPlugin plugin, IDataModel model, String field) {
        Object data = evt.getReturnData();
        if (data instanceof Map) {
            // A map without "script" gives null, so the field is left as it was.
            data = ((Map<?, ?>) data).get("script");
        }
        if (data != null) {
            model.setValue(field, D.s(data));
            // The view is refreshed for this one field, so the new script shows at once.
            plugin.getView().updateView(field);
        }
    }
}
