// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.instance;

import kd.bos.host.Settings;

/** This server instance of the platform: one instance running every app, named by the settings. */
public final class Instance {

    private Instance() {
    }

    public static String getAppIds() {
        return Settings.get("instance.app.ids", "iscb");
    }

    public static String getAppName() {
        return Settings.get("instance.app.name", "host");
    }

    public static String getClusterName() {
        return Settings.get("instance.cluster.name", "local");
    }

    public static String getConfigAppName() {
        return getAppName();
    }

    public static String getDeployedAppIds() {
        return getAppIds();
    }

    public static String getInnerAppIds() {
        return getAppIds();
    }

    public static String getInstanceId() {
        return getAppName() + "-" + ProcessHandle.current().pid();
    }
}
