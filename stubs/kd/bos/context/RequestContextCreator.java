// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.context;

public class RequestContextCreator {
    /** Makes the given context the current one of this thread. */
    public static void restoreForMQ(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}
