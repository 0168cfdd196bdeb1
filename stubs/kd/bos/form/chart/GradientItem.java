// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

/** A stop of a colour gradient. */
public class GradientItem {
    public void setOffset(int offset) {
    }

    public void setColor(String color) {
    }
}
