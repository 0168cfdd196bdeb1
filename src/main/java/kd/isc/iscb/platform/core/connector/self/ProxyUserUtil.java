/*
 * Builds a request context for the given user id through RequestContext.of, so that work can run
 * as that user.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;

/** Request contexts for running work under another user of the same tenant. */
public final class ProxyUserUtil {
    private ProxyUserUtil() {
    }

    public static RequestContext createRequestContext(RequestContext current, String userId) {
        return RequestContext.of(userId);
    }
}
