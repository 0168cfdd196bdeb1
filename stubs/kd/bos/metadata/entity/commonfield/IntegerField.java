// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Field;

public class IntegerField extends Field<Integer> {
    @Override
    public String getColumnType() {
        return "INT";
    }
}
