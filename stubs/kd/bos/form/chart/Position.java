// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom, inside, outside, center
}
