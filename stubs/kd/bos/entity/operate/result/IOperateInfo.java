// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.operate.result;

/** One error or validation message of an operation. */
public interface IOperateInfo {
    String getMessage();
}
