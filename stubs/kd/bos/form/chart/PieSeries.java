// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/** A pie series: its slices (name, value, colour). */
public class PieSeries extends Series {
    private final List<ItemValue> items = new ArrayList<>();

    public PieSeries(String name) {
        super(name);
    }

    public void addData(ItemValue item) {
        items.add(item);
    }

    public void addData(String name, Number value, String color) {
        addData(new ItemValue(name, value, color));
    }

    public void setData(ItemValue[] data) {
        items.clear();
        items.addAll(java.util.Arrays.asList(data));
    }

    public void setRadius(String inner, String outer) {
    }

    public void setRoseType(RoseType type) {
    }

    @Override
    Object shown() {
        List<String> out = new ArrayList<>();
        for (ItemValue i : items) {
            out.add(i.toString());
        }
        return out;
    }
}
