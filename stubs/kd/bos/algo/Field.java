// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.algo;

public class Field {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
