// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.algo;

public abstract class FilterFunction {
    public abstract boolean test(Row row);
}
