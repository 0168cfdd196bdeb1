// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/** A series of a chart: its name and properties (data among them). */
public class Series {
    final String name;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setLabel(Label label) {
    }

    public void addFuncPath(java.util.List<Object> path) {
    }

    public void setStack(String stack) {
    }

    public void setBarWidth(String width) {
    }

    public void setAreaColor(int x, int y, int x2, int y2, java.util.List<GradientItem> items) {
    }

    Object shown() {
        Object data = props.get("data");
        if (data instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) data);
        }
        return data;
    }
}
