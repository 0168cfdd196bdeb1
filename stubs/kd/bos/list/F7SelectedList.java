// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** The panel of a picker that shows the picked rows; removing one (or all) fires its listeners. */
public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> listeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        addF7SelectedListRemoveListener(listener);
    }

    /** Removes one picked row (its primary key), or all of them with null. */
    public void remove(Object param) {
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, param);
        for (F7SelectedListRemoveListener l : new ArrayList<>(listeners)) {
            l.RemoveClick(e);
        }
    }
}
