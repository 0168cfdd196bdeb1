// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state.put("text", text);
    }

    public void addTips(kd.bos.entity.Tips tips) {
        state.put("tips", tips.toString());
    }

    public String getText() {
        return (String) state.get("text");
    }
}
