// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/** The group tree beside a list: its root, the node the user is on, and the filters of the tree. */
public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    List<QFilter> getTreeFilter();
}
