// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation run on a form, by its operate key. */
public class AbstractOperate {
    private final String operateKey;
    private final String entityId;
    private final OperateOption option;

    public AbstractOperate(String operateKey, String entityId, OperateOption option) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    /**
     * The operation of a key: save of an entity's record has its own class, the others (save on a
     * form without an entity too) do nothing themselves.
     */
    public static AbstractOperate of(String key, String entityId, OperateOption option) {
        if ("save".equals(key) && kd.bos.host.Store.isEntity(entityId)) {
            return new kd.bos.entity.operate.Save(key, entityId, option);
        }
        if ("modify".equals(key)) {
            return new Modify(key, entityId, option);
        }
        if ("view".equals(key)) {
            return new View(key, entityId, option);
        }
        if ("refresh".equals(key)) {
            return new kd.bos.form.operate.formop.Refresh(key, entityId, option);
        }
        return new kd.bos.entity.operate.Donothing(key, entityId, option);
    }
}
