// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Settings;

/** The platform's public parameters: here the runner's setting public.param.showstacktrace. */
public final class ParameterReader {

    private ParameterReader() {
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        Map<String, Object> params = new HashMap<>();
        params.put("showstacktrace", Boolean.parseBoolean(Settings.get("public.param.showstacktrace", "false")));
        return params;
    }
}
