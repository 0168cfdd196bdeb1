/*
 * Reports that the job loader is on: isEnabled returns true on every call, and the private
 * constructor keeps the class from being instantiated.
 */
package kd.isc.iscb.platform.core.job;

/**
 * The loader that hands queued jobs to the job engine. The engine runs in this process and takes
 * every job submitted here, so the loader of this instance is always on.
 */
public final class JobLoader {

    private JobLoader() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
