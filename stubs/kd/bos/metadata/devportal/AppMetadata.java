// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppFunctionPacketElement;

/** An application of the developer portal and its function packets. */
public class AppMetadata {
    private final String id;
    private final String devType;
    private final List<AppFunctionPacketElement> packets = new ArrayList<>();

    public AppMetadata(String id, String devType) {
        this.id = id;
        this.devType = devType;
    }

    public String getId() {
        return id;
    }

    public String getDevType() {
        return devType;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return packets;
    }
}
