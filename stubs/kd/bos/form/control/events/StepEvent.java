// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control.events;

import java.util.EventObject;

/** A wizard moved to another step. */
public class StepEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int value;

    public StepEvent(Object source, int value) {
        super(source);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
