// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

public class Html extends Control {
    public void setText(String text) {
        state.put("text", text);
    }

    public String getText() {
        return (String) state.get("text");
    }

    /** The platform's spelling of setContent. */
    public void setConent(String html) {
        state.put("text", html);
    }
}
