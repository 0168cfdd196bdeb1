// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();

    /** What the tree keeps of the user's work: the focused node. */
    public class TreeState {
        public String getFocusNodeId() {
            return (String) state.get("focus");
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void clickNode(String nodeId) {
        state.put("focus", nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, null, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        state.remove("nodes");
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        state.put("nodes", roots.toString());
    }

    public void setMulti(boolean multi) {
    }

    public void setRootVisible(boolean visible) {
    }

    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        state.put("focus", node.getId());
    }

    public TreeState getTreeState() {
        return new TreeState();
    }
}
