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

        /** The focused node as the platform gives it (its "id"), or null when none is focused. */
        public java.util.Map<String, Object> getFocusNode() {
            String id = getFocusNodeId();
            if (id == null) {
                return null;
            }
            java.util.Map<String, Object> node = new java.util.HashMap<>();
            node.put("id", id);
            return node;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void clickNode(String nodeId) {
        state.put("focus", nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, parentOf(nodeId), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(e);
        }
    }

    private final List<kd.bos.form.control.events.TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNode> added = new ArrayList<>();

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** The user expands a node: the listeners add its children. */
    public void expandNode(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentOf(nodeId), nodeId);
        for (kd.bos.form.control.events.TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    /** Child nodes added under their parents; the runner shows them as parent/id:text. */
    public void addNodes(List<TreeNode> nodes) {
        added.addAll(nodes);
        StringBuilder sb = new StringBuilder();
        for (TreeNode n : added) {
            sb.append(sb.length() == 0 ? "" : ", ").append(n.getParentid()).append('/').append(n.getId()).append(':').append(n.getText());
        }
        state.put("children", sb.toString());
    }

    /** The parent id of a node shown (a root's parent is ""), null for a node not shown. */
    private String parentOf(String nodeId) {
        for (List<TreeNode> nodes : java.util.Arrays.asList(roots, added)) {
            for (TreeNode n : nodes) {
                if (nodeId.equals(n.getId())) {
                    return n.getParentid() == null ? "" : n.getParentid();
                }
            }
        }
        return null;
    }

    public void showNode(String nodeId) {
        state.put("shown", nodeId);
    }

    public void deleteAllNodes() {
        added.clear();
        state.remove("children");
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
