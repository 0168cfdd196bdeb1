// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

/** The "refresh" operation: the record is read again. */
public class Refresh extends AbstractOperate {
    public Refresh(String key, String entityId, OperateOption option) {
        super(key, entityId, option);
    }
}
