/*
 * Tests for production by reading isc.env.type again on each call, ignoring case, so changes made
 * at run time apply at once.
 */
package kd.isc.iscb.util.script.misc;

/**
 * What the running system is: a production environment is one started with the system property
 * isc.env.type=proc; anything else (development, test) is not.
 */
public final class SystemContext {

    private SystemContext() {
    }

    public static boolean isProcEnv() {
        return "proc".equalsIgnoreCase(System.getProperty("isc.env.type"));
    }
}
