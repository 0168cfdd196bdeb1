// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

/** A function packet (business unit) of an application. */
public class AppFunctionPacketElement {
    private final String id;
    private final String number;
    private final LocaleString name;
    private final String parentId;

    public AppFunctionPacketElement(String id, String number, String name, String parentId) {
        this.id = id;
        this.number = number;
        this.name = new LocaleString(name);
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getDescription() {
        return null;
    }

    public String getParentId() {
        return parentId;
    }

    public String getType() {
        return "0";
    }
}
