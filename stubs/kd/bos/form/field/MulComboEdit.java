// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.field;

/** A multi-select combo field; its value is the chosen item values wrapped and joined by commas. */
public class MulComboEdit extends ComboEdit {
}
