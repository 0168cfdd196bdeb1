/*
 * Holds the instance that callers read to see whether memory control is on; it can be swapped
 * atomically through REF. The default instance reads the system property once, when the class
 * loads.
 */
package kd.isc.iscb.util.misc.mem;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Switch for memory control. REF holds the instance in use; the system property
 * "isc.memory.control.enabled" set to false turns the default instance off.
 */
public class MemoryControl {

    /**
     * Only the text "false", in any letter case, turns it off; a missing or other value leaves it
     * on.
     */
    public static final AtomicReference<MemoryControl> REF = new AtomicReference<>(
            new MemoryControl(!"false".equalsIgnoreCase(System.getProperty("isc.memory.control.enabled"))));

    private final boolean enabled;

    public MemoryControl(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
