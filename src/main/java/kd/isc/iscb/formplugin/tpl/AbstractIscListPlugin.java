/*
 * Runs the base tree handling first, then writes the clicked node's id into the page cache so the
 * list's operations read the last group chosen.
 */
package kd.isc.iscb.formplugin.tpl;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * The base of the integration's list plugins. On a list with a group tree, the group clicked is
 * kept in the page cache ("groupid", "0" the root) for the list's operations.
 */
public abstract class AbstractIscListPlugin extends AbstractTreeListPlugin {
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // String.valueOf turns a null node id into the text "null", not into a missing entry.
        getView().getPageCache().put("groupid", String.valueOf(e.getNodeId()));
    }
}
