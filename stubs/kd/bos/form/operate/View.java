// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** The "view" operation: the form goes to view status. */
public class View extends AbstractOperate {
    public View(String key, String entityId, OperateOption option) {
        super(key, entityId, option);
    }
}
