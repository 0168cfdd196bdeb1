// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.list.column;

/** A list column whose text a plugin computes (packageData). */
public class DynamicTextColumnDesc {
    private final String key;

    public DynamicTextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
