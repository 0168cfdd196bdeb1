// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/** The design-time description of a flex panel: its key and the field editors in it. */
public class FlexPanelAp {
    private String key;
    private final List<Control> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Control> getItems() {
        return items;
    }

    /** The runtime container with its controls. */
    public Control buildRuntimeControl() {
        Container c = new Container();
        c.setKey(key);
        c.getItems().addAll(items);
        return c;
    }

    /** The description the form is built from: id and the items' ids. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", key);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Control c : items) {
            Map<String, Object> i = new LinkedHashMap<>();
            i.put("id", c.getKey());
            list.add(i);
        }
        m.put("items", list);
        return m;
    }
}
