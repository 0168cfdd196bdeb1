// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

public class Button extends Control {
    public void setText(String text) {
        state.put("text", text);
    }
}
