// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;

/** A list plugin of a list with a tree of groups beside it. */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    /** The user clicked a group of the tree; the list then shows that group's records. */
    public void treeNodeClick(TreeNodeEvent e) {
    }

    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public ITreeModel getTreeModel() {
        return getTreeListView() == null ? null : getTreeListView().getTreeModel();
    }
}
