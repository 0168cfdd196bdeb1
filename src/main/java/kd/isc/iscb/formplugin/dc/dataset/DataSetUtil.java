/*
 * Walks the tree depth-first below the root, checking each node before its children; dataType
 * reads the type from a node's data map and is package-private.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * Checks on a data set's definition tree (a TreeNode whose data is a map of number, name,
 * dataType, is_multiple, is_distinct and, for an enum, fields).
 */
public final class DataSetUtil {

    private DataSetUtil() {
    }

    /** The first STRUCT node below the root that has no child node, or null. */
    public static TreeNode checkAllParentNode(TreeNode root) {
        if (root == null || root.getChildren() == null) {
            return null;
        }
        for (TreeNode child : root.getChildren()) {
            List<TreeNode> children = child.getChildren();
            // A node whose data is not a map has no type, so it is never reported; the root itself
            // is never checked.
            if ("STRUCT".equals(dataType(child)) && (children == null || children.isEmpty())) {
                return child;
            }
            TreeNode found = checkAllParentNode(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Object dataType(TreeNode node) {
        Object data = node.getData();
        return data instanceof Map ? ((Map<?, ?>) data).get("dataType") : null;
    }
}
