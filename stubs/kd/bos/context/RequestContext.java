// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.context;

import kd.bos.host.Settings;
import kd.bos.lang.Lang;

/** The one user and tenant, from the runner's settings. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private static final ThreadLocal<RequestContext> THREAD = ThreadLocal.withInitial(() -> CURRENT);
    private String userId;

    public static RequestContext get() {
        return THREAD.get();
    }

    /**
     * The same as get in this stub, because every thread starts with the shared context; the
     * platform creates a context when the thread has none.
     */
    public static RequestContext getOrCreate() {
        return THREAD.get();
    }

    /** A context of the same tenant for another user (the settings' user when null). */
    public static RequestContext of(String userId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        return ctx;
    }

    static void set(RequestContext ctx) {
        THREAD.set(ctx == null ? CURRENT : ctx);
    }

    public Lang getLang() {
        return Lang.valueOf(Settings.get("lang", "zh_CN"));
    }

    public String getUserId() {
        return userId != null ? userId : Settings.get("user.id", "1");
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
