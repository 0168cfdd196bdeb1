// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public Axis createXAxis(String name, AxisType type) {
        return addAxis("x", name, type);
    }

    public Axis createYAxis(String name, AxisType type) {
        return addAxis("y", name, type);
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }
}
