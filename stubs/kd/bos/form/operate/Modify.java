// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** The modify operation: switches a viewed record to editing. */
public class Modify extends AbstractOperate {
    public Modify(String operateKey, String entityId, OperateOption option) {
        super(operateKey, entityId, option);
    }
}
