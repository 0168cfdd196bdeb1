// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

/** The label of a series. */
public class Label {
    public void setShow(boolean show) {
    }

    public void setPosition(Position position) {
    }
}
