// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.bill.BillView;

/** The view of a list form. The host's one view class (kd.bos.host.FormView) serves bills and lists. */
public abstract class ListView extends BillView implements IListView {
}
