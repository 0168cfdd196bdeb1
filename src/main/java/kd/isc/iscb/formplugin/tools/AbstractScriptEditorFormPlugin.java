package kd.isc.iscb.formplugin.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.misc.Json;

/** Base of the script editor forms: what their editors read from resources. */
public abstract class AbstractScriptEditorFormPlugin extends AbstractFormPlugin {

    /** A JSON map resource of the class path (keywords, tips); the default when it is missing. */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> readResource(String path, Map<?, ?> defaultValue) {
        try (InputStream in = AbstractScriptEditorFormPlugin.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return (Map<Object, Object>) defaultValue;
            }
            Object value = Json.toObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return value instanceof Map ? (Map<Object, Object>) value : (Map<Object, Object>) defaultValue;
        } catch (IOException e) {
            return (Map<Object, Object>) defaultValue;
        }
    }
}
