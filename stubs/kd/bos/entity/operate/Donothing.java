// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
    public Donothing(String key, String entityId, OperateOption option) {
        super(key, entityId, option);
    }
}
