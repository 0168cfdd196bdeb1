/*
 * Connects a form and its embedded script editor control in both directions. Before data binding,
 * beforeBindData packs the show parameters and the subclass's size into one set_script_data
 * command for the control. When the control answers, customEvent passes the script to the subclass
 * through handleScript. Subclasses only supply the size and decide what to do with the script.
 * readResource is a separate helper for loading JSON maps from the class path.
 */
package kd.isc.iscb.formplugin.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.encoding.PseudoBase64;

/**
 * Base of the forms around a script editor control ("editor"): the form's custom params (script,
 * env, context_variables, editable) go to the control with the form's size; the script the control
 * returns (event return_script_data, {"script": encoded}) is handed to handleScript, decoded; the
 * reply of the script tool's editor, which carries its run data too, is handed over as it came.
 */
public abstract class AbstractScriptEditorFormPlugin extends AbstractFormPlugin {

    protected abstract int getHeight();

    protected abstract int getWidth();

    protected abstract void handleScript(String script);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A missing param is put as a null value rather than left out, so the command always has
        // all keys.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> data = new HashMap<>();
        data.put("cmd", "set_script_data");
        // A new random id is made on every bind, so two commands never share one.
        data.put("id", UUID.randomUUID().toString());
        data.put("script", params.get("script"));
        data.put("env", params.get("env"));
        data.put("context_variables", params.get("context_variables"));
        data.put("editable", params.get("editable"));
        data.put("height", getHeight());
        data.put("width", getWidth());
        ((CustomControl) getControl("editor")).setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("return_script_data".equals(e.getEventName())) {
            Object args = Json.toObject(e.getEventArgs());
            // Event args that are not a JSON object (a list, a scalar or null) leave data null,
            // and the else branch then gets a null script.
            Map<?, ?> data = args instanceof Map ? (Map<?, ?>) args : null;
            Object script = data != null ? data.get("script") : null;
            // Any one of these four keys is enough to take the branch that passes the reply on as
            // it came.
            if (data != null && (data.containsKey("download") || data.containsKey("pwd") || data.containsKey("links")
                    || data.containsKey("source"))) {
                // The script tool's editor sends its run data with the script (still encoded): the
                // password, the connections and the resources; that reply is handed over whole.
                handleScript(e.getEventArgs());
            } else {
                // A script that is not a string is turned into its text by String.valueOf before
                // decoding; a missing one is passed on as null.
                handleScript(PseudoBase64.decode(script == null ? null : String.valueOf(script)));
            }
        }
    }

    /** A JSON map resource of the class path (keywords, tips); the default when it is missing. */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> readResource(String path, Map<?, ?> defaultValue) {
        // try-with-resources closes the stream on every return path; getResourceAsStream gives
        // null for a path the class loader cannot find.
        try (InputStream in = AbstractScriptEditorFormPlugin.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return (Map<Object, Object>) defaultValue;
            }
            // The whole resource is read into memory as UTF-8 text before it is parsed.
            Object value = Json.toObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // JSON that is not an object also falls back, e.g. a resource holding [1,2] gives
            // defaultValue.
            return value instanceof Map ? (Map<Object, Object>) value : (Map<Object, Object>) defaultValue;
        } catch (IOException e) {
            // A read error gives the default too; this is the same map object the caller passed
            // in, not a copy.
            return (Map<Object, Object>) defaultValue;
        }
    }
}
