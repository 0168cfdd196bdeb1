// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list.plugin;

/** A list plugin of a list with a tree of groups beside it. */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
