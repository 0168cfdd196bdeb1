// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity;

/** The options of an operation invoked from code. */
public class OperateOptionPrivate extends OperateOption {
}
