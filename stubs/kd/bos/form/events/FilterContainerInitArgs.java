// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

/** The filter panel being made: the fields it offers, which a plugin may hide. */
public class FilterContainerInitArgs {
    private final List<String> hidden = new ArrayList<>();
    private final kd.bos.form.control.events.FilterContainerInitEvent event;

    public FilterContainerInitArgs() {
        this(null);
    }

    public FilterContainerInitArgs(kd.bos.form.control.events.FilterContainerInitEvent event) {
        this.event = event;
    }

    public kd.bos.form.control.events.FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<String> getHiddenFields() {
        return hidden;
    }
}
