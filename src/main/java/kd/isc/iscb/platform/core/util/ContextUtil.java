/*
 * Wraps RequestContext for three needs: comparing an account and tenant with the current request,
 * reading a JVM system property, and making a new context for a user the current one.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;

/** The current request's context: account, tenant and the tenant's properties. */
public final class ContextUtil {

    private ContextUtil() {
    }

    /** Whether the account and tenant are those of the current request. */
    public static boolean isCurrentContext(String account, String tenant) {
        RequestContext ctx = RequestContext.get();
        // A null account or tenant gives false before any context value is compared.
        return account != null && tenant != null && account.equals(ctx.getAccountId())
                && tenant.equals(ctx.getTenantId());
    }

    /** A property of the tenant, set on this instance as a system property; null when unset. */
    public static String getTenantProperty(String key) {
        // Reads the JVM system property with that key.
        return System.getProperty(key);
    }

    /** A context of the current tenant for the given user, made the current one of this thread. */
    public static RequestContext restoreAndGetContext(RequestContext current, String userId) {
        // Builds the context with RequestContext.of for the user id and installs it through
        // restoreForMQ before returning it.
        RequestContext ctx = RequestContext.of(userId);
        kd.bos.context.RequestContextCreator.restoreForMQ(ctx);
        return ctx;
    }
}
