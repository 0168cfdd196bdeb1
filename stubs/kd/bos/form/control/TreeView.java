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

    public void clickNode(String node) {
        String nodeId = idOf(node);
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
    public void expandNode(String node) {
        String nodeId = idOf(node);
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
        TreeNode n = find(nodeId, null);
        return n == null ? null : n.getParentid() == null ? "" : n.getParentid();
    }

    /** A node the user names by its id or, when no node shown has that id, by its text. */
    private String idOf(String node) {
        if (find(node, null) != null) {
            return node;
        }
        TreeNode n = find(null, node);
        return n == null ? node : n.getId();
    }

    private TreeNode find(String id, String text) {
        java.util.Deque<TreeNode> todo = new java.util.ArrayDeque<>(roots);
        todo.addAll(added);
        while (!todo.isEmpty()) {
            TreeNode n = todo.poll();
            if (id != null ? id.equals(n.getId()) : text.equals(n.getText())) {
                return n;
            }
            if (n.getChildren() != null) {
                todo.addAll(n.getChildren());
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

    /**
     * Empty in this stub, so the multi-select setting is dropped; the platform's tree view applies
     * it to the client tree.
     */
    public void setMulti(boolean multi) {
    }

    /**
     * Also empty here, so root visibility is not recorded, while the platform applies it on the
     * client.
     */
    public void setRootVisible(boolean visible) {
    }

    /**
     * Does nothing in this stub, where only expandNode runs the query listeners; the platform
     * expands the node on the client.
     */
    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        state.put("focus", node.getId());
    }

    public TreeState getTreeState() {
        return new TreeState();
    }
}
