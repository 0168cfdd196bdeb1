/*
 * Pairs a check number with the entity it scans and with its risk items. The job counts the entity
 * once and runs each risk item's condition on its table. The group comes from the entity, not from
 * the item.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.Arrays;
import java.util.List;

/** One module of the health check (as the check tool ticks it): the risk items it looks for among one entity's records. */
public class CheckItem {
    private final String number;
    private final EntityEnum entityName;
    private final List<RiskItem> riskItemList;

    public CheckItem(String number, EntityEnum entityName, RiskItem... riskItems) {
        this.number = number;
        this.entityName = entityName;
        // Arrays.asList keeps the given order and yields a fixed-size list backed by the argument
        // array.
        this.riskItemList = Arrays.asList(riskItems);
    }

    public String getNumber() {
        return number;
    }

    public EntityEnum getEntityName() {
        return entityName;
    }

    public GroupEnum getGroupName() {
        return entityName.getGroup();
    }

    public List<RiskItem> getRiskItemList() {
        return riskItemList;
    }
}
