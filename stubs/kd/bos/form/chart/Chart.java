// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * A chart control: the axes and series created since the last refresh go to the page on refresh,
 * where the runner prints them (axis categories, then each series' name and data).
 */
public class Chart extends Control {
    protected final List<Series> series = new ArrayList<>();
    protected final List<Axis> axes = new ArrayList<>();

    public void setName(LocaleString name) {
        state.put("title", name == null ? null : name.toString());
    }

    public void setShowTitle(boolean show) {
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }

    public void setShowTooltip(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setLegendPropValue(String key, Object value) {
    }

    public void setMargin(Position position, String value) {
    }

    public void addFuncPath(java.util.List<Object> path) {
    }

    public void addTooltip(String key, Object value) {
    }

    <T extends Series> T add(T s) {
        series.add(s);
        return s;
    }

    Axis addAxis(String key, String name, AxisType type) {
        Axis a = new Axis(key, name, type);
        axes.add(a);
        return a;
    }

    /** Drops the series and axes, as a chart drawn anew. */
    public void clearData() {
        series.clear();
        axes.clear();
        state.remove("chart");
    }

    /** Sends what is set to the page, which shows it until the next refresh: the axes' categories and each series' data. */
    public void refresh() {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Axis a : axes) {
            if (a.categorys != null) {
                shown.put(a.key, a.categorys);
            }
        }
        for (Series s : series) {
            shown.put(s.name, s.shown());
        }
        state.put("chart", shown);
        series.clear();
        axes.clear();
    }
}
