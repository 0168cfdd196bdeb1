// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

import java.util.List;

/** An axis of a chart: its name, type and categories. */
public class Axis {
    final String key;
    List<String> categorys;

    Axis(String key, String name, AxisType type) {
        this.key = key;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setPosition(Position position) {
    }

    public void setPropValue(String key, Object value) {
    }

    public void setMin(Object min) {
    }
}
