// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createSeries(String name) {
        return add(new PieSeries(name));
    }
}
