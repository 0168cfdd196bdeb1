// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final OperationResult result;

    public AfterDoOperationEventArgs(AbstractOperate operate, OperationResult result) {
        super(operate);
        this.result = result;
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return result;
    }

    public kd.bos.list.ListSelectedRowCollection getListSelectedData() {
        return kd.bos.host.Host.selection();
    }
}
