// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity;

import java.util.List;

/** An item of an anchor control: key, text and child items. */
public class AnchorItems {
    private final String key;
    private final String text;

    public AnchorItems(String key, String text, List<AnchorItems> children) {
        this.key = key;
        this.text = text;
    }

    @Override
    public String toString() {
        return key + "=" + text;
    }
}
