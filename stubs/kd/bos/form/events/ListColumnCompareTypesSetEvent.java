// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** The values a list column's filter offers (a combo's items). */
public class ListColumnCompareTypesSetEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String listFieldKey;
    private List<ValueMapItem> comboItems;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ValueMapItem> comboItems) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.comboItems = new ArrayList<>(comboItems);
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
