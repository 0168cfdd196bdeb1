// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mvc.bill;

import kd.bos.form.IFormView;

/** The view of a bill form. The host's one view class (kd.bos.host.FormView) serves bills and lists. */
public abstract class BillView implements IFormView {
}
