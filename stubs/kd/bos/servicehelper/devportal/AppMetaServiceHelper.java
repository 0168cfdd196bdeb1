// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;

/** Applications (bos_devportal_bizapp) with their function packets (entry funcpackets). */
public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String id, boolean withExtends) {
        DynamicObject app = id == null ? null : Store.load(Long.valueOf(id), "bos_devportal_bizapp");
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata(id, app.getString("devtype"));
        for (DynamicObject p : app.getDynamicObjectCollection("funcpackets")) {
            meta.getAppFunctionPackets().add(new AppFunctionPacketElement(String.valueOf(p.getPkValue()),
                    p.getString("number"), p.getString("name"), p.getString("parentid")));
        }
        return meta;
    }
}
