// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

/** A list box: its items, the active one; the runner's "item KEY ID" clicks an item. */
public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        List<String> shown = new ArrayList<>();
        for (ListboxItem i : items) {
            shown.add(i.toString());
        }
        state.put("items", shown);
    }

    public void activeItem(String id) {
        state.put("active", id);
    }

    @Override
    public void itemClick(String itemKey, String operationKey) {
        activeItem(itemKey);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(new ListboxEvent(this, itemKey));
        }
    }
}
