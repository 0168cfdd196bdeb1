// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** While a form is built: plugins add control descriptions (id, items) to put into its containers. */
public class LoadCustomControlMetasArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
