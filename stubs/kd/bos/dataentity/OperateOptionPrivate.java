// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity;

/** Operation options the platform may also set itself. */
public class OperateOptionPrivate extends OperateOption {
}
