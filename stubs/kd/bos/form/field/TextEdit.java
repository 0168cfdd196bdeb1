// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.field;

/** A text field's editor; it keeps the tips shown beside it. */
public class TextEdit extends FieldEdit {
    public void addTips(Object tips) {
        state.put("tips", String.valueOf(tips));
    }

    public void hideTips() {
        state.remove("tips");
    }
}
