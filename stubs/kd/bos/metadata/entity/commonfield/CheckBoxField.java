// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Field;

public class CheckBoxField extends Field<Boolean> {
    @Override
    public String getColumnType() {
        return "BOOLEAN";
    }
}
