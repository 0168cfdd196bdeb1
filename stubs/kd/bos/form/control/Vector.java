// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

public class Vector extends Control {
    public void setFontClass(String fontClass) {
        state.put("fontClass", fontClass);
    }

    public void addTips(kd.bos.entity.Tips tips) {
        state.put("tips", tips.toString());
    }

    public void setForeColor(String color) {
        state.put("foreColor", color);
    }
}
