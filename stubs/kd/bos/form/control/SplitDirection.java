// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
