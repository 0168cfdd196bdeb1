// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

/** A container split in panels; a panel can be hidden and shown. */
public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        state.put("hidden " + direction, hide);
    }
}
