// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A control that renders markdown text. */
public class Markdown extends Control {
    public void setText(String text) {
        state.put("text", text);
    }
}
