// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.host.Settings;

/**
 * Customer parameters: read from the runner's settings as GROUP.KEY. Application parameters: the
 * records of isc_app_param (key, value) in the platform's database.
 */
public class SystemParamServiceHelper {
    /**
     * The param argument is ignored and rows match by key alone; the platform reads the parameter
     * of the app that param names.
     */
    public static Object loadAppParameterFromCache(kd.bos.entity.param.AppParam param, String key) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.host.Store.query("isc_app_param",
                new kd.bos.orm.query.QFilter("key", "=", key));
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> out = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            String v = Settings.get(param.getGroupNumber() + "." + key, null);
            if (v != null) {
                out.put(key, v);
            }
        }
        return out;
    }
}
