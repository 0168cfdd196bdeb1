/*
 * Defines an abstract runnable task that must expose an id.
 */
package kd.isc.iscb.platform.core.task;

/** A short piece of background work with an id. */
public abstract class LightTask implements Runnable {

    public abstract String getId();
}
