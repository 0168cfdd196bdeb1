// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.Field;

public class TextField extends Field<String> {
    private int length = 255;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String getColumnType() {
        return "VARCHAR(" + length + ")";
    }
}
