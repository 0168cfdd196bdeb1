// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.host.Settings;

/** Customer parameters: read from the runner's settings as GROUP.KEY. */
public class SystemParamServiceHelper {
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
