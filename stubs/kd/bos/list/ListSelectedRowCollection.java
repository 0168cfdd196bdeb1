// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list;

/** The host's selection of a list: the platform's ListSelectedRowCollection. */
public class ListSelectedRowCollection extends kd.bos.entity.datamodel.ListSelectedRowCollection {
    private static final long serialVersionUID = 1L;
}
