// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /**
     * This stub lists every TabPage on the whole view, not only the pages inside this tab as the
     * platform does.
     */
    public java.util.List<kd.bos.form.control.Control> getItems() {
        java.util.List<kd.bos.form.control.Control> pages = new ArrayList<>();
        for (String k : ((kd.bos.host.FormView) view).controlKeys()) {
            if (view.getControl(k) instanceof TabPage) {
                pages.add(view.getControl(k));
            }
        }
        return pages;
    }

    public void activeTab(String tabKey) {
        state.put("active", tabKey);
    }

    public String getCurrentTab() {
        return (String) state.get("active");
    }

    /** The user selects a tab page. */
    public void select(String tabKey) {
        activeTab(tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
