// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> listeners = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }

    /** A click on a node; a listener may cancel it. */
    public boolean clickNode(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, null, nodeId);
        for (TreeMenuClickListener l : new ArrayList<>(listeners)) {
            l.treeMenuClick(e);
        }
        state.put("clicked", nodeId + (e.isCancel() ? " (cancelled)" : ""));
        return !e.isCancel();
    }
}
