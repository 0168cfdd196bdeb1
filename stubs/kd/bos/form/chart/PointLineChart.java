// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

public class PointLineChart extends Chart {
    public Axis createXAxis(String name, AxisType type) {
        return addAxis("x", name, type);
    }

    public Axis createYAxis(String name, AxisType type) {
        return addAxis("y", name, type);
    }

    public LineSeries createSeries(String name) {
        return add(new LineSeries(name));
    }
}
