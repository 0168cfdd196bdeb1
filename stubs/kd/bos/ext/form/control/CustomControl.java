// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom (client-side) control: it keeps the data sent to it. */
public class CustomControl extends Control {
    public void setData(Object data) {
        state.put("data", data);
    }
}
