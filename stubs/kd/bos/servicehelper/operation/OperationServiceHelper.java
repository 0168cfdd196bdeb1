// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** Operations on records without a form: save stores them, delete removes them, enable/disable set their flag and store them. */
public class OperationServiceHelper {
    /**
     * The option is ignored, and no validation or operation plugin runs. The platform's
     * executeOperate runs them and reports failures in the result, but here every record counts as
     * a success.
     */
    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            if ("save".equals(key)) {
                result.getSuccessPkIds().add(Store.save(o));
            } else if ("delete".equals(key)) {
                Store.delete(entity, o.getPkValue());
                result.getSuccessPkIds().add(o.getPkValue());
            } else if ("enable".equals(key) || "disable".equals(key)) {
                o.set("enable", "enable".equals(key) ? "1" : "0");
                result.getSuccessPkIds().add(Store.save(o));
            } else {
                throw new IllegalArgumentException("operation " + key + " of " + entity + " is not supported here");
            }
        }
        return result;
    }

    /** An operation on stored records by id: delete removes them, enable and disable set their enable flag. */
    public static OperationResult executeOperate(String key, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            if ("delete".equals(key)) {
                if (Store.delete(entity, id) > 0) {
                    result.getSuccessPkIds().add(id);
                }
            } else if ("enable".equals(key) || "disable".equals(key)) {
                DynamicObject o = Store.load(id, entity);
                if (o != null) {
                    o.set("enable", "enable".equals(key) ? "1" : "0");
                    Store.save(o);
                    result.getSuccessPkIds().add(id);
                }
            } else {
                throw new IllegalArgumentException("operation " + key + " of " + entity + " is not supported here");
            }
        }
        return result;
    }
}
