// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A combo field: it keeps the options set on it. */
public class ComboEdit extends Control {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        state.put("items", this.items.toString());
    }

    public List<ComboItem> getComboItems() {
        return items;
    }

    /** The options a form description gives, as in "ComboEdit:A=First,B=Second". */
    @Override
    public void configure(String arg) {
        List<ComboItem> options = new ArrayList<>();
        for (String o : arg.split(",")) {
            options.add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(o.substring(o.indexOf('=') + 1)),
                    o.substring(0, o.indexOf('='))));
        }
        setComboItems(options);
    }

    /** The field the combo edits (named by the control's key). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return new kd.bos.dataentity.metadata.IDataEntityProperty(key);
    }
}
