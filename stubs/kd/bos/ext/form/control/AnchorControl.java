// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

/** An anchor bar: the items it jumps to. */
public class AnchorControl extends Control {
    public void addItems(List<AnchorItems> items) {
        List<String> shown = new ArrayList<>();
        for (AnchorItems i : items) {
            shown.add(i.toString());
        }
        state.put("items", shown);
    }
}
