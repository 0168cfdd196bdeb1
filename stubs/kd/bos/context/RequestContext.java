// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.context;

import kd.bos.host.Settings;
import kd.bos.lang.Lang;

/** The one user and tenant, from the runner's settings. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public Lang getLang() {
        return Lang.valueOf(Settings.get("lang", "zh_CN"));
    }

    public String getUserId() {
        return Settings.get("user.id", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getUserName() {
        return Settings.get("user.name", "administrator");
    }

    public String getTenantId() {
        return Settings.get("tenant.id", "isc");
    }

    public String getAccountId() {
        return Settings.get("account.id", "1");
    }

    public String getTraceId() {
        return "trace-" + Thread.currentThread().getId();
    }

    public String getClientFullContextPath() {
        return Settings.get("url", "http://localhost:8080/ierp/");
    }
}
