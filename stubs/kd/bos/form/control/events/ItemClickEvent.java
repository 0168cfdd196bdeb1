// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control.events;

public class ItemClickEvent extends BeforeItemClickEvent {
    private static final long serialVersionUID = 1L;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }
}
