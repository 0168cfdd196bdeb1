// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** An attachment panel of a form's metadata. */
public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {
}
