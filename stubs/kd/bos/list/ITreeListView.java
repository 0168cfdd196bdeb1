// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

/** A list with a group tree. */
public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();
}
