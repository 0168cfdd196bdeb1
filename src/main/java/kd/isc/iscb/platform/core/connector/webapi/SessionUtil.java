/*
 * Runs a connection type's login script on every call and returns its result. The script sees a
 * new map holding the extensions, a copy of the config values, and a send function that hands the
 * request to WebApiDispatcher.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * The session of a web API system: its login script runs with the connection's settings as
 * "config", the type's extensions, and "send" to send HTTP requests; what it gives is the login
 * info (token, cookies, ...) that requests may use as variables.
 */
public class SessionUtil {

    public static Object getLoginInfo(DynamicObject cfg, String loginScript, Map<String, Object> extensions) {
        // A blank or missing script means no login, so null is returned without compiling
        // anything.
        if (loginScript == null || loginScript.trim().isEmpty()) {
            return null;
        }
        Map<String, Object> ctx = new LinkedHashMap<>();
        if (extensions != null) {
            ctx.putAll(extensions);
        }
        // Put after the extensions, so an extension named config or send is overwritten.
        ctx.put("config", new LinkedHashMap<>(cfg.values()));
        ctx.put("send", new NativeFunction() {
            @Override
            public String name() {
                return "send";
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object call(ScriptContext c, Object[] args) {
                // The first script argument is taken as the request map.
                return WebApiDispatcher.send((Map<String, Object>) args[0]);
            }
        });
        // The script is compiled again on each call.
        return Script.compile(loginScript).eval(ctx);
    }
}
