// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The controls in the container. */
    public java.util.List<Control> getItems() {
        return items;
    }
}
