// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * The group tree of a list: a root ("0") with one node a record of the group entity (id and name).
 * The list shows the records of the node the user is on (the group field equal to its id), or all
 * under the root.
 */
public class TreeListModel implements ITreeModel {
    private final String groupField;
    private final TreeNode root = new TreeNode("", "0", "全部");
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private Object currentNodeId = "0";

    public TreeListModel(String groupField, String groupEntity) {
        this.groupField = groupField;
        for (DynamicObject g : Store.all(groupEntity)) {
            root.addChild(new TreeNode("0", String.valueOf(g.getPkValue()), g.getString("name")));
        }
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    public TreeNode getRoot() {
        return root;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** The filters of the list: the tree's own and the current node's group. */
    public List<QFilter> listFilters() {
        List<QFilter> f = new ArrayList<>(treeFilter);
        if (currentNodeId != null && !root.getId().equals(String.valueOf(currentNodeId))) {
            f.add(new QFilter(groupField, "=", Long.valueOf(String.valueOf(currentNodeId))));
        }
        return f;
    }
}
